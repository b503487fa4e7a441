/*
 * Base RecyclerView adapter that renders episode rows from EpisodeRegistry by slug. Subclasses
 * supply the slug order through getSlugAt, getAnchorIdAt and getItemCount, and also supply grade
 * filtering. onBindViewHolder resolves the metadata and skips title, grade and comment rows and
 * slugs without info. It then fills the text, thumbnail and click handler through updateHolder.
 * The click handler resolves the position at click time and reports the anchor, slug and position
 * to the listener.
 */
package org.velvevex.wisdom.ui.episode_list_base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.metadata.episodes.SlugType;
import org.velvevex.wisdom.ui.episode_list_map.ThumbnailImageLoader;
import org.velvevex.wisdom.utils.Debug;

/**
 * Class used as the base of consistency for making lists.
 * Keep this consistent with the functions of RecyclerView Adapter, which is what it really is inside.
 * It should also contain all functions needed for the player module interaction with the adapter.
 * Make sure data source is adapted from the base above.
 */
public abstract class EpisodeListViewAdapterBase<Holder extends EpisodeListHolderBase>
        extends RecyclerView.Adapter<Holder>
{
    protected final   Activity activity;
    protected EpisodeTriggeringListener listener;
    private   final ThumbnailImageLoader thumbnailLoader;


    public EpisodeListViewAdapterBase(Activity activity) {
        this.activity  = activity;
        this.thumbnailLoader = new ThumbnailImageLoader(128);
    }

    public void setListener(EpisodeTriggeringListener listener) {
        this.listener = listener;
    }

    public void setMapId(String mapId) {};

    public void clearImageCache() {
        thumbnailLoader.clearCache();
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////// Other methods
    // Set this source to the particular grade.
    public abstract void setGrade(int grade);
    /**
     * -1 selects all grades, the same convention EpisodeListDataSource uses.
     */
    public void setAllGrades() {
        setGrade(-1);
    }

    /**
     * Rebinds every row, running onBindViewHolder again for each visible holder.
     */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ViewHolder methods.
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EpisodeRegistry er = EpisodeRegistry.getInstance();
        String slug = getSlugAt(position);
        // A null slug returns without touching the holder's views.
        if (slug == null) return;

        // Trying to retrieve the episode metadata for rendering.
        SlugMetaData metaData   = er.getSlugMetaData(slug);
        // Info is looked up by metaData.actualSlug rather than by the listed slug.
        SlugInfo     slugInfo   = er.getSlugInfo(metaData.actualSlug);
        SlugType     recordType = metaData.recordType;
        // Rows of these record types are not filled here, so any content they show comes from
        // their layout or a subclass.
        if (recordType == SlugType.TITLE ||
            recordType == SlugType.GRADE ||
            recordType == SlugType.COMMENT
        ) return;

        if (slugInfo == null) {
            Debug.error("LIST", "No info for slug '" + slug + "'");
            return;
        }
        EpisodeInfo info = er.getEpisodeInfo(slugInfo.episodeName);

        updateHolder(holder, position, info, slugInfo);
    }


    /**
     * Subclasses can override this to add their own views. The slug name and title are set only
     * when the holder has those views, and the title is fetched from the registry by
     * slugInfo.name.
     */
    protected void updateHolder(
            Holder holder,
            int position,
            EpisodeInfo info,
            SlugInfo slugInfo
    ) {
        if (holder.slugName != null) {
            holder.slugName.setText(slugInfo.name);
        }

        if (holder.title != null) {
            EpisodeRegistry er = EpisodeRegistry.getInstance();
            String title       = er.getSlugTitle(slugInfo.name);
            holder.title.setText(title);
        }

        updateThumbnail(holder, slugInfo);

        updateTriggerHandler(holder);
    }

    @Override
    public abstract int getItemCount();


    protected abstract int getSlugCount();

    protected abstract String getSlugAt(int index);

    protected abstract String getAnchorIdAt(int index);


    private void updateThumbnail(Holder holder, SlugInfo slugInfo) {
        if (holder.thumbnail == null) return;

        // When the loader returns no bitmap, the episode_not_downloaded drawable is shown instead.
        Bitmap bitmap = thumbnailLoader.getBitmap(slugInfo);
        if (bitmap != null) {
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageResource(R.drawable.episode_not_downloaded);
        }
    }

    abstract public int getIndexBySlug(String slug);

    ////////////////////////////////////////////////////////////////////////
    ////////////// Trigger handler initializer
    protected void updateTriggerHandler(Holder holder) {
        // No handler is attached until a listener is set.
        if (this.listener == null) return;

        holder.itemView.setOnClickListener(v -> {
            // Because our holder is necessary, rather than the view, we use this instead.
            int position    = holder.getBindingAdapterPosition();
            // The position is read at click time because items can move after binding.
            // NO_POSITION, for example while an item is being removed, drops the click instead of
            // indexing past the data.
            if (position == RecyclerView.NO_POSITION) return;
            String slug     = getSlugAt(position);
            String anchorId = getAnchorIdAt(position);
            listener.onEpisodeTriggered(anchorId, slug, position);
        });
    }
}
