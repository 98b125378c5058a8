package com.meldalia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Lays out a downloaded catalog on disk as the reader finds it. */
class ReaderCatalog {

    static void layOut(Context context, String code, String catalogXml, String... pageImages)
            throws IOException {
        File dir = new FSUtils(context).getCatalogPath(code);
        Files.write(new File(dir, "catalog.xml").toPath(), catalogXml.getBytes(StandardCharsets.UTF_8));
        for (String res : new String[] {"hd", "ld", "th"}) {
            image(new File(dir, "images/" + res + "/cover.jpg"), Color.RED);
            for (String page : pageImages) {
                image(new File(dir, "images/" + res + "/" + page), Color.BLUE);
            }
        }
    }

    static void file(Context context, String code, String path, String text) throws IOException {
        File file = new File(new FSUtils(context).getCatalogPath(code), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void image(Context context, String code, String path) throws IOException {
        image(new File(new FSUtils(context).getCatalogPath(code), path), Color.GREEN);
    }

    private static void image(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
