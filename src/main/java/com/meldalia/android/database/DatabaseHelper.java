/*
 * Keeps one app-wide SQLite database, named after the application's package, behind a synchronized
 * singleton, and holds the bookmarks and notes queries for it. The first getInstance call builds
 * the helper, and every later call returns that same object. onCreate makes the VersionControl,
 * Stats, bookmarks and notes tables, and onUpgrade drops and rebuilds only the first two. close()
 * does nothing here, and both database getters take an extra reference on the shared database
 * before handing it out, so a caller's own close only gives that reference back. Bookmarks and
 * notes are read per catalog id and deleted by row id.
 */
package com.meldalia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.meldalia.android.beans.Catalog;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Name database //
    private static final String DATABASE_NAME = "meldalia.db";
    // Version database //
    private static final int DATABASE_VERSION = 6;

    /**
     * These column names are used both in the DDL below and in the queries, so a rename here
     * changes both together.
     */
    public static final String BOOKMARKS_TABLE = "bookmarks";
    public static final String BOOKMARKS_ID = "id";
    public static final String BOOKMARKS_CATALOGID = "catalogId";
    public static final String BOOKMARKS_PAGE = "page";

    public static final String NOTE_TABLE = "notes";
    public static final String NOTE_ID = "id";
    public static final String NOTE_CATALOGID = "catalogId";
    public static final String NOTE_PAGE = "page";
    public static final String NOTE_TEXT = "text";

    // Private for singleton
    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    private static DatabaseHelper instance;
    /**
     * The instance is built from the first caller's context, and later calls return it whatever
     * context they pass; synchronized stops two threads from each building one.
     */
    public static synchronized DatabaseHelper getInstance(final Context context) {
            if (instance == null)
                instance = new DatabaseHelper(context);
            return instance;
    }

    /**
     * The constructor that getInstance uses does not store a context, so createPath needs this
     * setter to have run first; without it the path building throws and the error is only printed.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;
    private Catalog catalog;

    public void createPath(Catalog catalog) {

        try {
            // build the catalog paths //
            String pathSdCard = Environment.getExternalStorageDirectory() + "/";
            // For package p this gives <external storage>/p/Meldalia/.
            String meldaLia = pathSdCard + context.getPackageName() + "/"
                    + "Meldalia" + "/";

            // With catalog id "12" the directory is <external storage>/<package>/Meldalia/12/.
            // A null catalog throws here and is only printed.
            String dirCatalog = meldaLia + catalog.getCatalogId() + "/";

            String databasePath = dirCatalog + "database.xml";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Private for singleton
    private DatabaseHelper(Context context) {
        super(context, context.getApplicationContext().getPackageName(), null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // Any failing statement is printed and swallowed, so onCreate returns normally even if a
        // table was not made. IF NOT EXISTS lets onUpgrade call onCreate again over tables that
        // already exist.
        try {
            // table versione //
            db.execSQL("CREATE TABLE IF NOT EXISTS VersionControl (idCatalog VARCHAR PRIMARY KEY, version VARCHAR, updates VARCHAR);");

            // table statistics //
            db.execSQL("CREATE TABLE IF NOT EXISTS Stats (idStats INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR);");

            // table bookmarks //
            db.execSQL("CREATE TABLE IF NOT EXISTS " + BOOKMARKS_TABLE + " (" + BOOKMARKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOKMARKS_CATALOGID
                    + " VARCHAR, " + BOOKMARKS_PAGE + " INTEGER, UNIQUE(" + BOOKMARKS_ID + ") ON CONFLICT REPLACE)");

            // tabel for note //
            db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTE_TABLE + " (" + NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTE_CATALOGID + " VARCHAR, " + NOTE_PAGE + " INTEGER, " + NOTE_TEXT + " VARCHAR, UNIQUE(" + NOTE_ID + ") ON CONFLICT REPLACE)");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs when the stored version is below DATABASE_VERSION (6). VersionControl and Stats are
     * dropped, so their rows are lost, while bookmarks and notes are kept with their rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // drop the old tables and recreate them //
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS VersionControl");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Stats");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + BOOKMARKS_TABLE + " (" + BOOKMARKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BOOKMARKS_CATALOGID
                + " VARCHAR, " + BOOKMARKS_PAGE + " INTEGER, UNIQUE(" + BOOKMARKS_ID + ") ON CONFLICT REPLACE)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + NOTE_TABLE + " (" + NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTE_CATALOGID + " VARCHAR, " + NOTE_PAGE + " INTEGER, " + NOTE_TEXT + " VARCHAR, UNIQUE(" + NOTE_ID + ") ON CONFLICT REPLACE)");

        // recreate tables //
        onCreate(sqLiteDatabase);
    }
    // the shared instance stays open
    @Override public synchronized void close() {};

    // Each caller gets a reference of its own to the shared database, so its db.close() does not
    // close the database under another caller still using it.
    @Override public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Same reference counting as getWritableDatabase, for read access.
     */
    @Override public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Returns the catalog's bookmarks as a new list, which is empty and not null when no rows
     * match. String.valueOf turns a null catalogId into the text "null", so it matches only rows
     * stored with that text.
     */
    public List<BookmarkDB> getAllBookmarks(String catalogId){
        SQLiteDatabase db = getReadableDatabase();
        List<BookmarkDB> bookmarks = new ArrayList<>();
        String SELECT_ALL_BOOKMARKS = "SELECT * FROM " + BOOKMARKS_TABLE + " WHERE " + BOOKMARKS_CATALOGID + " = ?";
        Cursor cursor = db.rawQuery(SELECT_ALL_BOOKMARKS, new String[]{String.valueOf(catalogId)});

        // moveToFirst is false on an empty result, which skips the do-while; the do-while reads
        // the first row before moveToNext moves on.
        if (cursor.moveToFirst()) {
            do {
                BookmarkDB book = new BookmarkDB();
                // Columns are looked up by name, so the column order of SELECT * does not matter.
                book.setId(cursor.getInt(cursor.getColumnIndex(BOOKMARKS_ID)));
                book.setCatalogId(cursor.getString(cursor.getColumnIndex(BOOKMARKS_CATALOGID)));
                book.setPage(cursor.getInt(cursor.getColumnIndex(BOOKMARKS_PAGE)));
                bookmarks.add(book);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return bookmarks;
    }

    /**
     * Deletes by primary key; an id with no row deletes nothing and raises no error.
     */
    public void removeBookmark(int id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(BOOKMARKS_TABLE, BOOKMARKS_ID + " =? ", new String[]{String.valueOf(id)});
    }

    /**
     * Works like getAllBookmarks but also reads the note text.
     */
    public List<NoteDb> getAllNotes(String catalogId){
        SQLiteDatabase db = getReadableDatabase();
        List<NoteDb> notes = new ArrayList<>();
        String SELECT_ALL_NOTES = "SELECT * FROM " + NOTE_TABLE + " WHERE " + NOTE_CATALOGID + " = ?";
        Cursor cursor = db.rawQuery(SELECT_ALL_NOTES, new String[]{String.valueOf(catalogId)});

        if (cursor.moveToFirst()) {
            do {
                NoteDb note = new NoteDb();
                note.setId(cursor.getInt(cursor.getColumnIndex(NOTE_ID)));
                note.setCatalogId(cursor.getString(cursor.getColumnIndex(NOTE_CATALOGID)));
                note.setPage(cursor.getInt(cursor.getColumnIndex(NOTE_PAGE)));
                note.setText(cursor.getString(cursor.getColumnIndex(NOTE_TEXT)));
                notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return notes;
    }

    /**
     * Deletes a single note by its primary key; a missing id changes nothing.
     */
    public void removeNote(int id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(NOTE_TABLE, NOTE_ID + " =? ", new String[]{String.valueOf(id)});
    }

}
