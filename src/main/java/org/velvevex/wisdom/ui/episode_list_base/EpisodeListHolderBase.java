/*
 * Base RecyclerView holder that looks up the thumbnail, title and slug-name views once. Each is
 * null when the item layout lacks that id, so the adapter checks each one before use.
 */
package org.velvevex.wisdom.ui.episode_list_base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;

public abstract class EpisodeListHolderBase extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final TextView title;
    public final TextView slugName;
    public View skipPlayButtons;

    public EpisodeListHolderBase(View itemView) {
        super(itemView);
        thumbnail   = itemView.findViewById(R.id.episode_thumbnail);
        title       = itemView.findViewById(R.id.episode_title);
        slugName    = itemView.findViewById(R.id.slug_name);
    }
}
