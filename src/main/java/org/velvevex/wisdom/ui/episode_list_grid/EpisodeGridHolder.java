/*
 * Adds an optional star banner to the base episode cell; it is null when the layout has no such
 * view, and EpisodeGridAdapter checks for that.
 */
package org.velvevex.wisdom.ui.episode_list_grid;

import android.view.View;
import android.widget.ImageView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListHolderBase;

public class EpisodeGridHolder extends EpisodeListHolderBase {

    public ImageView starsBanner;

    public EpisodeGridHolder(View itemView) {
        super(itemView);

        starsBanner = itemView.findViewById(R.id.stars_banner);
    }
}
