/*
 * Sizes each LruCache entry by its bitmap's byte count, so the capacity given to the constructor
 * is a byte budget rather than an entry count.
 */
package bos.consoar.imagestitch.support;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {

    final BitmapCache owner;

    BitmapLruCache(BitmapCache owner, int capacity) {
        super(capacity);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return byteSizeOf(key, value);
    }

    protected int byteSizeOf(String path, Bitmap value) {
        return value.getByteCount();
    }

}
