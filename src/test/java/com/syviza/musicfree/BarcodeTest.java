/*
 * Checks barcode lookup in ItemEdit and bulk scanning in Bulk against the server from startServer.
 * The server answers KNOWN with a title, artist and category, while other codes are unknown until
 * the editor adds them. Codes arrive either through the scanner that installScanner sets up or by
 * typing into the keypad field. Each test waits for the lookup's status text before it checks the
 * form or the database.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

/** Barcode lookups in the editor, and bulk scanning. */
public class BarcodeTest extends ScreenTest {

    /**
     * A barcode the server answers with "Midnight Harbor" by "The Lantern Keepers" in the Rock
     * category.
     */
    private static final String KNOWN = "0724384260927";

    @Test
    public void scannedBarcodeFillsTheEditorAndShowsTheCover() throws Exception {
        startServer();
        installScanner();
        ItemEdit edit = open(ItemEdit.class);
        scan(edit, R.id.barcode, KNOWN);
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Music found"));
        assertEquals("Midnight Harbor", text(edit, R.id.name));
        assertEquals("The Lantern Keepers", text(edit, R.id.artist));
        assertEquals("Rock", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
        // The cover loads after the text fields are filled, so the thumbnail needs a wait of its
        // own.
        waitUntil(() -> edit.findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE);

        click(edit, R.id.confirm);
        // Saving after a lookup stores exactly one row under the scanned barcode.
        Cursor c = new DbAdapter(app()).open().getItemsBarcode(KNOWN);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void unknownTypedBarcodeCanBeAddedToTheServerAndIsFoundNextTime() throws Exception {
        startServer();
        ItemEdit edit = open(ItemEdit.class);
        keypadEntry(edit, "5550001112223");
        // An unknown code reveals the add-barcode layout and keeps the thumbnail hidden.
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Barcode not found"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_barcode_add).getVisibility());
        waitUntil(() -> edit.findViewById(R.id.thumbnail).getVisibility() == View.GONE);

        click(edit, R.id.barcode_add);
        // Adding a barcode to the server requires a title first.
        assertEquals("Please enter a title", dialogMessage());
        type(edit, R.id.name, "Garage Tapes");
        click(edit, R.id.barcode_add);
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));

        // A fresh editor finding the code shows that the server kept the added barcode.
        ItemEdit again = open(ItemEdit.class);
        keypadEntry(again, "5550001112223");
        waitUntil(() -> text(again, R.id.msg_barcode).equals("Music found"));
        assertEquals("Garage Tapes", text(again, R.id.name));
    }

    @Test
    public void serverDownSaysSoAndAStoredBarcodeWarnsOfADuplicate() throws Exception {
        startServer();
        // The server is stopped before the scan, so the lookup fails, while the duplicate warning
        // comes from the local collection and is already shown without waiting.
        server.stop();
        addItem("Owned", "", "", 3, "", "", "", KNOWN);
        installScanner();
        ItemEdit edit = open(ItemEdit.class);
        scan(edit, R.id.barcode, KNOWN);
        assertEquals("This item is already in your collection\nSaving will add a duplicate", text(edit, R.id.status));
        waitUntil(() -> text(edit, R.id.msg_barcode).equals("Unable to connect to server"));
    }

    @Test
    public void bulkScanAddsNewItemsSkipsStoredOnesAndTakesTypedTitles() throws Exception {
        startServer();
        installScanner();
        // The default format preference is applied to items added in bulk, which appears as CD in
        // the format column below.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("format", "CD").commit();
        Bulk bulk = open(Bulk.class);

        scan(bulk, R.id.btn_scan, KNOWN);
        waitUntil(() -> text(bulk, R.id.header).equals("Music added: 1  Music skipped: 0"));
        // Scanning the same code again skips it as a duplicate and writes the reason to the log.
        scan(bulk, R.id.btn_scan, KNOWN);
        waitUntil(() -> text(bulk, R.id.header).equals("Music added: 1  Music skipped: 1"));
        assertTrue(text(bulk, R.id.txt_log).contains("NOT ADDED. This is already in your collection."));

        scan(bulk, R.id.btn_scan, "5550009998887");
        // An unknown code waits for a typed title: the add button appears, and the scan button
        // changes to skipping.
        waitUntil(() -> bulk.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE);
        assertEquals("Skip & Scan New", text(bulk, R.id.btn_scan));
        type(bulk, R.id.txt_name, "Demo Reel");
        click(bulk, R.id.btn_add);
        assertEquals("Music added: 2  Music skipped: 1", text(bulk, R.id.header));

        scan(bulk, R.id.btn_scan, "5550009998880");
        waitUntil(() -> bulk.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE);
        // Skipped goes from 1 to 3: one for the abandoned unknown code and one for KNOWN, which is
        // already stored.
        scan(bulk, R.id.btn_scan, KNOWN);   // skips the unknown one, then scans again
        waitUntil(() -> text(bulk, R.id.header).equals("Music added: 2  Music skipped: 3"));

        // Sorted by title, the two saved rows are read by position: name 1, barcode 9, artist 11,
        // format 12.
        Cursor c = new DbAdapter(app()).open().getItemsAsc();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Demo Reel", c.getString(1));
        assertEquals("5550009998887", c.getString(9));
        c.moveToNext();
        assertEquals("Midnight Harbor", c.getString(1));
        assertEquals("The Lantern Keepers", c.getString(11));
        assertEquals("CD", c.getString(12));
        c.close();

        server.stop();
        scan(bulk, R.id.btn_scan, KNOWN);
        // With the server down, bulk scanning reports the failure in its log instead of adding
        // anything.
        waitUntil(() -> text(bulk, R.id.txt_log).contains("Unable to connect to music server"));
    }

    /**
     * The keypad button must give the barcode field focus; after typing, focus moves to the name
     * field and the looper is idled, and callers then wait for the lookup result.
     */
    private void keypadEntry(ItemEdit edit, String code) {
        click(edit, R.id.keypad);
        assertTrue(edit.findViewById(R.id.txt_barcode).hasFocus());
        type(edit, R.id.txt_barcode, code);
        edit.findViewById(R.id.name).requestFocus();
        idle();
    }
}
