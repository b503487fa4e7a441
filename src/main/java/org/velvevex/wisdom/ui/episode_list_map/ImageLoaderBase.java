/*
 * Caches decoded bitmaps by path in a memory-bounded LRU cache, while each subclass supplies how a
 * path is actually read. getBitmap checks the cache, then a set of paths whose earlier load threw,
 * and only then calls loadBitmap. Non-null results are cached. Paths that threw stay in the failed
 * set for this loader's life, because clearCache empties only the bitmap cache. Request and miss
 * counters feed a miss rate.
 */
package org.velvevex.wisdom.ui.episode_list_map;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.velvevex.wisdom.utils.Debug;

public abstract class ImageLoaderBase {
    private final LruCache<String, Bitmap> cache;
    private final Set<String> failedPaths;
    private int requests;
    private int misses;

    // imageSizeWoScreenScale sets the cache budget; the cache never exceeds
    //  an eighth of the available memory (sizes are counted in kb)
    public ImageLoaderBase(int imageSizeWoScreenScale) {
        // The budget is in kb, so 128 becomes 131072 kb, and on a 256 MB heap an eighth is 32768
        // kb, which wins the min.
        final int imageSize = imageSizeWoScreenScale*1024;
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int maxCacheSize = Math.min(maxMemory / 8, imageSize);
        cache = new LruCache<String, Bitmap>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes in kb keep entries in the same unit as the maxCacheSize budget.
                return value.getByteCount() / 1024;
            }
        };
        failedPaths = new HashSet<>();
        requests = 0;
        misses = 0;
    }

    protected abstract Bitmap loadBitmap(String path) throws IOException;

    public Bitmap getBitmap(String path) {
        requests++;
        Bitmap result = cache.get(path);
        if (result != null) {
            return result;
        }
        if (failedPaths.contains(path)) {
            return null;
        }
        try {
            result = loadBitmap(path);
            // Only loads that return normally count as misses; a null result is neither cached nor
            // marked failed, so it is tried again on every call.
            misses++;
            if (result != null) {
                cache.put(path, result);
            }
        } catch (Exception e) {
            failedPaths.add(path);
            Debug.error("IMAGES", "Failed to load image " + path);
        }
        return result;
    }

    public void clearCache() {
        cache.evictAll();
    }

    public double getMissRate() {
        // Guards the division before any request has been made.
        if (requests == 0) return 0.0;
        return (double) misses / requests;
    }
}
