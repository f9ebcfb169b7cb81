/*
 * Covers the wish list, which is kept in WishDb apart from the collection. It tests the list
 * screen and its add button, WishEdit for new and stored items, and barcode scanning that fills
 * fields from the local server. It also tests Bought, which copies an item into the collection's
 * table and removes it from the wish list. Screens are driven through ScreenTest, and results are
 * checked directly in the databases.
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
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** The wish list, its editor with scanning, and moving a bought item to the collection. */
public class WishListTest extends ScreenTest {

    @Test
    public void wishListShowsIntroThenAddedItemsWithCount() throws Exception {
        Wishlist list = open(Wishlist.class);
        // An empty list shows an intro row below the row at position 0.
        assertTrue(rowLabel(list.getListView(), 1).startsWith("Keep track of your wish list"));
        click(list, R.id.fab);
        Intent add = shadowOf(list).getNextStartedActivity();
        // The intent the add button queued is opened directly, so the same object can be handed
        // back as the result later.
        WishEdit edit = open(WishEdit.class, add);
        // Share stays disabled until the new item is saved.
        assertFalse(edit.findViewById(R.id.share).isEnabled());
        type(edit, R.id.name, "Blue Hours");
        type(edit, R.id.artist, "Clara Winslow");
        type(edit, R.id.note, "gift idea");
        ((Spinner) edit.findViewById(R.id.category)).setSelection(7);
        // Saving a new item keeps the editor open and relabels its buttons for adding another or
        // finishing.
        click(edit, R.id.confirm);
        assertEquals("Added to Wish List", text(edit, R.id.status));
        assertEquals("Add Another", text(edit, R.id.delete));
        assertEquals("Done", text(edit, R.id.share));
        assertTrue(edit.findViewById(R.id.share).isEnabled());

        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);   // back on the same screen
        ListView rows = list.getListView();
        // Each item row carries a visible rating bar.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.list_ratingbar)
                .getVisibility());
        // Row 0 is the count header.
        assertEquals("1 item", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)).getText()
                .toString());
        // Wish rows read the genre, a dash, then the name; genre position 7 is Jazz.
        assertEquals("Jazz - Blue Hours", rowLabel(rows, 1));
        clickRow(rows, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WishEdit.class.getName(), open.getComponent().getClassName());
        // The first row in a fresh database gets id 1, which is passed to the editor as "_id".
        assertEquals(1L, open.getLongExtra("_id", 0));
    }

    @Test
    public void wishItemIsEditedAndDeletedAfterConfirming() throws Exception {
        WishDb db = new WishDb(app()).open();
        long id = db.createNote("Neon Pulse", "p1", "Electronic", 2, "", "", "Circuit Garden", "");
        db.close();
        // An "_id" extra opens WishEdit in edit mode, with the stored genre selected.
        WishEdit edit = open(WishEdit.class, new Intent().putExtra("_id", id));
        assertEquals("Edit Wish List Item", text(edit, R.id.header));
        assertEquals("Electronic", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
        type(edit, R.id.name, "Neon Pulse (Deluxe)");
        click(edit, R.id.confirm);
        // Confirming an edit saves the item and finishes the editor, whereas adding keeps it open.
        assertTrue(edit.isFinishing());
        Cursor c = new WishDb(app()).open().fetchNote(id);
        c.moveToFirst();
        assertEquals("Neon Pulse (Deluxe)", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();

        edit = open(WishEdit.class, new Intent().putExtra("_id", id));
        // In edit mode, the delete button asks for confirmation before removing the item.
        click(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this item from your wish list?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After deleting, the editor starts Wishlist, and the table is left empty.
        assertEquals(Wishlist.class, startedScreen(edit));
        assertEquals(0, new WishDb(app()).open().getItemsAsc().getCount());
    }

    @Test
    public void scanningInTheWishEditorFillsNameArtistAndGenre() throws Exception {
        startServer();
        installScanner();
        WishEdit edit = open(WishEdit.class);
        // A known barcode fills in the name, artist and genre once the server lookup returns on a
        // background thread.
        scan(edit, R.id.barcode, "0050087310556");
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Music found"));
        assertEquals("Neon Pulse", text(edit, R.id.name));
        assertEquals("Circuit Garden", text(edit, R.id.artist));
        assertEquals("Electronic", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
        // An unknown code, and then a stopped server, each end with their own message under the
        // barcode field.
        scan(edit, R.id.barcode, "1212121212");
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Barcode not found."));
        server.stop();
        scan(edit, R.id.barcode, "1212121212");
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Unable to connect to server"));
    }

    @Test
    public void boughtMovesTheItemToTheCollection() throws Exception {
        WishDb db = new WishDb(app()).open();
        // The wish item carries a genre, a rating of 4, a note, a barcode and an artist, which the
        // collection row must keep where checked below.
        long id = db.createNote("Paper Boats", "wish-puid", "Folk", 4, "note", "0075679987625", "The Willow Set", "");
        db.close();
        WishEdit edit = open(WishEdit.class, new Intent().putExtra("_id", id));
        // For a stored item, the share button reads Bought.
        assertEquals("Bought", text(edit, R.id.share));
        click(edit, R.id.share);
        assertEquals("Add this item to your main list and delete from wish list?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the move starts Main.
        assertEquals(Main.class, startedScreen(edit));

        // The item leaves the wish list and becomes the only row of the collection.
        assertEquals(0, new WishDb(app()).open().getItemsAsc().getCount());
        Cursor c = new DbAdapter(app()).open().getItems();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // In the item cursor, column 1 holds the name, 3 the genre, 4 the rating, 9 the barcode
        // and 11 the artist.
        assertEquals("Paper Boats", c.getString(1));
        assertEquals("Folk", c.getString(3));
        assertEquals(4f, c.getFloat(4), 0);
        assertEquals("0075679987625", c.getString(9));
        assertEquals("The Willow Set", c.getString(11));
        c.close();
    }
}
