/*
 * Covers the Tools dashboard and the screens behind it. Each button is clicked and the screen it
 * starts is opened through ScreenTest. Settings, stats, bulk delete, filters and the random pick
 * are then driven against items written straight to the database. Locked features answer with an
 * alert titled UPGRADE, or with a locked message, instead of starting a screen; the tests check
 * this by the dialog's title or message.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Tools screen and the screens it opens. */
public class ToolsTest extends ScreenTest {

    /**
     * The title of the alert shown when a locked feature is touched.
     */
    private static final String UPGRADE = "Not Available in Free Version";

    @Test
    public void toolsOpenEachScreenAndCategoriesPromptsToUpgrade() throws Exception {
        Dashboard tools = open(Dashboard.class);
        // buttons and screens are parallel arrays: each button's click must start the class at the
        // same index.
        int[] buttons = {R.id.btn_settings, R.id.btn_stats, R.id.btn_export, R.id.btn_import, R.id.btn_bulkscan,
                R.id.btn_csvexport, R.id.btn_csvimport, R.id.btn_about, R.id.btn_delete, R.id.btn_filter,
                R.id.btn_random, R.id.btn_why};
        Class<?>[] screens = {Settings.class, Stats.class, Backup.class, Restore.class, Bulk.class, CsvExport.class,
                CsvImport.class, About.class, Delete.class, Filter.class, PickRandom.class, Why.class};
        for (int i = 0; i < buttons.length; i++) {
            // follow consumes the started intent, so each pass of the loop sees only the screen
            // its own click started.
            click(tools, buttons[i]);
            Activity screen = follow(tools);
            assertEquals(screens[i], screen.getClass());
        }
        click(tools, R.id.btn_categories);
        assertEquals(UPGRADE, shadowOf(dialog()).getTitle().toString());
        // No intent is queued, so the categories button only shows the alert.
        assertEquals(null, shadowOf(tools).getNextStartedActivity());
    }

    @Test
    public void settingsSaveSortAndFormatWhileOtherThemesOnlyPreview() throws Exception {
        Settings settings = open(Settings.class);
        // The first theme is checked on a fresh start.
        assertTrue(((ToggleButton) settings.findViewById(R.id.btnTheme0)).isChecked());
        click(settings, R.id.btnTheme3);
        assertEquals(UPGRADE, shadowOf(dialog()).getTitle().toString());
        // The locked theme's toggle stays checked while its alert is up.
        assertTrue(((ToggleButton) settings.findViewById(R.id.btnTheme3)).isChecked());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((Spinner) settings.findViewById(R.id.chcSort)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.format)).setSelection(5);
        // Saving stores the sort position as an int and the format as its spinner text; format
        // position 5 is MP3.
        click(settings, R.id.save_settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals(2, prefs.getInt("sort", 0));
        assertEquals("MP3", prefs.getString("format", ""));
        // Saving then starts Main.
        assertEquals(Main.class, startedScreen(settings));
        // A reopened Settings reads both stored values back into its spinners.
        settings = open(Settings.class);
        assertEquals("MP3", ((Spinner) settings.findViewById(R.id.format)).getSelectedItem());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.chcSort)).getSelectedItemPosition());
    }

    @Test
    public void statsSumUpTheCollectionAndWishList() throws Exception {
        // The three items are two Rock CDs rated 4 and 2, one of them loaned out and given a
        // location, and one item with no genre, format or location, rated -1.
        addItem("A", "", "Rock", 4, "CD", "Shelf", "Tom", "");
        addItem("B", "", "Rock", 2, "CD", "", "", "");
        addItem("C", "", "", -1, "", "", "", "");
        WishDb wish = new WishDb(app()).open();
        wish.createNote("W", "p", "", 0, "", "", "", "");
        wish.close();
        String stats = text(open(Stats.class), R.id.lblStats);
        // The average leaves out the item rated -1, giving (4 + 2) / 2 = 3.00, while the count of
        // 3 includes it. Blank genres and formats appear as Unspecified, but blank locations are
        // not listed. Non-breaking spaces are turned into plain ones before comparing.
        assertEquals("3 items in your collection\n\nAverage rating: 3.00 stars\n\n1 item in your wish list\n\n"
                + "1 item loaned out\n    A loaned to Tom\n\nMusic by Genre\n    Rock: 2 items\n\n"
                + "    Unspecified: 1 item\n\nAverage Rating by Genre\n    Rock: 3.00 stars\n\n"
                + "Music by Format\n    CD: 2 items\n    Unspecified: 1 item\n\nMusic by Location\n"
                + "    Shelf: 1 item", stats.replace('\u00a0', ' ').trim());
    }

    @Test
    public void csvExportAndImportOnlyPromptToUpgrade() throws Exception {
        CsvExport export = open(CsvExport.class);
        // The delimiter spinner offers four choices, although each export button is locked.
        assertEquals(4, ((Spinner) export.findViewById(R.id.delimiter)).getCount());
        // Each of the three export buttons shows the locked message, and the alert is closed
        // before the next click.
        for (int button : new int[] {R.id.btn_email, R.id.btn_save, R.id.btn_attach}) {
            click(export, button);
            assertTrue(dialogMessage().startsWith("CSV Export is not available in the free version"));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        CsvImport csvImport = open(CsvImport.class);
        click(csvImport, R.id.btn_import);
        assertEquals(UPGRADE, shadowOf(dialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("CSV Import is not available in the free version"));
    }

    @Test
    public void aboutShowsNameAndVersionAndWhyTellsWhatUpgradingAdds() throws Exception {
        open(Main.class);
        // About starts with the app's name and version.
        assertTrue(text(open(About.class), R.id.info).startsWith("Music Collection Free\n\nVersion 1.0"));
        String why = text(open(Why.class), R.id.info);
        // Why names what upgrading adds: photos, themes, CSV export and import, categories, and no
        // ads.
        assertTrue(why.contains("photos") && why.contains("theme") && why.contains("CSV export and CSV import")
                && why.contains("categories") && why.contains("no ads"));
    }

    @Test
    public void bulkDeleteRemovesCheckedItemsAfterConfirming() throws Exception {
        addItem("Keep", "", "", 1, "", "", "", "");
        addItem("Drop", "", "", 1, "", "", "", "");
        WishDb wish = new WishDb(app()).open();
        wish.createNote("Wish", "p", "", 0, "", "", "", "");
        wish.close();
        Delete delete = open(Delete.class);
        // My Music and the wish list are counted separately, each in its own status line.
        assertEquals("2 items in My Music", text(delete, R.id.status));
        assertEquals("1 items in Wish List", text(delete, R.id.status_wish));
        assertEquals(View.GONE, delete.findViewById(R.id.top_buttons).getVisibility());

        click(delete, R.id.btn_delete);
        // Deleting with nothing checked shows a toast asking for a check.
        assertEquals("Please check an item to delete", ShadowToast.getTextOfLatestToast());
        click(delete, R.id.btn_checkall);
        // Check all followed by uncheck all leaves every box clear before one is checked by hand.
        click(delete, R.id.btn_uncheckall);
        LinearLayout items = (LinearLayout) delete.findViewById(R.id.view_empty);
        ((CheckBox) items.getChildAt(0)).setChecked(true);   // "Drop", listed by title
        click(delete, R.id.btn_delete);
        // The confirm alert gives the number checked and lists their names; the positive button
        // then deletes.
        assertTrue(dialogMessage().endsWith("(1 checked)\n\nDrop"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 items deleted from My Music", ShadowToast.getTextOfLatestToast());
        // The status count is refreshed after the delete.
        assertEquals("1 items in My Music", text(delete, R.id.status));

        // The wish list has its own check-all and delete buttons and its own confirm alert.
        click(delete, R.id.btn_checkall_wish);
        click(delete, R.id.btn_delete_wish);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 items in Wish List", text(delete, R.id.status_wish));
        // Only Keep remains in My Music; column 1 of the item cursor holds the name.
        Cursor c = new DbAdapter(app()).open().getItems();
        c.moveToFirst();
        assertEquals("Keep", c.getString(1));
        c.close();
    }

    @Test
    public void filtersListByGenreAndFormatLoanedAndLocation() throws Exception {
        // Two Rock items, a CD and a Vinyl, plus one Jazz CD. The Vinyl is loaned out, and both
        // CDs are stored in Attic.
        addItem("Rock CD", "", "Rock", 1, "CD", "Attic", "", "");
        addItem("Rock Vinyl", "", "Rock", 1, "Vinyl", "", "Sue", "");
        addItem("Jazz CD", "", "Jazz", 1, "CD", "Attic", "", "");
        Filter filter = open(Filter.class);
        ((Spinner) filter.findViewById(R.id.category)).setSelection(10);
        ((Spinner) filter.findViewById(R.id.format)).setSelection(3);
        // Genre position 10 is Rock and format position 3 is CD, as the summary line shows.
        click(filter, R.id.btnSearch);
        assertEquals("Genre=Rock Format=CD: 1 item | Rock CD", filtered(filter));

        ((Spinner) filter.findViewById(R.id.format)).setSelection(0);
        click(filter, R.id.btnSearch);
        // Format position 0 drops the format from both the filter and the summary.
        assertEquals("Genre=Rock: 2 items | Rock CD | Rock Vinyl", filtered(filter));
        ((Spinner) filter.findViewById(R.id.category)).setSelection(0);
        ((Spinner) filter.findViewById(R.id.format)).setSelection(3);
        click(filter, R.id.btnSearch);
        // With no genre, the summary starts with a space before Format, and matches are listed by
        // name.
        assertEquals(" Format=CD: 2 items | Jazz CD | Rock CD", filtered(filter));

        click(filter, R.id.btnLoaned);
        // The loaned button lists loaned items whatever the spinners hold.
        assertEquals("Loaned: 1 item | Rock Vinyl", filtered(filter));

        Spinner locations = (Spinner) filter.findViewById(R.id.location);
        // Here position 0 of the location spinner is unspecified and position 1 is Attic.
        assertEquals(2, locations.getCount());
        locations.setSelection(1);
        click(filter, R.id.btnLocation);
        assertEquals("Location=Attic: 2 items | Jazz CD | Rock CD", filtered(filter));
        locations.setSelection(0);
        click(filter, R.id.btnLocation);
        // Position 0 lists the items that have no location.
        assertEquals("Location=unspecified: 1 item | Rock Vinyl", filtered(filter));

        ((Spinner) filter.findViewById(R.id.category)).setSelection(1);
        // Genre position 1 is Blues and the format is still CD, so nothing matches and a single
        // message row follows the summary.
        click(filter, R.id.btnSearch);
        assertEquals("Genre=Blues Format=CD: 0 items | No music found matching this genre/format", filtered(filter));

        // an item deleted from its item screen is gone from the list on return
        click(filter, R.id.btnLoaned);
        FilterPost loaned = (FilterPost) follow(filter);
        // Row 1 is the first item below the summary row.
        clickRow(loaned.getListView(), 1);
        ShadowActivity.IntentForResult opened = shadowOf(loaned).getNextStartedActivityForResult();
        assertTrue(opened.requestCode >= 0);   // Android hands a result back only to a request code of 0 or more
        Intent item = opened.intent;
        new DbAdapter(app()).open().deleteNote(item.getLongExtra("_id", 0));
        shadowOf(loaned).receiveResult(item, Activity.RESULT_OK, null);
        // On return the loaned list is queried again, so the message row replaces the deleted
        // item.
        assertEquals("No music loaned out", rowLabel(loaned.getListView(), 1));
    }

    /**
     * Opens the screen the last button started and flattens its list into one line: the summary
     * row at 0, then each row's label, joined with " | ". When a real item is listed, row 1 is
     * also clicked to check that it opens ItemView.
     */
    private String filtered(Filter filter) throws Exception {
        FilterPost post = (FilterPost) follow(filter);
        ListView list = post.getListView();
        // Row 0 is a plain TextView holding the summary rather than a labelled row, so it is read
        // directly.
        StringBuilder sb = new StringBuilder(((android.widget.TextView) list.getAdapter().getView(0, null, list))
                .getText());
        for (int i = 1; i < list.getCount(); i++) sb.append(" | ").append(rowLabel(list, i));
        if (list.getCount() > 1 && !sb.toString().contains("No music")) {
            clickRow(list, 1);
            assertEquals(ItemView.class, startedScreen(post));
        }
        return sb.toString();
    }

    @Test
    public void randomPickShowsATitleAndCoverThatOpenTheItem() throws Exception {
        startServer();
        long id = addItem("Midnight Harbor", "", "", 1, "", "", "", "0724384260927");
        PickRandom pick = open(PickRandom.class);
        // The marquee shows the title followed by a spaced bar.
        assertEquals("Midnight Harbor   |   ", text(pick, R.id.MarqueeText));
        click(pick, R.id.pick);
        // Picking shows the only item's title.
        assertEquals("Midnight Harbor", text(pick, R.id.title));
        // The cover loads in the background; the wait ends once the thumbnail's drawable no longer
        // comes from the blank resource.
        waitUntil(() -> shadowOf(((android.widget.ImageView) pick.findViewById(R.id.thumbnail)).getDrawable())
                .getCreatedFromResId() != R.drawable.blank);
        assertEquals(View.VISIBLE, pick.findViewById(R.id.thumbnail).getVisibility());
        // Both the cover and the title open the picked item by its "_id".
        click(pick, R.id.thumbnail);
        Intent view = shadowOf(pick).getNextStartedActivity();
        assertEquals(id, view.getLongExtra("_id", 0));
        click(pick, R.id.title);
        assertEquals(ItemView.class, startedScreen(pick));
    }
}
