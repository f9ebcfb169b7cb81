/*
 * Drives the Backup and Restore screens against the server from startServer. The first test seeds
 * collection and wish list rows, backs them up under a name and email, empties both tables, then
 * lists, restores and deletes the backup, checking on-screen notes and toasts. The second test
 * shows that restore adds missing rows and overwrites only rows whose last_update is older than
 * the backup's. The third shows that empty fields raise dialogs before any send, and that a
 * stopped server turns restore and backup into error messages.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Backing up to the server, and listing, restoring and deleting backups. */
public class BackupRestoreTest extends ScreenTest {

    @Test
    public void backupIsListedRestoredAndDeleted() throws Exception {
        startServer();
        System.clearProperty("http.proxyHost");   // the stand-in is reached over https alone
        DbAdapter db = new DbAdapter(app()).open();
        // The tildes, pipes and ampersand check that such characters survive the round trip; the
        // expected array checked after restore follows this same argument order.
        db.createNote("Tilde~Pipe|Name & more", "puid-1", "Rock", 4.5f, 100, 200, "note|with~marks", 1999, "123",
                "Sue", "Artist", "CD", "Shelf", "http://covers.example/a.jpg");
        // A sparse row with -1 for rating and year, so the backup counts two items.
        db.createNote("Second", "puid-2", "", -1, 100, 200, "", -1, "", "", "", "", "", "");
        db.close();
        WishDb wish = new WishDb(app()).open();
        // Short overload: name, puid, category, rating, note, barcode, artist, text2.
        wish.createNote("Wanted & Needed", "wish-1", "Jazz", 3, "soon", "456", "Someone", "");
        wish.close();

        Backup backup = open(Backup.class);
        type(backup, R.id.export_name, "Pat Doe");
        type(backup, R.id.export_email, "pat+music@example.com");   // '+' must reach the server as itself
        click(backup, R.id.export_send);
        waitUntil(() -> text(backup, R.id.note).equals("Backed up 2 items and 1 wish list item"));
        // The backup stores the typed name in the nickname preference, and Restore prefills its
        // name field from it.
        assertEquals("Pat Doe", PreferenceManager.getDefaultSharedPreferences(app()).getString("nickname", ""));

        // a fresh phone: the backup comes back in full
        db = new DbAdapter(app()).open();
        // Ids 1 and 2 are the ones the two inserts above received, so deleting them empties the
        // collection and the restore has to re-add every row.
        db.deleteNote(1);
        db.deleteNote(2);
        db.close();
        wish = new WishDb(app()).open();
        wish.deleteNote(1);
        wish.close();

        Restore restore = open(Restore.class);
        assertEquals("Pat Doe", text(restore, R.id.import_name));
        assertEquals("pat+music@example.com", text(restore, R.id.import_email));
        click(restore, R.id.import_send);
        ListView backups = (ListView) restore.findViewById(R.id.listv);
        // The list fills only after the server answers; one row means exactly one backup is stored
        // under this name and email.
        waitUntil(() -> backups.getAdapter() != null && backups.getAdapter().getCount() == 1);
        View row = backups.getAdapter().getView(0, null, backups);
        assertTrue(((android.widget.TextView) row.findViewById(R.id.title)).getText().toString()
                .startsWith("2 items and 1 wishlist items backed up on "));

        row.findViewById(R.id.restore).performClick();
        // The toast counts restored rows from each table on separate lines.
        waitUntil(() -> "Imported 2 items\n1 wish list item\n".equals(ShadowToast.getTextOfLatestToast()));
        Cursor c = new DbAdapter(app()).open().getItems();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        String[] expected = {"Tilde~Pipe|Name & more", "puid-1", "Rock", "4.5", "100", "200", "note|with~marks",
                "1999", "123", "Sue", "Artist", "CD", "Shelf", "http://covers.example/a.jpg"};
        // Column 0 is _id, so expected[i] is compared with column i + 1; the rating comes back as
        // the string "4.5".
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], c.getString(i + 1));
        c.close();
        Cursor w = new WishDb(app()).open().getItemsAsc();
        w.moveToFirst();
        // Positions follow CREATE_WISH: name 1, note 3, artist 7, barcode 8, category 9.
        assertEquals("Wanted & Needed", w.getString(1));
        assertEquals("soon", w.getString(3));
        assertEquals("Someone", w.getString(7));
        assertEquals("456", w.getString(8));
        assertEquals("Jazz", w.getString(9));
        w.close();

        row.findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you want to delete this backup?", dialogMessage());
        // Confirming deletes the backup on the server; the reloaded list is then empty, and the
        // note names the user it searched for.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> text(restore, R.id.note).startsWith("No backups found with name=Pat Doe"));
    }

    @Test
    public void restoreAddsMissingItemsAndUpdatesOnlyOlderOnes() throws Exception {
        startServer();
        DbAdapter db = new DbAdapter(app()).open();
        // The backup holds "same" with last_update 200 and "newer" with 900.
        db.createNote("Old title", "same", "", 1, 100, 200, "", -1, "", "", "", "", "", "");
        db.createNote("Newer here", "newer", "", 1, 100, 900, "", -1, "", "", "", "", "", "");
        db.close();
        Backup backup = open(Backup.class);
        type(backup, R.id.export_name, "Kim");
        type(backup, R.id.export_email, "kim@example.com");
        click(backup, R.id.export_send);
        waitUntil(() -> text(backup, R.id.note).startsWith("Backed up 2 items"));

        db = new DbAdapter(app()).open();
        db.updateNote("same", 150, "Older on phone", "", 1, "", -1, "", "", "", "", "", "");  // backup's 200 is newer
        db.updateNote("newer", 950, "Newest on phone", "", 1, "", -1, "", "", "", "", "", ""); // backup's 900 is older
        db.close();

        Restore restore = open(Restore.class);
        click(restore, R.id.import_send);
        ListView backups = (ListView) restore.findViewById(R.id.listv);
        waitUntil(() -> backups.getAdapter() != null && backups.getAdapter().getCount() == 1);
        backups.getAdapter().getView(0, null, backups).findViewById(R.id.restore).performClick();
        // Only "same" counts as imported, because the phone's 150 is older than the backup's 200;
        // "newer" is kept because 950 beats 900, and no wish rows were backed up.
        waitUntil(() -> "Imported 1 item\n0 wish list items\n".equals(ShadowToast.getTextOfLatestToast()));
        Cursor c = new DbAdapter(app()).open().getItemsAsc();
        assertEquals(2, c.getCount());
        // getItemsAsc sorts by title, so "Newest on phone" comes before the restored "Old title".
        c.moveToFirst();
        assertEquals("Newest on phone", c.getString(1));
        c.moveToNext();
        assertEquals("Old title", c.getString(1));
        c.close();
    }

    @Test
    public void emptyNameOrEmailAlertsAndAServerDownBackupSaysSo() throws Exception {
        // Clearing the nickname leaves the Restore name field empty, so the first alert is about
        // the name.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("nickname", "").commit();
        Restore restore = open(Restore.class);
        click(restore, R.id.import_send);
        assertEquals("Please enter a Name", dialogMessage());
        type(restore, R.id.import_name, "Kim");
        click(restore, R.id.import_send);
        assertEquals("Please enter the email address you specified when backing up", dialogMessage());

        Backup backup = open(Backup.class);
        click(backup, R.id.export_send);
        assertEquals("Please enter a Name", dialogMessage());
        type(backup, R.id.export_name, "Kim");
        click(backup, R.id.export_send);
        // The email prompt carries more text after this prefix.
        assertTrue(dialogMessage().startsWith("Please enter an email address"));

        // The validation dialogs above appear while no server is running; once it runs, a backup
        // of an empty collection still succeeds and reports 0 items.
        startServer();
        type(backup, R.id.export_email, "kim@example.com");
        click(backup, R.id.export_send);
        waitUntil(() -> text(backup, R.id.note).startsWith("Backed up 0 items"));
        type(restore, R.id.import_email, "kim@example.com");
        click(restore, R.id.import_send);
        ListView backups = (ListView) restore.findViewById(R.id.listv);
        waitUntil(() -> backups.getAdapter() != null && backups.getAdapter().getCount() == 1);

        // The backup list is already loaded, so only the restore request and the repeated backup
        // meet the stopped server; a failed restore shows a toast and starts no other screen.
        server.stop();
        backups.getAdapter().getView(0, null, backups).findViewById(R.id.restore).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to import."));
        assertNull(shadowOf(restore).getNextStartedActivity());
        click(backup, R.id.export_send);
        waitUntil(() -> text(backup, R.id.note).startsWith("Unable to back up your music"));
    }
}
