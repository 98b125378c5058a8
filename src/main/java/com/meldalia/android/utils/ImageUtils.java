package com.meldalia.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Debug;
import android.util.Log;

import java.io.File;

/**
 * Utility class to format and resize pages images (full res)
 *
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    public static final Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Compose two images and return a single combined bitmap.
     *
     * @param imageLeft The first image to put on the left part of the resulting image
     * @param imageRight The second image to put on the right part of the resulting image
     *
     * Used to deliver landscape pages for large screens version
     *
     * @return the combined bitmap, or null on failure
     */
    public static Bitmap mergeImages(File imageLeft, File imageRight) {
        // The result width is the sum of both widths and the height is the left image's, so a
        // taller right image is cut off.
        Bitmap combined = null;

        try {
                Log.v(TAG, "Heap size=" + Debug.getNativeHeapSize() + " Heap free:" + Debug.getNativeHeapFreeSize());
                // If the left file cannot be decoded, null is returned.
                Bitmap leftBitmap = BitmapFactory.decodeFile(imageLeft.getAbsolutePath());

                // Inputs are recycled only in this branch; otherwise the left bitmap itself is
                // returned.
                if (imageRight != null && imageRight.exists()) {
                    Bitmap rightBitmap = BitmapFactory.decodeFile(imageRight.getAbsolutePath());
                    Log.v(TAG, "Generating landscape " + (leftBitmap.getWidth() + rightBitmap.getWidth()) + " x " + leftBitmap.getHeight());

                    // Two 1024 x 768 pages need 2048 * 768 * 4 = 6,291,456 bytes in ARGB_8888.
                    combined = Bitmap.createBitmap(leftBitmap.getWidth() + rightBitmap.getWidth(), leftBitmap.getHeight(), PREFERRED_CONFIG);
                    // destination
                    Canvas canvas = new Canvas(combined);

                    canvas.drawBitmap(leftBitmap, 0f, 0f, null);
                    canvas.drawBitmap(rightBitmap, leftBitmap.getWidth(), 0f, null);

                    // recycling once merged the bitmaps
                    leftBitmap.recycle();
                    rightBitmap.recycle();
                    Log.v(TAG, "Resulting ");
                } else {
                    // no image on the right is available
                    combined = leftBitmap;
                }
                return combined;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Computes the sample size needed to fit the image into the requested size.
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Divides the shorter side by its requested size, so 3000 x 2000 with 1000 x 800 gives
        // round(2000 / 800) = 3.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // The result can be 0 when only the other side exceeds its request; BitmapFactory
            // treats values below 1 as 1.
            if (width > height) {
                // Horizontal
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                // Vertical
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

        }

        return inSampleSize;
    }

    /**
     * Reads the image file from disk, resizes it and returns a bitmap ready to apply
     *
     * @param f
     * @return
     */
    public static Bitmap loadItemFromFile(File f, Integer width, Integer height) {
        Bitmap itemBitmap = null;

        // A null width or height fails unboxing inside the try, and the method returns null.
        try {
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            bitmapFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapFactoryOptions);
            // Calculate inSampleSize
            bitmapFactoryOptions.inSampleSize = calculateInSampleSize(bitmapFactoryOptions, width, height);

            // Decode bitmap with inSampleSize set
            bitmapFactoryOptions.inJustDecodeBounds = false;
            itemBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapFactoryOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemBitmap;
    }
}
