/*
 * Covers searching. Keyword searches open MySearch with the rows that match items written straight
 * to the database, and a scanned barcode searches the same way. Online searches open
 * SearchOnlineAltActivity, which lists what the local server returns and fills ItemEdit from the
 * chosen match. Blank input is refused with an alert, and online outcomes, including failures, are
 * shown in the status line.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Searching the collection, by keyword or scanned barcode, and searching online. */
public class SearchTest extends ScreenTest {

    @Test
    public void keywordSearchListsMatchesAndOpensThem() throws Exception {
        long id = addItem("Don't Stop", "Fleetwood", "Rock", 4, "CD", "", "", "");
        addItem("Other", "Someone", "Pop", 2, "", "", "", "");
        Search search = open(Search.class);
        // Leading and trailing spaces and upper case in the term still match, so the search trims
        // the term and ignores case.
        type(search, R.id.txtSearch, "  DON'T ");
        click(search, R.id.btnSearch);
        MySearch results = (MySearch) follow(search);
        ListView list = results.getListView();
        assertEquals(1, list.getCount());
        // A row reads the artist, a dash, then the name.
        assertEquals("Fleetwood - Don't Stop", rowLabel(list, 0));
        clickRow(list, 0);
        ShadowActivity.IntentForResult opened = org.robolectric.Shadows.shadowOf(results).getNextStartedActivityForResult();
        assertTrue(opened.requestCode >= 0);   // Android hands a result back only to a request code of 0 or more
        Intent view = opened.intent;
        assertEquals(ItemView.class.getName(), view.getComponent().getClassName());
        // The item screen is opened for a result, with the row id under "_id".
        assertEquals(id, view.getLongExtra("_id", 0));
        // deleted from its item screen, it is gone from the list on return
        new DbAdapter(app()).open().deleteNote(id);
        // Handing a result back makes the results screen query again, so the deleted row is gone
        // without reopening the screen.
        org.robolectric.Shadows.shadowOf(results).receiveResult(view, Activity.RESULT_OK, null);
        assertEquals("No matches found.  Please try a different search.", rowLabel(list, 0));

        // Opening MySearch directly with a "search" extra runs the same query the search button
        // would.
        results = open(MySearch.class, new Intent().putExtra("search", "nothing like this"));
        assertEquals("No matches found.  Please try a different search.", rowLabel(results.getListView(), 0));
    }

    /**
     * Each of the seven items carries its term in exactly one field, so a hit for each term shows
     * that this field is searched.
     */
    @Test
    public void searchMatchesEachTextField() throws Exception {
        addItem("T1", "", "", 1, "", "", "", "");
        addItem("T2", "Artistx", "", 1, "", "", "", "");
        addItem("T3", "", "Hip-Hop", 1, "", "", "", "");
        addItem("T4", "", "", 1, "Cassette", "", "", "");
        addItem("T5", "", "", 1, "", "Basement", "", "");
        addItem("T6", "", "", 1, "", "", "Loanee", "");
        addItem("T7", "", "", 1, "", "", "", "987654");
        assertEquals(1, results("artistx"));
        assertEquals(1, results("hip-hop"));
        assertEquals(1, results("cassette"));
        assertEquals(1, results("basement"));
        assertEquals(1, results("loanee"));
        // Part of the barcode 987654 is enough for a match.
        assertEquals(1, results("7654"));
        // Every name starts with T, so a single letter matches all seven items.
        assertEquals(7, results("t"));
    }

    /**
     * Opens the results for term and returns how many rows they list.
     */
    private int results(String term) {
        MySearch screen = open(MySearch.class, new Intent().putExtra("search", term));
        return screen.getListView().getCount();
    }

    @Test
    public void emptySearchesAlertAndTheKeyboardGoKeySearches() throws Exception {
        Search search = open(Search.class);
        // A term made only of spaces counts as empty once trimmed.
        type(search, R.id.txtSearch, "   ");
        click(search, R.id.btnSearch);
        assertEquals("Please enter something", dialogMessage());
        // The online field was never filled, so the online button raises the same alert.
        click(search, R.id.btnSearchOnline);
        assertEquals("Please enter something", dialogMessage());

        type(search, R.id.txtSearchOnline, "owl");
        ((EditText) search.findViewById(R.id.txtSearchOnline)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action on the online field starts the online search with the typed
        // term, just as the button does.
        Intent online = org.robolectric.Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(SearchOnlineAltActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("owl", online.getStringExtra("search"));
    }

    @Test
    public void scannedBarcodeSearchesTheCollection() throws Exception {
        addItem("Scanned", "", "", 1, "", "", "", "123456789");
        // The code 123 does not contain the scanned 123456789, so only the first item matches.
        addItem("Not scanned", "", "", 1, "", "", "", "123");
        installScanner();
        Search search = open(Search.class);
        scan(search, R.id.barcode, "123456789");
        MySearch results = (MySearch) follow(search);
        assertEquals(1, results.getListView().getCount());
        // With no artist, the row shows just the name.
        assertEquals("Scanned", rowLabel(results.getListView(), 0));
    }

    @Test
    public void onlineSearchListsServerMatchesAndOpensTheEditorFilledIn() throws Exception {
        startServer();
        Search search = open(Search.class);
        type(search, R.id.txtSearchOnline, "lantern");
        click(search, R.id.btnSearchOnline);
        SearchOnlineAltActivity online = (SearchOnlineAltActivity) follow(search);
        // The server's answer arrives on a background thread, so the test waits until the status
        // line reports the match.
        waitUntil(() -> text(online, R.id.status).equals("1 match for lantern"));
        ListView list = online.getListView();
        assertEquals(1, list.getCount());
        clickRow(list, 0);
        ItemEdit edit = (ItemEdit) follow(online);
        // ItemEdit comes back filled with the chosen match's name, artist, barcode and cover
        // address.
        assertEquals("Midnight Harbor", text(edit, R.id.name));
        assertEquals("The Lantern Keepers", text(edit, R.id.artist));
        assertEquals("0724384260927", text(edit, R.id.txt_barcode));
        assertEquals("http://thumbs.example/music/thumbs/0724384260927.jpg", text(edit, R.id.cover_url));
        // The cover is fetched from that address in the background before the item is saved.
        waitUntil(() -> ((android.widget.ImageView) edit.findViewById(R.id.thumbnail)).getDrawable() != null);
        click(edit, R.id.confirm);
        // Confirming keeps the edit screen open and reports the save in its status line.
        assertEquals("Your item has been saved", text(edit, R.id.status));
    }

    @Test
    public void onlineSearchSaysWhenNothingMatchesOrTheServerIsDown() throws Exception {
        startServer();
        Activity none = open(SearchOnlineAltActivity.class, new Intent().putExtra("search", "zzzz"));
        // A term the server knows nothing of gives a no-music status rather than an error.
        waitUntil(() -> text(none, R.id.status).equals("No music found for zzzz"));
        // With the server stopped, the connection fails. That shows as its own status and leaves
        // the list empty.
        server.stop();
        Activity down = open(SearchOnlineAltActivity.class, new Intent().putExtra("search", "owl"));
        waitUntil(() -> text(down, R.id.status).equals("Unable to connect to server"));
        assertTrue(((ListView) down.findViewById(android.R.id.list)).getCount() == 0);
    }
}
