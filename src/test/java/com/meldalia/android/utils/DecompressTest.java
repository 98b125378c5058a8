package com.meldalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Decompress unzips a downloaded zip into the catalog folder, and keeps entries from leaving it. */
@RunWith(RobolectricTestRunner.class)
public class DecompressTest {

    @Test
    public void unzipsIntoCatalogFolderAndRefusesEscapingEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File zip = new File(context.getCacheDir(), "data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("img/"));
            out.putNextEntry(new ZipEntry("img/p1.txt"));
            out.write("page one".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes(StandardCharsets.UTF_8));
        }
        File catalogDir = new FSUtils(context).getCatalogPath("c1");

        new Decompress(zip.getPath(), catalogDir.getPath() + File.separator, context).unzip();

        assertEquals("page one", new String(Files.readAllBytes(new File(catalogDir, "img/p1.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(catalogDir.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void uncompressKeepsSubfoldersAndFailsOnACutArchive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("img/"));
            out.putNextEntry(new ZipEntry("img/p1.txt"));
            out.write("page one".getBytes(StandardCharsets.UTF_8));
        }

        Decompress.uncompress(response(zip.toByteArray()), context);

        assertEquals("page one", new String(Files.readAllBytes(new File(context.getFilesDir(), "img/p1.txt").toPath()), StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> Decompress.uncompress(response(Arrays.copyOf(zip.toByteArray(), 96)), context));
    }

    private static HttpResponse response(byte[] body) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new ByteArrayEntity(body));
        return response;
    }
}
