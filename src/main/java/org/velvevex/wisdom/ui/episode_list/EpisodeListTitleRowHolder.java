package org.velvevex.wisdom.ui.episode_list;

import android.view.View;

/**
 * A separate type so title, grade and comment rows can be cast to it when bound.
 */
public class EpisodeListTitleRowHolder extends EpisodeListHolder {

    /**
     * View holder for a title row in the RecyclerView.
     */
    public EpisodeListTitleRowHolder(View v) {
        super(v);
    }
}
