/*
 * Reads and writes wish list rows through a SQLite database obtained from
 * DbAdapter.DatabaseHelper, so open() must run before any other method and close() releases that
 * helper. Both create and update paths build their columns with values(), which passes each text
 * field through DbAdapter.text and sets the rating. Creates add the puid and both timestamps,
 * while updates only stamp last_update, either with DbAdapter.now() or with a time the caller
 * supplies. Rows are addressed by _id or by puid, and every read returns a cursor the caller must
 * close.
 */
package com.syviza.musicfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The wish list table, in the same database file as the collection (see DbAdapter). Callers read
 * cursors by column position, so whole-row queries keep the column order of CREATE_WISH.
 */
public class WishDb {

    static final String DATABASE_TABLE = "wish";

    /**
     * Column positions follow this statement: _id 0, name 1, puid 2, note 3, rating 4,
     * date_created 5, last_update 6, artist 7, barcode 8, category 9, text2 10, which is how the
     * backup test reads a restored wish row.
     */
    static final String CREATE_WISH = "CREATE TABLE wish (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL DEFAULT '', puid TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', "
            + "rating REAL, date_created INTEGER, last_update INTEGER, artist TEXT NOT NULL DEFAULT '', "
            + "barcode TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', text2 TEXT NOT NULL DEFAULT '')";

    private final Context mCtx;
    /**
     * Null until open() runs, so close() and every query need open() first.
     */
    private DbAdapter.DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public WishDb(Context ctx) {
        this.mCtx = ctx;
    }

    public WishDb open() {
        mDbHelper = new DbAdapter.DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Holds only the columns that both inserts and updates write; puid and date_created are left
     * out, so no update ever changes a row's identity or creation time.
     */
    private static ContentValues values(String name, String note, float rating, String artist, String barcode,
            String category, String text2) {
        ContentValues v = new ContentValues();
        v.put("name", DbAdapter.text(name));
        v.put("note", DbAdapter.text(note));
        v.put("rating", rating);
        v.put("artist", DbAdapter.text(artist));
        v.put("barcode", DbAdapter.text(barcode));
        v.put("category", DbAdapter.text(category));
        v.put("text2", DbAdapter.text(text2));
        return v;
    }

    /**
     * Parameter order differs from the full overload, with category third and note fifth; a single
     * now() value is used for both timestamps, so a new row has date_created equal to last_update.
     */
    public long createNote(String name, String puid, String category, float rating, String note, String barcode,
            String artist, String text2) {
        int time = DbAdapter.now();
        return createNote(name, puid, note, rating, time, time, artist, barcode, category, text2);
    }

    /**
     * For callers that supply their own timestamps; returns the new row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long createNote(String name, String puid, String note, float rating, int dateCreated, int lastUpdate,
            String artist, String barcode, String category, String text2) {
        ContentValues v = values(name, note, rating, artist, barcode, category, text2);
        v.put("puid", DbAdapter.text(puid));
        v.put("date_created", dateCreated);
        v.put("last_update", lastUpdate);
        return mDb.insert(DATABASE_TABLE, null, v);
    }

    /**
     * Matches on _id and refreshes last_update to now; returns true only when at least one row
     * changed.
     */
    public boolean updateNote(long rowId, String name, String category, float rating, String note, String barcode,
            String artist, String text2) {
        ContentValues v = values(name, note, rating, artist, barcode, category, text2);
        v.put("last_update", DbAdapter.now());
        return mDb.update(DATABASE_TABLE, v, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    /**
     * Matches on puid and stores the caller's lastUpdate rather than the current time; together
     * with lastUpdated, this lets a caller compare times before overwriting a row.
     */
    public boolean updateNote(String puid, int lastUpdate, String name, String note, float rating, String artist,
            String barcode, String category, String text2) {
        ContentValues v = values(name, note, rating, artist, barcode, category, text2);
        v.put("last_update", lastUpdate);
        return mDb.update(DATABASE_TABLE, v, "puid = ?", new String[] {puid}) > 0;
    }

    public int lastUpdated(String puid) {
        return DbAdapter.lastUpdated(mDb, DATABASE_TABLE, puid);
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId) {
        // SELECT * returns the columns in schema order, so callers can read them by position.
        return mDb.rawQuery("SELECT * FROM wish WHERE _id = ?", new String[] {String.valueOf(rowId)});
    }

    public Cursor getCount() {
        // Returns one row with one column; the caller moves to the first row and reads column 0.
        return mDb.rawQuery("SELECT COUNT(*) FROM wish", null);
    }

    public Cursor getItemsSorted(int sort) {
        // sort indexes DbAdapter.SORT_ORDERS directly, so a value outside that array throws
        // ArrayIndexOutOfBoundsException; null columns select every column in schema order.
        return mDb.query(DATABASE_TABLE, null, null, null, null, null, DbAdapter.SORT_ORDERS[sort]);
    }

    public Cursor getItemsAsc() {
        // Index 1 is the order the collection tests show sorting by title without regard to case.
        return getItemsSorted(1);
    }
}
