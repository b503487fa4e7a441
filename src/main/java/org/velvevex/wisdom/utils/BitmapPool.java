package org.velvevex.wisdom.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

import org.velvevex.wisdom.facilities.files.FileSystemManager;

/**
 * A simple bitmap cache that can be used to avoid loading large bitmaps each time they are needed.
 */
public class BitmapPool {

    /**
     * Keyed by asset path. Capacity is counted in kilobytes through sizeOf below.
     */
    private final LruCache<String, Bitmap> cache;
    /**
     * Paths that failed to load stay here until clear(), even if the asset becomes available
     * later.
     */
    private final Set<String> missing;

    /**
     * Constructs a new BitmapPool with a specified maximum cache size.
     *
     * @param maxSize The maximum size of the cache in kilobytes.
     */
    public BitmapPool(int maxSize) {
        // Charges each entry its size in KB, so maxSize is a KB budget. A 512x512 ARGB_8888 bitmap
        // is 1,048,576 bytes and costs 1024. Bitmaps under 1024 bytes cost 0.
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Determine bytes count and divide by 1024 (for kilobytes conversion)
                return (bitmap.getByteCount() / 1024);
            }
        };
        missing = new HashSet<>();
    }

    /**
     * Retrieves a bitmap from the cache or loads it from the assets if not present.
     * For performance reasons, cache misses are recored in an additional set, and further requests for the same key return immediately with null.
     *
     * @param path The relative path of the asset.
     * @return The loaded or retrieved bitmap, or null if it can't be found.
     */
    public Bitmap getFromAssets(String path) {
        // The cache is checked before the miss set, so a path that is present never reaches the
        // loader.
        Bitmap res = cache.get(path);
        if (res != null)
            return res;

        // Iff no such asset, instantly return null
        if (missing.contains(path))
            return null;

        // Load it from the assets
        Bitmap bitmap = FileSystemManager.getInstance().readBitmapFromAssets(path);
        // A failed load is remembered, so later calls for this path skip the file system.
        if (bitmap == null) {
            missing.add(path);
            return null;
        }
        else {
            cache.put(path, bitmap);
            return bitmap;
        }
    }

    /**
     * Clears the cache and any stored missing keys.
     */
    public void clear() {
        cache.evictAll();
        missing.clear();
    }
}
