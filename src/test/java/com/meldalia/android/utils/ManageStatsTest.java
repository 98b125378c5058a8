package com.meldalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: an event sent while offline is kept in the Stats table. */
@RunWith(RobolectricTestRunner.class)
public class ManageStatsTest {

    @Test
    public void offlineEventIsKeptInStatsTable() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        new ManageStats(context, 5, "Spring").sendStats();

        Cursor cursor = new Stats().getStats(DatabaseHelper.getInstance(context).getWritableDatabase());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertTrue(cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("url")).startsWith(
                        "http://metrics.example/s1/piwik.php?idsite=1&rec=1&url=download%2FSpring&rand="));
        cursor.close();
    }
}
