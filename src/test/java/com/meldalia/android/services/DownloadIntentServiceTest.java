package com.meldalia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.meldalia.android.StandInServerProcess;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.FSUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** DownloadIntentService downloads a catalog from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadIntentServiceTest {

    private static final String LIST_URL =
            "https://studio.catalogs.example/s1/services.php/api/getCatalogsList/app/1/dev/android/ver/1.1";

    private final Context context = RuntimeEnvironment.getApplication();
    private int result;
    private Bundle resultData;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServerProcess.ensureStarted();
    }

    @Test
    public void freeCatalogDownloads() {
        CatalogPlaceholder free = listed("20");

        download("20", free.getStructureUrl());

        File folder = new FSUtils(context).getCatalogPath("20");
        for (String file : new String[] {"catalog.xml", "database.xml", "images/hd/cover.jpg", "images/ld/p4.jpg",
                "images/th/p1.jpg", "pages/page_1/info.html", "skin/ico/info.png", "resources/style.css",
                "templates/detail.html"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        assertEquals(100, context.getSharedPreferences("CatalogDownloadPrefs", 0).getInt("20", 0));
        Intent last = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = broadcast;
        }
        assertEquals("com.meldalia.intent.action.MESSAGE_PROCESSED", last.getAction());
        assertEquals(100, last.getIntExtra("progress", 0));
        assertTrue(context.getSharedPreferences("offline_pref", 0).getBoolean("storage", false));
    }

    @Test
    public void unknownCatalogFails() {
        download("99", "https://studio.catalogs.example/s1/catalogs/99/catalog.xml");

        assertEquals(-1, result);
        assertEquals("99", resultData.getString("catalogCode"));
        assertEquals(-1, context.getSharedPreferences("CatalogDownloadPrefs", 0).getInt("99", 0));
    }

    @Test
    public void newerVersionInTheListMarksTheCatalogForUpdate() {
        download("20", listed("20").getStructureUrl());
        assertFalse(listed("20").update());

        // The device holds version 1; the list has version 2.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        new VersionControl().updateCatalog(db, "20", 1);

        assertTrue(listed("20").update());
    }

    private CatalogPlaceholder listed(String code) {
        for (CatalogPlaceholder cp : DownloadHelper.getInstance(context).getCatalogs(LIST_URL, context, "no_login")
                .getFullCatalogsList()) {
            if (code.equals(cp.getCatalogCode())) {
                return cp;
            }
        }
        throw new AssertionError("catalog " + code + " not in the list");
    }

    /** Runs the service as the Download button starts it. */
    private void download(String code, String url) {
        Intent intent = new Intent(context, DownloadIntentService.class)
                .putExtra("catalogCode", code)
                .putExtra("catalogUrl", url)
                .putExtra("progress", 0)
                .putExtra("result_receiver_in", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        result = resultCode;
                        resultData = data;
                    }
                });
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent().destroy();
    }
}
