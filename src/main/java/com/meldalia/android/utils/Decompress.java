/*
 * Extracts zip archives to disk in two ways. An instance is built with a destination path prefix
 * and unzips a local archive byte by byte. It skips the entries white.css and /img, and any entry
 * whose file already exists, and reports success as a boolean. The static uncompress streams a zip
 * from an HTTP response body into the app's private files folder, overwriting files, and rethrows
 * failures. Both ways reject an entry whose canonical path leaves the destination folder, using
 * the shared isInside check.
 */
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

public class Decompress {
    private String _location;
    private String _zipFile;
    private static String result;

    /**
     * The location is used as a plain text prefix: with "/data/cat/" the entry "a.png" becomes
     * "/data/cat/a.png". The destination folder itself is created right away through
     * _dirChecker("").
     */
    public Decompress(String zipFile, String location, Context context) {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
    }

    public boolean unzip() {
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            // Appending "x" and taking the parent gives the folder the prefix points into.
            // "/data/cat/" yields "/data/cat", while "/data/cat" with no trailing separator yields
            // "/data".
            File baseDir = new File(_location + "x").getAbsoluteFile().getParentFile();
            while ((ze = zin.getNextEntry()) != null) {
                if (!("white.css".equals(ze.getName())) && !("/img".equals(ze.getName()))){
                    if (!isInside(baseDir, new File(_location + ze.getName()))) {
                        throw new IOException("Zip entry outside of target directory: " + ze.getName());
                    }
                    if (ze.isDirectory()) {
                        _dirChecker(ze.getName());
                    } else {
                        File archEntry = new File(_location + ze.getName());
                        // An existing file is kept as it is, so a repeated extraction only adds
                        // the files that are missing.
                        if(!archEntry.exists()){
                            try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
                                for (int c = zin.read(); c != -1; c = zin.read()) {
                                    fout.write(c);
                                }
                            } catch (IOException e) {
                                // A partial file would be kept by every later extraction.
                                archEntry.delete();
                                throw e;
                            }

                            zin.closeEntry();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure is logged, and the caller gets false.
            Log.e("Decompress", "unzip", e);
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. A separator is appended to
     * the base before the prefix test, so "/data/cat2" is not taken as inside "/data/cat".
     */
    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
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

                // Each entry becomes a file at the entry's path in the app's private files folder,
                // replacing a file with that name; entries must stay inside that folder.
                File file = new File(context.getFilesDir(), zipEntry.getName());
                if (!isInside(context.getFilesDir(), file)) {
                    throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created for every file entry, so an archive without explicit
                // directory entries still extracts.
                file.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length)) {
                    int size;
                    while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, size);
                    }

                    bufferedOutputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed whether extraction finished or threw; each per-file stream
            // is closed by its own try-with-resources.
            zipInputStream.close();
            input.close();
        }
    }
}
