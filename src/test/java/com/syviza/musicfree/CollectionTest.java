/*
 * Covers the collection list in Main, the ItemEdit editor and the ItemView detail screen, using
 * rows added through addItem or DbAdapter. The list's row 0 is a count header that opens Stats,
 * and items start at row 1 in the order set by the sort preference. Saving and deleting are
 * checked by reading the database back, and navigation is checked through the intents each screen
 * starts. Swipes on ItemView are built from raw touch events and move to the next or previous item
 * in sort order, wrapping at both ends.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;

/** The collection list, adding, editing and deleting, and viewing an item. */
public class CollectionTest extends ScreenTest {

    @Test
    public void listShowsItemsInTheSortOrderWithCountAndFormatIcon() throws Exception {
        // addItem takes name, artist, category, rating, format, location, loaned-to and barcode,
        // and returns the new row id.
        addItem("Zebra", "Abba", "Pop", 3, "CD", "", "", "");
        addItem("Apple", "Moby", "Rock", 5, "Vinyl", "Shelf 2", "Tom", "");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("sort", 1).commit();

        Main main = open(Main.class);
        ListView list = main.getListView();
        // Row 0 is the count header, so items begin at row 1.
        assertEquals("2 items", ((android.widget.TextView) main.getListView().getAdapter().getView(0, null, list))
                .getText().toString());
        // Labels read "artist - title", and just the title when the artist is empty.
        assertEquals("Moby - Apple", rowLabel(list, 1));
        assertEquals("Abba - Zebra", rowLabel(list, 2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Vinyl. Rock. Loaned to Tom. Location: Shelf 2.",
                ((android.widget.TextView) row.findViewById(R.id.details)).getText().toString());
        // The Vinyl format selects list_icon7 as the row icon.
        assertEquals(R.drawable.list_icon7, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable())
                .getCreatedFromResId());

        clickRow(list, 2);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemView.class.getName(), view.getComponent().getClassName());
        Activity item = open(ItemView.class, view);
        assertEquals("Zebra", text(item, R.id.view_title));

        // The header row opens Stats, tabs 2 to 4 open Search, Dashboard and Wishlist, menu item 1
        // opens Settings, and menu item 2 finishes Main.
        clickRow(list, 0);
        assertEquals(Stats.class, startedScreen(main));
        click(main, R.id.tab2);
        assertEquals(Search.class, startedScreen(main));
        click(main, R.id.tab3);
        assertEquals(Dashboard.class, startedScreen(main));
        click(main, R.id.tab4);
        assertEquals(Wishlist.class, startedScreen(main));
        shadowOf(main).clickMenuItem(1);
        assertEquals(Settings.class, startedScreen(main));
        shadowOf(main).clickMenuItem(2);
        assertTrue(follow(main).isFinishing());
    }

    @Test
    public void everySortOrderListsAsItsSettingSays() throws Exception {
        DbAdapter db = new DbAdapter(app()).open();
        // The rows differ in artist case, rating and creation time, so each sort order gives a
        // different sequence.
        db.createNote("beta", "p1", "", 2, 300, 300, "", -1, "", "", "Moby", "", "", "");
        db.createNote("Alpha", "p2", "", 5, 100, 100, "", -1, "", "", "moby", "", "", "");
        db.createNote("Gamma", "p3", "", 4, 200, 200, "", -1, "", "", "Abba", "", "", "");
        db.close();
        // Sort 0 is by artist, 1 by title ignoring case, 2 by rating from highest (5, 4, 2), and 3
        // by newest first (300, 200, 100).
        String[] expected = {"Abba - Gamma|moby - Alpha|Moby - beta", "moby - Alpha|Moby - beta|Abba - Gamma",
                "moby - Alpha|Abba - Gamma|Moby - beta", "Moby - beta|Abba - Gamma|moby - Alpha"};
        for (int sort = 0; sort < expected.length; sort++) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("sort", sort).commit();
            // A fresh Main for each value, so each one reads the preference just written.
            ListView list = open(Main.class).getListView();
            assertEquals(expected[sort], rowLabel(list, 1) + "|" + rowLabel(list, 2) + "|" + rowLabel(list, 3));
        }
    }

    @Test
    public void emptyListShowsTheIntroRowAndOneItemIsSingular() throws Exception {
        Main main = open(Main.class);
        // An empty collection shows an intro row in place of items, and tapping it opens a blank
        // editor.
        assertTrue(rowLabel(main.getListView(), 1).startsWith("Track your music collection"));
        clickRow(main.getListView(), 1);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemEdit.class.getName(), add.getComponent().getClassName());

        addItem("Solo", "", "", 3, "", "", "", "");
        // Returning RESULT_OK to the same Main makes it reload, and one item reads "1 item" rather
        // than "1 items".
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);   // back on the same screen
        assertEquals("1 item", ((android.widget.TextView) main.getListView().getAdapter()
                .getView(0, null, main.getListView())).getText().toString());
        assertEquals("Solo", rowLabel(main.getListView(), 1));
        assertEquals(View.VISIBLE, main.getListView().getAdapter().getView(1, null, main.getListView())
                .findViewById(R.id.list_ratingbar).getVisibility());
    }

    @Test
    public void addingAnItemSavesItAndOffersAnotherWithTheDefaultFormat() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("format", "Vinyl").commit();
        Main main = open(Main.class);
        click(main, R.id.fab);
        ItemEdit edit = (ItemEdit) follow(main);
        assertEquals("Vinyl", ((Spinner) edit.findViewById(R.id.format)).getSelectedItem());
        // The format preference is preselected, and delete is disabled because there is nothing
        // saved yet to delete.
        assertFalse(edit.findViewById(R.id.delete).isEnabled());

        type(edit, R.id.name, "Kind of Blue");
        type(edit, R.id.artist, "Miles Davis");
        type(edit, R.id.year, "1959");
        type(edit, R.id.note, "Modal");
        type(edit, R.id.loaned, "Ann");
        type(edit, R.id.location, "Shelf 1");
        ((Spinner) edit.findViewById(R.id.category)).setSelection(7);
        ((RatingBar) edit.findViewById(R.id.ratingbar)).setRating(4.5f);
        click(edit, R.id.confirm);

        // Saving a new item keeps the editor open, shows a status line and relabels the delete
        // button to Add Another.
        assertEquals("Your item has been saved", text(edit, R.id.status));
        Button another = (Button) edit.findViewById(R.id.delete);
        assertEquals("Add Another", another.getText().toString());
        click(edit, R.id.confirm2);   // a second save updates the same row

        Cursor c = new DbAdapter(app()).open().getItems();
        // A count of one proves the second save updated the first row instead of inserting
        // another.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Kind of Blue", c.getString(1));
        // Category selection 7 is stored as Jazz.
        assertEquals("Jazz", c.getString(3));
        assertEquals(4.5f, c.getFloat(4), 0);
        assertEquals("Modal", c.getString(7));
        assertEquals(1959, c.getInt(8));
        assertEquals("Ann", c.getString(10));
        assertEquals("Miles Davis", c.getString(11));
        assertEquals("Vinyl", c.getString(12));
        assertEquals("Shelf 1", c.getString(13));
        // Both timestamps are set, and the update is never earlier than the creation.
        assertTrue(c.getInt(5) > 0 && c.getInt(6) >= c.getInt(5));
        // A new item gets a generated puid of 36 characters.
        assertEquals(36, c.getString(2).length());
        c.close();

        click(edit, R.id.delete);
        Intent blank = shadowOf(edit).getNextStartedActivity();
        assertEquals(ItemEdit.class.getName(), blank.getComponent().getClassName());
        // Add Another opens a blank editor, since the intent carries no _id.
        assertFalse(blank.hasExtra("_id"));
    }

    @Test
    public void editingFromItemViewUpdatesTheRowAndDeleteAsksFirst() throws Exception {
        long id = addItem("Blue Train", "Coltrane", "Jazz", 4, "CD", "", "", "");
        Activity view = open(ItemView.class, new Intent().putExtra("_id", id));
        click(view, R.id.edit);
        ItemEdit edit = (ItemEdit) follow(view);
        assertEquals("Edit Music", text(edit, R.id.header));
        assertEquals("Blue Train", text(edit, R.id.name));
        assertEquals("Jazz", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
        // A stored year of -1 shows as an empty field.
        assertEquals("", text(edit, R.id.year));

        type(edit, R.id.name, "Blue Train (Remaster)");
        // A non-numeric year is saved as -1, and saving an existing item finishes the editor and
        // returns to Main.
        type(edit, R.id.year, "abc");
        click(edit, R.id.confirm);
        assertTrue(edit.isFinishing());
        assertEquals(Main.class, startedScreen(edit));
        Cursor c = new DbAdapter(app()).open().fetchNote(id);
        c.moveToFirst();
        assertEquals("Blue Train (Remaster)", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals(-1, c.getInt(c.getColumnIndexOrThrow("year")));
        c.close();

        edit = open(ItemEdit.class, new Intent().putExtra("_id", id));
        click(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this item?", dialogMessage());
        // Cancelling keeps the row; confirming deletes it and returns to Main.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count());
        click(edit, R.id.delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count());
        assertEquals(Main.class, startedScreen(edit));
    }

    @Test
    public void itemViewShowsTheItemAndSwipesWrapAroundTheSortOrder() throws Exception {
        // Title order gives the swipe sequence Alpha, Beta, Gamma.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("sort", 1).commit();
        long a = addItem("Alpha", "Ann", "Rock", 3, "CD", "Attic", "Bob", "");
        long b = addItem("Beta", "", "", 2, "", "", "", "");
        long c = addItem("Gamma", "", "", 1, "", "", "", "");

        Activity view = open(ItemView.class, new Intent().putExtra("_id", a));
        assertEquals("Alpha", text(view, R.id.view_title));
        assertEquals("Ann", text(view, R.id.view_subtitle));
        // The main text starts with a newline, then lists format, category, loaned-to and
        // location.
        assertEquals("\nCD\nRock\nLoaned to: Bob\nLocation: Attic", text(view, R.id.view_main));
        assertTrue(text(view, R.id.view_footer).contains("Created on "));
        assertTrue(text(view, R.id.view_footer).contains("Last updated "));
        assertEquals(3f, ((RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);

        // Going from x 300 to 50 is a leftward swipe.
        assertEquals(b, swipe(view, 300, 50));   // left: next
        assertEquals(c, swipe(view, 50, 300));   // right: previous, wraps from the first to the last
        Activity last = open(ItemView.class, new Intent().putExtra("_id", c));
        assertEquals(a, swipe(last, 300, 50));   // next wraps from the last to the first
        assertEquals(b, swipe(last, 50, 300));
    }

    /**
     * Sends down, move and up events 20 ms apart at y 100, with the move at the midpoint, for
     * example 300, 175, 50; it returns the _id of the ItemView that started, or 0 if the intent
     * has none.
     */
    private long swipe(Activity view, float fromX, float toX) {
        View scroller = view.findViewById(R.id.ScrollView01);
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(ItemView.class.getName(), next.getComponent().getClassName());
        return next.getLongExtra("_id", 0);
    }

    /**
     * COUNT(*) returns one row, and the total is in column 0.
     */
    private int count() {
        Cursor c = new DbAdapter(app()).open().getCount();
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
