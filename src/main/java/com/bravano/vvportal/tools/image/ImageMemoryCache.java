/*
 * Caches bitmaps in memory by key and evicts the least recently used ones once their byte total
 * passes an eighth of the heap.
 */
package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory, an eighth of the heap at most.
 */
public class ImageMemoryCache extends LruCache<String, Bitmap> {

    public ImageMemoryCache() {
        // Capacity is counted in bytes to match sizeOf: a 256 MB heap limit gives 32 MB.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public void addToLruCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return get(key);
    }
}
