/*
 * Keeps a name-to-pool map. doInitialize creates the default pool with 4*1024 = 4096 KB, and each
 * asset lookup goes through the named pool, returning null when no pool has that name.
 */
package org.velvevex.wisdom.facilities.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.BitmapPool;

public class BitmapPoolManagerDefault extends WisdomFacility implements BitmapPoolManager {
   private final Map<String, BitmapPool> poolByName = new HashMap<>();

   public BitmapPoolManagerDefault(Context context) {
      super(FACILITY_NAME, context);
   }

   @Override
   protected void doInitialize() {
      createPool(DEFAULT_POOL, DEFAULT_POOL_SIZE_KB);
   }

   /**
    * Calling this again for an existing name returns that pool unchanged and ignores maxSizeKB, so
    * a second call with a different size has no effect.
    */
   public BitmapPool createPool(String poolName, int maxSizeKB) {
      BitmapPool pool = poolByName.get(poolName);
      if (pool != null)
         return pool;
      pool = new BitmapPool(maxSizeKB);
      poolByName.put(poolName, pool);
      return pool;
   }

   public BitmapPool getPool(String poolName) { return poolByName.get(poolName); }
   public Bitmap getFromAssets(String poolName, String assetName) {
      BitmapPool pool = poolByName.get(poolName);
      if (pool == null)
         return null;
      return pool.getFromAssets(assetName);
   }
   public Bitmap getFromAssets(String assetName) { return getFromAssets(DEFAULT_POOL, assetName); }

   /**
    * The pool is removed from the map before it is cleared, so later getPool or getFromAssets
    * calls for this name return null. An unknown name is ignored.
    */
   public void releasePool(String poolName) {
      BitmapPool pool = poolByName.remove(poolName);
      if (pool != null)
         pool.clear();
   }

   private static final int DEFAULT_POOL_SIZE_KB = 4*1024;
}
