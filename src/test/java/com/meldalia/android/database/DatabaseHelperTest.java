/*
 * Each test inserts a row straight into a table with ContentValues. It reads the row back through
 * the helper's getAll method for a catalog id, removes it by the id it read, and checks the list
 * is empty.
 */
package com.meldalia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Bookmarks and notes kept in and removed from the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * getInstance supplies a shared helper for the application.
     */
    private final DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void bookmarkIsStoredPerCatalogAndRemoved() {
        ContentValues values = new ContentValues();
        values.put("catalogId", "c1");
        values.put("page", 3);
        helper.getWritableDatabase().insert("bookmarks", null, values);

        List<BookmarkDB> bookmarks = helper.getAllBookmarks("c1");
        assertEquals(1, bookmarks.size());
        assertEquals(3, bookmarks.get(0).getPage());
        // Bookmarks are filtered by catalogId, so another id sees none.
        assertTrue(helper.getAllBookmarks("c2").isEmpty());

        // The id comes from the row read back, because the insert call's return value is not kept.
        helper.removeBookmark(bookmarks.get(0).getId());
        assertTrue(helper.getAllBookmarks("c1").isEmpty());
    }

    @Test
    public void noteIsStoredWithItsTextAndRemoved() {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("text", "look here");
        values.put("catalogId", "c1");
        values.put("page", 2);
        db.insert("notes", null, values);

        List<NoteDb> notes = helper.getAllNotes("c1");
        assertEquals(1, notes.size());
        assertEquals("look here", notes.get(0).getText());
        assertEquals(2, notes.get(0).getPage());

        helper.removeNote(notes.get(0).getId());
        assertTrue(helper.getAllNotes("c1").isEmpty());
    }
}
