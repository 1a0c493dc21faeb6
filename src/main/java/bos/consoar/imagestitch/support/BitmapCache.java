/*
 * Holds decoded bitmaps keyed by file path in one process-wide LruCache. The cache is sized at an
 * eighth of the runtime's maximum heap and counted in bytes by BitmapLruCache. getInstance creates
 * it lazily, and the stitch threads read from it and fill it.
 */
package bos.consoar.imagestitch.support;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import bos.consoar.imagestitch.support.util.Logger;

public class BitmapCache {
    private static BitmapCache instance;
    private static LruCache<String, Bitmap> cache;
    private static final String TAG = Logger.getTag(BitmapCache.class);

    private BitmapCache() {
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // For example, a 256 MB heap limit gives a 32 MB byte budget.
        final int cacheSize = maxMemory / 8;
        Logger.log(TAG, "LRU Cache Size " + cacheSize);
        cache = new BitmapLruCache(this, cacheSize);
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String path) {
        return cache.get(path);

    }

    public void putBitmap(String path, Bitmap val) {
        // An existing entry for the same path is kept, not replaced.
        if (cache.get(path) == null) {
            cache.put(path, val);
        }
    }

    /**
     * Empties the cache only if it has been created, and then requests garbage collection.
     */
    public void clearCache() {
        if (cache != null) {
            cache.evictAll();
        }
        System.gc();
    }
}
