/*
 * Feeds a cover-flow view with each catalog's big thumbnail. The thumbnail comes from an on-disk
 * cache when present; otherwise it is downloaded in the background with Ion. createBitmap works
 * out the cache path from the catalog code and the last segment of the thumb URL. It deletes the
 * cached file once per updated catalog and returns a one-entry map from the thumb URL to the
 * bitmap. That bitmap is null while a download is pending. saveThumb writes each finished download
 * as a JPEG to that same path, so a later createBitmap call finds it on disk.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.coverflow.AbstractCoverFlowImageAdapter;
import com.meldalia.android.utils.FSUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class FancyCoverFlowSampleAdapter extends AbstractCoverFlowImageAdapter {

    private static final String TAG = FancyCoverFlowSampleAdapter.class.getSimpleName();

    private final List<CatalogPlaceholder> catalogs;
    private final Context context;
    private final FSUtils fsutils;
    /** The catalogs whose cached thumb was dropped for their update. */
    private final Set<String> refreshedThumbs = new HashSet<>();

    public FancyCoverFlowSampleAdapter(
            Context context, List<CatalogPlaceholder> catalogs) {
        super(context, catalogs);

        fsutils = new FSUtils(context);
        this.context = context;
        this.catalogs = catalogs;
    }

    @Override
    public int getCount() {
        return catalogs.size();
    }

    @Override
    public List<CatalogPlaceholder> getCatalogs() {
        return catalogs;
    }

    @Override
    protected TreeMap<String, Bitmap> createBitmap(int position) {
        TreeMap<String, Bitmap> map = new TreeMap<>();
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the cached thumb at full resolution.
        options.inSampleSize = 1;

        final CatalogPlaceholder catalog = catalogs.get(position);

        // The file name is the URL's last path segment. A thumb URL ending in
        // ".../covers/big_01.jpg" is stored as big_01.jpg in the catalog code's folder.
        final String filename = catalog.getThumbBigUrl().split("/")[catalog.getThumbBigUrl().split("/").length-1];
        final File f = new File(fsutils.getThumbsPath() + File.separator + catalog.getCatalogCode() + File.separator + filename);
        // A catalog marked for update drops its cached thumb once, so the newer one is downloaded.
        if(catalog.update() && refreshedThumbs.add(catalog.getCatalogCode()))
            f.delete();
        // When the file is missing, this call returns a null bitmap and only starts the download.
        if(f.exists())
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        else {
            // download in background; the thumb is cached on disk for the next call
            Ion.with(context)
                    .load(catalog.getThumbBigUrl())
                    .noCache()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // A failed download is only logged and nothing is written, so a later
                            // call finds no file and downloads again.
                            if(e != null)
                                Log.d(TAG, "Exception while downloading thumb.", e);
                            else
                                saveThumb(result, filename, catalog.getCatalogCode());
                        }
                    });
        }

        // Catalogs flagged for update get their bitmap passed through overlayNewBitmap; a null
        // bitmap is left as is.
        if(catalog.update() && bitmap != null){
            bitmap = overlayNewBitmap(bitmap);
        }

        map.put(catalog.getThumbBigUrl(), bitmap);

        return map;
    }

    private void saveThumb(Bitmap result, String filename, String catalogCode) {
        ByteArrayOutputStream bOS = new ByteArrayOutputStream();
        // The thumb is compressed at JPEG quality 40 of 100 into memory, then written to the file
        // in one call.
        result.compress(Bitmap.CompressFormat.JPEG, 40, bOS);
        File thumbdir = new File(fsutils.getThumbsPath() + File.separator + catalogCode);
        // mkdirs creates the per-catalog folder when it is missing. Any failure while creating or
        // writing the file is caught and only logged.
        thumbdir.mkdirs();
        File f = new File(thumbdir, filename);
        try {
            f.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bOS.toByteArray());
            }

            Log.d(TAG, "Saved thumb");
        } catch (Exception e) {
            Log.e(TAG, "Cannot save thumb: ");
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with the system display metrics. At 320 dpi, 10 dp gives 10 × 320 /
     * 160 = 20 px.
     */
    public static float convertDpToPixel(float dp) {
        Resources resources =  Resources.getSystem();
        DisplayMetrics metrics =  resources.getDisplayMetrics();

        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Returns the image unchanged, so covers get no reflection.
     */
    @Override
    public Bitmap createReflectedImages(Bitmap originalImage) {
        return originalImage;
    }
}
