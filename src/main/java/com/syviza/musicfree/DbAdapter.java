/*
 * Wraps the SQLite database that holds the music table; DatabaseHelper also creates the wish list
 * table in the same file. A caller builds it with a Context, calls open before any query and close
 * afterwards, and every query runs on the mDb handle that open sets. Inserts and updates share one
 * ContentValues builder that turns null text into "". Timestamps are seconds since the epoch.
 * Queries return Cursors that the caller must close. The list queries reuse SORT_ORDERS, which
 * ends in _id, so rows with equal keys keep a stable order.
 */
package com.syviza.musicfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

/**
 * The music collection table. Callers read cursors by column position, so every query that returns
 * whole rows keeps the column order of CREATE_MUSIC. Text columns hold "" rather than NULL.
 */
public class DbAdapter {

    /**
     * With DATABASE_VERSION still at 1 the helper never upgrades, and raising the version would
     * run an onUpgrade that changes nothing.
     */
    static final String DATABASE_NAME = "musicfree.db";
    static final int DATABASE_VERSION = 1;
    static final String DATABASE_TABLE = "music";

    /**
     * Column positions are 0 _id, 1 name, 2 puid, 3 category, 4 rating, 5 date_created, 6
     * last_update, 7 note, 8 year, 9 barcode, 10 loaned, 11 artist, 12 format, 13 text1 and 14
     * text2. rating, year and the two dates may be NULL.
     */
    static final String CREATE_MUSIC = "CREATE TABLE music (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL DEFAULT '', puid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', "
            + "rating REAL, date_created INTEGER, last_update INTEGER, note TEXT NOT NULL DEFAULT '', year INTEGER, "
            + "barcode TEXT NOT NULL DEFAULT '', loaned TEXT NOT NULL DEFAULT '', artist TEXT NOT NULL DEFAULT '', "
            + "format TEXT NOT NULL DEFAULT '', text1 TEXT NOT NULL DEFAULT '', text2 TEXT NOT NULL DEFAULT '')";

    // order by, for each entry of R.array.sort_prefs: Artist, Title, Rating, Recently Added
    static final String[] SORT_ORDERS = {
            "artist COLLATE NOCASE, name COLLATE NOCASE, _id",
            "name COLLATE NOCASE, _id",
            "rating DESC, name COLLATE NOCASE, _id",
            "date_created DESC, _id DESC"};

    /** One database file holds the collection and the wish list. */
    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created only when the database file does not exist yet.
            db.execSQL(CREATE_MUSIC);
            db.execSQL(WishDb.CREATE_WISH);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase creates the file on first use. Until open runs, mDb is null and every
     * query throws.
     */
    public DbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes mDb; close any open cursors first.
     */
    public void close() {
        mDbHelper.close();
    }

    static int now() {
        // Seconds, not milliseconds, so the value fits the int columns.
        return (int) (System.currentTimeMillis() / 1000);
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds only the editable columns, so updates leave puid and date_created unchanged.
     */
    private static ContentValues values(String name, String category, float rating, String note, int year,
            String barcode, String loaned, String artist, String format, String text1, String text2) {
        ContentValues v = new ContentValues();
        v.put("name", text(name));
        v.put("category", text(category));
        v.put("rating", rating);
        v.put("note", text(note));
        v.put("year", year);
        v.put("barcode", text(barcode));
        v.put("loaned", text(loaned));
        v.put("artist", text(artist));
        v.put("format", text(format));
        v.put("text1", text(text1));
        v.put("text2", text(text2));
        return v;
    }

    /**
     * Both timestamps get the same current second.
     */
    public long createNote(String name, String puid, String category, float rating, String note, int year,
            String barcode, String loaned, String artist, String format, String text1, String text2) {
        int time = now();
        return createNote(name, puid, category, rating, time, time, note, year, barcode, loaned, artist, format,
                text1, text2);
    }

    /**
     * Lets a caller store given timestamps instead of the current time. insert returns the new
     * _id, or -1 when the row could not be inserted.
     */
    public long createNote(String name, String puid, String category, float rating, int dateCreated,
            int lastUpdate, String note, int year, String barcode, String loaned, String artist, String format,
            String text1, String text2) {
        ContentValues v = values(name, category, rating, note, year, barcode, loaned, artist, format, text1, text2);
        v.put("puid", text(puid));
        v.put("date_created", dateCreated);
        v.put("last_update", lastUpdate);
        return mDb.insert(DATABASE_TABLE, null, v);
    }

    public boolean updateNote(long rowId, String name, String category, float rating, String note, int year,
            String barcode, String loaned, String artist, String format, String text1, String text2) {
        ContentValues v = values(name, category, rating, note, year, barcode, loaned, artist, format, text1, text2);
        v.put("last_update", now());
        // True when at least one row with this _id was changed.
        return mDb.update(DATABASE_TABLE, v, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    /**
     * Matches by puid rather than _id and uses the caller's lastUpdate; every row with that puid
     * is updated.
     */
    public boolean updateNote(String puid, int lastUpdate, String name, String category, float rating, String note,
            int year, String barcode, String loaned, String artist, String format, String text1, String text2) {
        ContentValues v = values(name, category, rating, note, year, barcode, loaned, artist, format, text1, text2);
        v.put("last_update", lastUpdate);
        return mDb.update(DATABASE_TABLE, v, "puid = ?", new String[] {puid}) > 0;
    }

    // last_update of the row with this puid, 0 when there is none
    static int lastUpdated(SQLiteDatabase db, String table, String puid) {
        // A null puid is looked up as "", so it matches rows stored with the default value. table
        // is concatenated into the SQL text, so only a table name may be passed.
        Cursor c = db.rawQuery("SELECT last_update FROM " + table + " WHERE puid = ?", new String[] {text(puid)});
        try {
            // When several rows share a puid, the first one returned is used.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public int lastUpdated(String puid) {
        return lastUpdated(mDb, DATABASE_TABLE, puid);
    }

    public boolean deleteNote(long rowId) {
        return mDb.delete(DATABASE_TABLE, "_id = ?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId) {
        return mDb.rawQuery("SELECT * FROM music WHERE _id = ?", new String[] {String.valueOf(rowId)});
    }

    /**
     * Returns one row with one column; read it with getInt(0).
     */
    public Cursor getCount() {
        return mDb.rawQuery("SELECT COUNT(*) FROM music", null);
    }

    public Cursor getCountBarcode(String barcode) {
        return mDb.rawQuery("SELECT COUNT(*) FROM music WHERE barcode = ?", new String[] {barcode});
    }

    private Cursor items(String where, String[] args, String orderBy) {
        return mDb.query(DATABASE_TABLE, null, where, args, null, null, orderBy);
    }

    public Cursor getItems() {
        return items(null, null, "_id");
    }

    public Cursor getItemsSorted(int sort) {
        // sort must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        return items(null, null, SORT_ORDERS[sort]);
    }

    public Cursor getItemsAsc() {
        return items(null, null, SORT_ORDERS[1]);
    }

    // MySearch doubles each ' as in an SQL literal; the term is bound, so it gets its ' back.
    public Cursor getItemsSearch(String term) {
        // For example, "Rock''n" becomes "%Rock'n%". A % or _ in the term still acts as a LIKE
        // wildcard, and SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + term.replace("''", "'") + "%";
        // The where clause has eight placeholders, and each needs its own copy of the pattern.
        String[] args = new String[8];
        Arrays.fill(args, like);
        return items("name LIKE ? OR artist LIKE ? OR note LIKE ? OR category LIKE ? OR format LIKE ? "
                + "OR loaned LIKE ? OR text1 LIKE ? OR barcode LIKE ?", args, SORT_ORDERS[1]);
    }

    public Cursor getItemsBarcode(String barcode) {
        return items("barcode = ?", new String[] {barcode}, SORT_ORDERS[1]);
    }

    public Cursor getItemsLoaned() {
        return items("loaned <> ''", null, SORT_ORDERS[1]);
    }

    public Cursor getItemsLocation(String location) {
        return items("text1 = ?", new String[] {location}, SORT_ORDERS[1]);
    }

    public Cursor getItemsFormat(String format) {
        return items("format = ?", new String[] {format}, SORT_ORDERS[1]);
    }

    public Cursor getItemsCategory(String category) {
        return items("category = ?", new String[] {category}, SORT_ORDERS[1]);
    }

    public Cursor getItemsCategoryFormat(String category, String format) {
        return items("category = ? AND format = ?", new String[] {category, format}, SORT_ORDERS[1]);
    }

    // one row per location, the empty one included, with an _id for the spinner's adapter
    public Cursor getLocations() {
        // MIN(_id) provides the _id column that a cursor adapter requires. For example, ids 1, 2
        // and 3 with text1 "Shelf", "" and "Shelf" give the rows (2, "") and (1, "Shelf").
        return mDb.rawQuery("SELECT MIN(_id) AS _id, text1 AS location FROM music GROUP BY text1 "
                + "ORDER BY text1 COLLATE NOCASE", null);
    }

    // unrated items (-1) are left out of the averages
    public Cursor getAverage() {
        // When nothing is rated, the result is still one row, holding NULL.
        return mDb.rawQuery("SELECT AVG(rating) FROM music WHERE rating >= 0", null);
    }

    public Cursor getLoaned() {
        return mDb.rawQuery("SELECT name, loaned FROM music WHERE loaned <> '' ORDER BY name COLLATE NOCASE", null);
    }

    public Cursor getTop() {
        // Categories are ordered by descending count, with ties broken by category name.
        return mDb.rawQuery("SELECT category, COUNT(*) FROM music GROUP BY category ORDER BY COUNT(*) DESC, category",
                null);
    }

    public Cursor getCategoryAverage() {
        // A category with only unrated items has no rows left after the filter, so it does not
        // appear.
        return mDb.rawQuery("SELECT AVG(rating), category FROM music WHERE rating >= 0 GROUP BY category "
                + "ORDER BY category", null);
    }

    public Cursor getFormats() {
        return mDb.rawQuery("SELECT format, COUNT(*) FROM music GROUP BY format ORDER BY COUNT(*) DESC, format", null);
    }

    public Cursor getLocation() {
        // Counts items per location, the empty location included, largest count first.
        return mDb.rawQuery("SELECT text1, COUNT(*) FROM music GROUP BY text1 ORDER BY COUNT(*) DESC, text1", null);
    }
}
