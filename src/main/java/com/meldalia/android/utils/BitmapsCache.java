package com.meldalia.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * This is the cache for bitmaps. It is useful when navigating through images in the catalog
 *
 */
public class BitmapsCache {

    private static BitmapsCache instance;
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Synchronized so that only one instance is ever built; later calls ignore their context
     * argument.
     */
    public synchronized static BitmapsCache getInstance(Context context) {
        // Return the instance
        if (instance == null) {
            instance = new BitmapsCache(context);
        }
        return instance;
    }

    private BitmapsCache(Context ctx) {
        // Get max available VM memory in bytes, exceeding this amount will throw an
        // OutOfMemory exception.
        final int maxMemory = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // getMemoryClass is in megabytes, so a 64 MB class gives 67,108,864 bytes and an
        // 8,388,608-byte cache.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                // Each entry weighs its pixel bytes. For example, a 1000 x 800 ARGB_8888 bitmap
                // counts about 4000 * 800 = 3,200,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, and a later bitmap with the same key is dropped.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void removeBitmapFromMemCache(String key) {
        mMemoryCache.remove(key);
    }

    public void removeAll() {
        mMemoryCache.evictAll();
    }

}
