/*
 * Holds the views of one map row inflated from item_tile_map: the row root, the thumbnail
 * container with its glow and stars banner, and six tile image views. All of them are looked up
 * once here, so each bind reuses them without searching the layout again.
 */
package org.velvevex.wisdom.ui.episode_list_map;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListHolderBase;

public class TileMapHolder extends EpisodeListHolderBase {
    /**
     * The same view as itemView, kept so the adapter can cast it to ViewGroup and attach skip/play
     * panes.
     */
    public final View rowView;

    public final View thumbnailContainer;
    public final View thumbnailGlow;
    public ImageView starsBanner;
    public final ImageView tileViews[];

    public TileMapHolder(@NonNull View itemView) {
        super(itemView);
        rowView = itemView;
        thumbnailContainer = itemView.findViewById(R.id.thumbnail_container);
        thumbnailGlow = itemView.findViewById(R.id.thumbnail_glow);
        starsBanner = itemView.findViewById(R.id.stars_banner);
        // Slots 0 to 5 match tile_0 to tile_5 and the adapter's six-tile loop.
        tileViews = new ImageView[6];
        tileViews[0] = itemView.findViewById(R.id.tile_0);
        tileViews[1] = itemView.findViewById(R.id.tile_1);
        tileViews[2] = itemView.findViewById(R.id.tile_2);
        tileViews[3] = itemView.findViewById(R.id.tile_3);
        tileViews[4] = itemView.findViewById(R.id.tile_4);
        tileViews[5] = itemView.findViewById(R.id.tile_5);
    }
}
