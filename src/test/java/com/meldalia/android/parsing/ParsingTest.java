package com.meldalia.android.parsing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A catalog's database.xml becomes the catalog's search table, and DatabaseAdapter.search finds a page by its text. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Test
    public void searchFindsThePageWhoseTextMatches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File xml = new File(context.getCacheDir(), "database.xml");
        Files.write(xml.toPath(), ("<database><query>CREATE VIRTUAL TABLE search USING FTS3(pid, did, text_search)</query>"
                + "<query>INSERT INTO search (pid, did, text_search) VALUES (1, 0, 'red leather boots');</query>"
                + "<query>INSERT INTO search (pid, did, text_search) VALUES (2, 0, 'green garden chairs');</query>"
                + "</database>").getBytes(StandardCharsets.UTF_8));

        // As the Browse button builds the table.
        Parsing.parsingVirtualTable(xml.getPath());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        db.execSQL(Parsing.getCreateQuery("c9"));
        for (String query : Parsing.getInsertQuery()) {
            db.execSQL(query.replace("text_search", "text").replace("search", "search_c9"));
        }

        DatabaseAdapter adapter = new DatabaseAdapter(context);
        adapter.open(new Catalog());
        Cursor cursor = adapter.search("gard", "c9");
        assertEquals(1, cursor.getCount());
        assertEquals(2, cursor.getInt(0));
        assertEquals(0, adapter.search("violet", "c9").getCount());
    }
}
