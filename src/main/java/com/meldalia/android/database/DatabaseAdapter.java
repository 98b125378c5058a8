package com.meldalia.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.FSUtils;

import java.io.File;

/**
 * Holds one SQLiteDatabase handle at a time. open, dbOpen and openDataBase each replace it, and
 * close() needs one of them to have run first because both handles start null.
 */
public class DatabaseAdapter {

    public static final String KEY_TEXT = "c2text_search";
    public static final String KEY_ROWID = "c0pid";
    private static final String FTS_VIRTUAL_TABLE = "TextSearch";
    private static final String DATABASE_NAME = "meldalia.db";

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;
    private Catalog catalog;

    public DatabaseAdapter(Context context) {
        this.context = context;
        this.catalog = null;
    }

    public DatabaseAdapter open(Catalog selectedCatalog) throws SQLException {
        this.dbHelper = DatabaseHelper.getInstance(this.context);

        this.database = this.dbHelper.getWritableDatabase();

        this.catalog = selectedCatalog;

        return this;
    }

    /** Open or recreate the database **/
    public DatabaseAdapter dbOpen() throws SQLException {

        // create or open the database //
        this.dbHelper = DatabaseHelper.getInstance(this.context);
        this.dbHelper.setContext(context);

        // A catalog is present only if open or setCatalog ran earlier on this adapter.
        if (this.catalog != null) {
            this.dbHelper.createPath(this.catalog);
        }

        this.database = this.dbHelper.getWritableDatabase();

        return this;
    }

    public void setCatalog(Catalog selectedCatalog) {
        this.catalog = selectedCatalog;
    }

    public void close() {
        // Close the connection to the database //

        this.dbHelper.close();
        // The helper's close() is overridden to do nothing; this call releases only this adapter's
        // reference, and the shared database stays open.
        this.database.close();
    }


    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /* Insert value with SQL script */
    public void createRowWithSQL(String sql) {
        this.database.execSQL(sql);
    }

    public DatabaseAdapter openDataBase(Catalog selectedCatalog) throws SQLException {
        final FSUtils fsUtils = new FSUtils(this.context);

        // create or open the database //
        this.dbHelper = DatabaseHelper.getInstance(this.context);

        this.catalog = selectedCatalog;
        // This opens the catalog's own file, e.g. <catalog path>/meldalia.db, and bypasses the
        // helper, whose database is named after the package.
        final String path = fsUtils.getCatalogPath(this.catalog) + File.separator + DATABASE_NAME;
        this.database = SQLiteDatabase.openOrCreateDatabase(path, null);
        return this;
    }

    public Cursor search(final String text, final String catalogId) throws SQLException {
        // Each catalog has its own full-text table, e.g. id "12" gives "search_12". A table name
        // cannot be a bound parameter, so it is concatenated.
        final String tableName = "search_" + catalogId;
        final String SEARCH_SQL =
                "SELECT pid as _id, text FROM " + tableName + " WHERE text MATCH ?;";

        Cursor cursor = null;
        // The trailing "*" turns the input into a prefix term: "cat" matches "catalog" and "cats".
        try {
            // prefix search on the full text table
            cursor = this.database.rawQuery(SEARCH_SQL, new String[]{text + "*"});
            if (cursor != null) {
                cursor.moveToFirst();
            }

        } catch (Exception e) {
            // Any failure yields null rather than an exception, so callers must test for null as
            // well as for an empty cursor.
            e.printStackTrace();
            cursor = null;
        }

        return cursor;
    }
}
