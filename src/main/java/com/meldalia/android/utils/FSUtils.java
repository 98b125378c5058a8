/*
 * Maps each catalog onto a folder tree on external storage and supplies file helpers for it. Every
 * path getter starts from getStorageDirectory, which resolves <external storage>/<package name>,
 * creates it and adds an empty .nomedia file. The getter then appends Meldalia/<catalogId> and a
 * fixed subfolder, creating any missing folder before returning it, so callers get an existing
 * directory without a separate setup step. Image resolution folders nest under images and the pdf
 * ld folder under pdfs, while thumbnails sit in a shared thumbs folder keyed by catalog id. The
 * remaining methods extract zips with a path containment check, pretty-print XML, copy files and
 * delete folder trees.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.meldalia.android.beans.Catalog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This is a utility class used to manage the files and directories used by application.
 * There's several folders into "Meldalia" folder:
 * - resources
 * - templates
 * - skin
 * - pages
 * - pdfs
 * - images
 */
public class FSUtils {

    private static final String TAG = "FSUtils";
    /**
     * Needed by getStorageDirectory to look up the package name, so every path getter depends on
     * it.
     */
    private Context context;
    private static final String APP_NAME = "Meldalia";
    // Resources folders
    private static final String FOLDER_RESOURCES = "resources";
    private static final String FOLDER_TEMPLATES = "templates";
    private static final String FOLDER_SKIN = "skin";

    // Data folders
    private static final String FOLDER_PAGES = "pages";
    private static final String FOLDER_PDFS = "pdfs";
    private static final String FOLDER_IMAGES = "images";

    // Bitmap and images folders (resolutions)
    private static final String FOLDER_LD = "ld";
    /**
     * Resolution subfolder names: ld is used under both images and pdfs, while th and hd are used
     * only under images.
     */
    private static final String FOLDER_TH = "th";
    private static final String FOLDER_HD = "hd";
    private static final String FOLDER_HD_SCALED = "hd_scaled";
    private static final String FOLDER_ICO = "ico";


    private static final String FOLDER_THUMBS = "thumbs";

    public FSUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the Meldalia accessible directory as a File object, which can be used for read/write purposes
     */
    protected File getStorageDirectory() {
        File directory = null;

        // Both branches resolve the same folder, <external storage root>/<package name>, so the
        // result does not depend on whether the storage reports as mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // sdcard must be mounted
            String appname = "meldalia";
            try {
                // The package name replaces the "meldalia" fallback; the fallback is kept only
                // when the package lookup throws.
                appname = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Packagename non found. using default");
            }
            directory = new File(Environment.getExternalStorageDirectory(), appname);

        } else {
            String appname = "meldalia";
            try {
                appname = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Packagename non found. using default");
            }
            directory = new File(Environment.getExternalStorageDirectory(), appname);

        }

        // The base folder is created on every call if it is missing, so each path getter below
        // also recreates it after a wipe.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        /* Ensures the folder is not added to the gallery */
        try {
            File nomedia = new File(directory + "/" + ".nomedia");
            if (!nomedia.exists()) {
                // Opening in append mode and closing at once creates an empty file without
                // touching an existing one. A failure is only printed, and the directory is still
                // returned.
                FileWriter writer = new FileWriter(nomedia, true);
                writer.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return directory;
    }

    /**
     * Returns a File object representing the directory of the given catalog.
     * If no such directory exists, this method will automatically attempt to create it.
     */
    public File getCatalogPath(String catalogId) {

        File appDir = getStorageDirectory();
        // The layout is <storage>/Meldalia/<catalogId>, so catalog "42" maps to
        // <storage>/Meldalia/42.
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalogId);

        // Unlike the Catalog overload, this one also checks isDirectory, so mkdirs is called when
        // the path is missing or is a plain file.
        if (!resourceDir.exists() || !resourceDir.isDirectory()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }


    /**
     * Resolves the same folder as the String overload, with the id taken from
     * catalog.getCatalogId().
     */
    public File getCatalogPath(Catalog catalog) {
        File appDir = this.getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId());

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }


    public File getCatalogResourcesPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        // Every catalog folder getter below creates its folder on demand under
        // <storage>/Meldalia/<catalogId>.
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_RESOURCES);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogSkinPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_SKIN);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogTemplatesPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_TEMPLATES);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogPagesPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_PAGES);


        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogImagesPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_IMAGES);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogImagesLdPath(Catalog catalog) {
        // Built on getCatalogImagesPath, which creates the images folder first, so both levels
        // exist on return, for example <storage>/Meldalia/42/images/ld.
        File resourceDir = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_LD);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogImagesHdPath(Catalog catalog) {
        File resourceDir = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_HD);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogImagesThPath(Catalog catalog) {
        File resourceDir = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_TH);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }


    public File getCatalogPdfsPath(Catalog catalog) {
        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + catalog.getCatalogId() + File.separator + FOLDER_PDFS);


        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    public File getCatalogPdfsLdPath(Catalog catalog) {
        // Built on getCatalogPdfsPath in the same way, for example <storage>/Meldalia/42/pdfs/ld.
        File resourceDir = new File(getCatalogPdfsPath(catalog) + File.separator + FOLDER_LD);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    /**
     * Thumbnails live outside the catalog folders in <storage>/Meldalia/thumbs, with one
     * subfolder per catalog id.
     */
    public File getThumbsPath() {

        File appDir = getStorageDirectory();
        File resourceDir = new File(appDir + File.separator + APP_NAME + File.separator + FOLDER_THUMBS);

        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }


    /**
     * Only builds the path string <external storage root>/Test/Log/log.txt; no folder or file is
     * created.
     */
    private String createLogPath() {
        File sdCardDir = Environment.getExternalStorageDirectory();
        String sdCardPath = sdCardDir.getAbsolutePath();
        File dest = new File(sdCardPath + "/Test/Log");
        String destPath = dest.getAbsolutePath() + "/" + "log.txt";
        File outFile = new File(destPath);
        return outFile.toString();
    }

    public void deleteCatalogThumbs(String catalogId) {
        // Targets <storage>/Meldalia/thumbs/<catalogId>. getThumbsPath creates the thumbs folder
        // itself, but a missing catalog subfolder makes deleteRecursive do nothing.
        File thumbsPath = new File(getThumbsPath() + File.separator + catalogId);
        deleteRecursive(thumbsPath);
    }


    /**
     * Extracts a zip file into a given directory.
     *
     * @param folder The directory where the zip will be extracted.
     * @param zip    The zip file to extract.
     */
    public void unzip(String folder, String zip) {
        // The archive is read from inside the folder it is extracted into: folder "/x/42" with zip
        // "res.zip" reads /x/42/res.zip.
        try (FileInputStream fis = new FileInputStream(folder + File.separator + zip);
             ZipInputStream zipIs = new ZipInputStream(fis)) {
            createLogPath();
            ZipEntry zEntry = null;
            String basePath = new File(folder).getCanonicalPath();
            // The trailing separator makes the prefix test exact. With base /x/42, an entry that
            // resolves to /x/420/a passes neither test and is rejected.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + zEntry.getName());

                // Canonical resolution collapses "..", so an entry "../43/a.png" becomes
                // /x/43/a.png and stops the extraction with an IOException.
                String entryPath = new File(folder + File.separator + zEntry.getName()).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    throw new IOException("Zip entry outside of target directory: " + zEntry.getName());
                }

                // Directory entries create their folder and its parents. File entries below do not
                // create parents, so a file whose folder has not appeared yet makes the
                // FileOutputStream throw.
                if (zEntry.isDirectory()) {
                    File directory = new File(folder + File.separator + zEntry.getName());
                    if (!directory.isDirectory()) {
                        directory.mkdirs();
                    }
                } else {

                    byte[] buffer = new byte[2048];

                    // Existing files are overwritten; the BufferedOutputStream closes this stream
                    // when its block ends.
                    FileOutputStream fileOutputStream = new FileOutputStream(folder + File.separator + zEntry.getName());
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length)) {
                        int size;
                        while ((size = zipIs.read(buffer, 0, buffer.length)) != -1) {
                            bufferedOutputStream.write(buffer, 0, size);
                        }

                        bufferedOutputStream.flush();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a rejected entry, is only logged and the method returns
            // normally, so files written before the failure stay on disk.
            Log.e(TAG, "unzip", e);
        }
    }

    /**
     * Prints the structure of the XML to an output stream, with line breaks and indents
     */
    public void printDocument(Document doc, OutputStream out) throws IOException, TransformerException {

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // The XML declaration is kept and children are indented by 4 spaces. UTF-8 is named both
        // in the declaration and in the writer, so the bytes match what the declaration says.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // The writer wraps the caller's stream and is not closed here, so the caller still owns
        // out.
        transformer.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(out, "UTF-8")));
    }

    /**
     * Copies in and out files
     *
     * @param in
     * @param out
     * @return true if the copy was successful, false if it was not
     */
    public boolean copyfile(String in, String out) {
        try {
            File fileIn = new File(in);
            File fileOut = new File(out);

            // The destination is created or truncated, and both streams close when the block ends,
            // even on error.
            try (InputStream inStream = new FileInputStream(fileIn);
                 OutputStream outStream = new FileOutputStream(fileOut)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte file
                // takes three reads of 1024, 1024 and 452 bytes.
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyfile: ", e);
        } catch (IOException e) {
            Log.e(TAG, "copyfile: ", e);
        }
        // Reached only after a caught exception, which was logged; the destination may hold a
        // partial copy.
        return false;
    }

    /**
     * Deletes the contents of the directory and directory itself
     *
     * @param fileOrDirectory
     */
    public void deleteRecursive(File fileOrDirectory) {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());

        // A plain file or a missing path is left alone. Only directories are processed, children
        // first, because a directory must be empty before it can be deleted.
        if (fileOrDirectory.isDirectory()) {
            for (String childFileName : fileOrDirectory.list()) {
                File childFile = new File(fileOrDirectory, childFileName);
                if (childFile.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + childFile.getPath());
                    deleteRecursive(childFile);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + childFile.getPath());
                    if (!childFile.delete()) {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }
            // Deleted last, after its files and subfolders. The result is not checked, so a child
            // that could not be deleted leaves this folder in place.
            fileOrDirectory.delete();
        }
    }
}
