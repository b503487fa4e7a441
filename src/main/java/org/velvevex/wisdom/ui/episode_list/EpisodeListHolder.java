/*
 * Holds an episode row's views, adding the checkbox icon to the base holder's fields; the adapter
 * swaps its image to show selection.
 */
package org.velvevex.wisdom.ui.episode_list;

import android.view.View;
import android.widget.ImageView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListHolderBase;

public class EpisodeListHolder extends EpisodeListHolderBase {
    public final ImageView checkBox;

    /**
     * View holder for an episode in the RecyclerView.
     */
    public EpisodeListHolder(View v) {
        super(v);
        this.checkBox = v.findViewById(R.id.checkbox);
    }
}
