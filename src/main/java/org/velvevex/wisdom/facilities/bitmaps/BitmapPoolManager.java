/*
 * Declares the bitmap pool facility, which is looked up in the facility registry by FACILITY_NAME.
 * It keeps named pools, each with a kilobyte cap, and loads assets through a named pool or the
 * "Default" pool.
 */
package org.velvevex.wisdom.facilities.bitmaps;

import android.graphics.Bitmap;

import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.utils.BitmapPool;

public interface BitmapPoolManager {
   static final String FACILITY_NAME = "BitmapPoolManager";

   static BitmapPoolManager getInstance()
   {
      return (BitmapPoolManager) Facilities.getFacility(FACILITY_NAME);
   }

   static final String DEFAULT_POOL = "Default";

   BitmapPool createPool(String poolName, int maxSizeKB);
   BitmapPool getPool(String poolName);
   Bitmap getFromAssets(String poolName, String assetName);
   Bitmap getFromAssets(String assetName);
   void releasePool(String poolName);
}
