package com.meldalia.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;

/**
 * Extracts a zip file under a location prefix. Entry names are appended to it directly, so the
 * location should end with a separator.
 */
public class Decompress {
    private String _location;
    private String _zipFile;
    private static String result;

    public Decompress(String zipFile, String location, Context context) {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
    }

    public void unzip() {
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // Appending "x" and taking the parent gives the location itself when it ends with a
            // separator, e.g. "/data/cat/" becomes "/data/cat".
            File baseDir = new File(_location + "x").getAbsoluteFile().getParentFile();
            while ((ze = zin.getNextEntry()) != null) {
                // These two entries are never extracted.
                if (!("white.css".equals(ze.getName())) && !("/img".equals(ze.getName()))){
                    // An entry resolving outside baseDir ends the whole extraction, and files
                    // written before it stay on disk.
                    if (!isInside(baseDir, new File(_location + ze.getName()))) {
                        throw new IOException("Zip entry outside of target directory: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        _dirChecker(ze.getName());
                    } else {
                        File archEntry = new File(_location + ze.getName());
                        // Existing files are kept, not overwritten.
                        if(!archEntry.exists()){
                            FileOutputStream fout = new FileOutputStream(_location + ze.getName());
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }

                            zin.closeEntry();
                            fout.close();
                        }
                    }
                }
            }
            zin.close();
        } catch (Exception e) {
            // Any failure is only logged, and the caller gets no signal.
            Log.e("Decompress", "unzip", e);
        }

    }

    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/cat2" from passing as inside
        // "/data/cat".
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public static void uncompress(HttpResponse response, Context context)
        throws Exception {
        InputStream input = response.getEntity().getContent();
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input));
        try {
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                byte[] buffer = new byte[2048];

                // Each entry becomes a private app file named after the entry, and MODE_PRIVATE
                // replaces a file with that name.
                FileOutputStream fileOutputStream = context.openFileOutput(zipEntry.getName(), Context.MODE_PRIVATE);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

                int size;
                while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutputStream.write(buffer, 0, size);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        zipInputStream.close();
        input.close();
    }
}
