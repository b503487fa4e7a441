/*
 * Loads map tile bitmaps from the app's packaged assets, decoding each asset path through the base
 * class's LRU cache.
 */
package org.velvevex.wisdom.ui.episode_list_map;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class TileImageLoader extends ImageLoaderBase {
    private final AssetManager assetManager;

    public TileImageLoader(Context context, int imageSizeWoScreenScale) {
        super(imageSizeWoScreenScale);
        assetManager = context.getAssets();
    }

    @Override
    protected Bitmap loadBitmap(String path) throws IOException {
        // The stream closes after decoding; a missing asset throws IOException, which the base
        // records as a failed path.
        try (InputStream stream = assetManager.open(path)) {
            return BitmapFactory.decodeStream(stream);
        }
    }
}
