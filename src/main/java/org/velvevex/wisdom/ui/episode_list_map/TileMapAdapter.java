/*
 * Binds the rows of a map screen: each row draws six background tiles from assets and one episode
 * thumbnail shifted sideways along a sine curve, with a stars banner and an optional highlight
 * glow. Rows come from a MapDataSource chosen by map id, and each row's anchor id is turned into
 * an instance id through MapDao to look up star progress. When both cheat modes are on, a
 * skip/play pane is built anew on every bind and centred on the thumbnail.
 */
package org.velvevex.wisdom.ui.episode_list_map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.MapDataSource;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.cheats.CheatsHelper;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListViewAdapterBase;
import org.velvevex.wisdom.ui.episode_list_base.ThumbnailRendering;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.UiUtils;

public class TileMapAdapter extends EpisodeListViewAdapterBase<TileMapHolder> {
    /**
     * These tables are indexed by star count, so only 0 to 5 stars are valid; for 5 stars the
     * banner moves -24 px in x and 44 px in y and shrinks to 0.85.
     */
    private static final int[] OFFSET_X_BY_STARS = {0, 0, 0, 0, 0, -24};
    private static final int[] OFFSET_Y_BY_STARS = {0, 15, 20, 20, 35, 44};
    private static final float[] SCALE_BY_STARTS = {1, 1.2f, 1.2f, 1.1f, 0.9f, 0.85f};

    private final TileImageLoader tileLoader;
    private final MapDataSource dataSource;
    /**
     * -1 means no row is highlighted.
     */
    private int highlightedIndex;
    private boolean showSkipPlayButtons;

    protected void setShowSkipPlayButtons(boolean show) {
        this.showSkipPlayButtons = show;
    }

    public TileMapAdapter(Activity activity) {
        super(activity);
        // 128 asks for 131072 kb of tile cache, which the base caps at an eighth of the heap.
        tileLoader = new TileImageLoader(activity, 128);
        dataSource = new MapDataSource();
        highlightedIndex = -1;
        // Both the general cheats mode and the skipPlayButtons mode must be on.
        showSkipPlayButtons = Cheats.isMode("cheats")
            && Cheats.isMode("skipPlayButtons");
    }

    @Override
    protected int getSlugCount() {
        // Slug count equals row count, including rows that have no slug.
        return dataSource.getItemCount();
    }

    @Override
    public void clearImageCache() {
        super.clearImageCache();
        tileLoader.clearCache();
    }

    @Override
    public void setMapId(String mapId) {
        dataSource.setMapId(mapId);
    }

    public String getMapId() {
        return dataSource.getMapId();
    }

    @Override
    public void setGrade(int grade) {
    }

    public void setHighlightedIndex(int highlightedIndex, boolean refresh) {
        int lastHighlighted = this.highlightedIndex;
        this.highlightedIndex = highlightedIndex;
        // Only the old and new rows are redrawn; with refresh false the index changes but rows
        // show it only at their next bind.
        if (highlightedIndex != lastHighlighted && refresh) {
            if (lastHighlighted >= 0) {
                notifyItemRangeChanged(lastHighlighted, 1);
            }
            if (highlightedIndex >= 0) {
                notifyItemRangeChanged(highlightedIndex, 1);
            }
        }
    }

    @NonNull
    @Override
    public TileMapHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowRootView = inflater.inflate(R.layout.item_tile_map, parent, false);
        return new TileMapHolder(rowRootView);
    }

    @Override
    public void onBindViewHolder(@NonNull TileMapHolder holder, int position) {
        // Tiles are drawn for every position, before the base bind, including rows below the last
        // episode.
        updateTiles(holder, position);
        super.onBindViewHolder(holder, position);
        // If we are below the last episode, hide the thumbnail container controller ui
        if (getSlugAt(position) == null) {
            holder.thumbnailContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateHolder(@NonNull
                                TileMapHolder holder, int position, EpisodeInfo episodeInfo, SlugInfo slugInfo) {
        super.updateHolder(holder, position, episodeInfo, slugInfo);
        String anchor = getAnchorIdAt(position);
        String instanceId = MapDao.getInstance().getInstanceId(getMapId(), anchor);
        // One offset drives both container and glow so the glow stays behind the thumbnail.
        float offset = computeThumbnailOffset(position, holder.thumbnailContainer);
        updateThumbnailOffset(holder, offset);
        updateThumbnailHighlight(holder, position == highlightedIndex, offset);
        updateStars(holder, instanceId, slugInfo);
        updateSkipPlayButtons(holder, slugInfo);

        // In cheat mode the title shows the slug's order, for example "Intro (3)".
        if (holder.title != null && showSkipPlayButtons) {
            SlugMetaData slugMetaData = EpisodeRegistry.getInstance().getSlugMetaData(slugInfo.name);
            String title = slugMetaData.title + " (" + slugMetaData.order + ")";
            holder.title.setText(title);
        }
    }

    private void updateStars(TileMapHolder holder, String instanceId, SlugInfo slugInfo) {
        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        int stars = progressDao.getMaxStarsForInstance(instanceId);
        boolean completed = progressDao.wasInstanceCompleted(instanceId)
            || stars > 0;
        ImageView starsBanner = holder.starsBanner;
        starsBanner.setImageResource(ThumbnailRendering.getStarBannerResourceByStars(stars, completed));
        float scale = SCALE_BY_STARTS[stars];
        int dleX = OFFSET_X_BY_STARS[stars];
        int dleY = OFFSET_Y_BY_STARS[stars];
        starsBanner.setScaleX(scale);
        starsBanner.setScaleY(scale);
        // Values are set absolutely on every bind because recycled holders still carry the
        // previous row's transforms.
        starsBanner.setTranslationX(0);
        starsBanner.setTranslationY(0);
        starsBanner.setTranslationX(dleX);
        starsBanner.setTranslationY(dleY);
    }

    private void updateThumbnailOffset(TileMapHolder holder, float offset) {
        View thumbnailContainer = holder.thumbnailContainer;
        thumbnailContainer.setTranslationX(0);
        thumbnailContainer.setTranslationX(offset);
    }

    private void updateThumbnailHighlight(TileMapHolder holder, boolean hightlight, float offset) {
        View thumbnailGlow = holder.thumbnailGlow;
        // The glow is hidden on every non-highlighted bind so a recycled holder cannot keep an old
        // glow.
        thumbnailGlow.setVisibility(hightlight ? View.VISIBLE : View.GONE);
        if (hightlight) {
            thumbnailGlow.setTranslationX(0);
            thumbnailGlow.setTranslationX(offset);
            thumbnailGlow.setScaleX(1.4f);
            thumbnailGlow.setScaleY(1.4f);
            thumbnailGlow.setAlpha(0.8f);
        }
    }

    @Override
    protected void updateTriggerHandler(@NonNull TileMapHolder holder) {
        // Without a listener no click handler is installed on the thumbnail.
        if (listener == null) return;
        ButtonUtils.setOnClickListenerWithBounce(holder.thumbnail, (view) -> {
            // Position is read at click time, since the row may have moved after it was bound.
            final int pos = holder.getBindingAdapterPosition();
            String slug = getSlugAt(pos);
            String anchor = getAnchorIdAt(pos);
            listener.onEpisodeTriggered(anchor, slug, pos);
        });
    }

    private final float THUMBNAIL_FREQUENCY_FACTOR = 0.85f;
    private final float THUMBNAIL_PHASE = 0.45f;
    private final float THUMBNAIL_AMPLITUDE_FACTOR = 100f; // in dp, IS INDEPENDENT OF RES DENSITY

    /**
     * Offset is sin(position*0.85+0.45)*100 dp, so position 0 gives about 43.5 dp, position 1
     * about 96.4 dp and position 2 about 83.7 dp; the path repeats about every 7.4 rows within
     * ±100 dp.
     */
    private float computeThumbnailOffset(int position, View accessToConext) {
        // compute dp..
        float dp = (float) (Math.sin(position * THUMBNAIL_FREQUENCY_FACTOR + THUMBNAIL_PHASE) * THUMBNAIL_AMPLITUDE_FACTOR);
        // convert and return pixels
        return UiUtils.dpToPx(accessToConext.getContext(), dp);
    }

    private void updateTiles(@NonNull TileMapHolder holder, int position) {
        MapDao mapDao = MapDao.getInstance();
        // Six tiles per row, matching the holder's tileViews array.
        for (int i = 0; i < 6; i++) {
            ImageView tileView = holder.tileViews[i];
            String resourceName = mapDao.getTileResourceName(position, i);
            // A tile resource name such as "grass" is read from assets as map/grass.png.
            String path = "map/" + resourceName + ".png";
            Bitmap bitmap = tileLoader.getBitmap(path);
            tileView.setImageBitmap(bitmap);
        }
    }

    protected void updateSkipPlayButtons(TileMapHolder holder, SlugInfo slugInfo) {
        // The pane is recreated on each bind, so its slug name and offset come from the current
        // row.
        if (holder.skipPlayButtons != null) {
            ((ViewGroup) holder.rowView).removeView(holder.skipPlayButtons);
            // The old pane is removed first so a recycled holder never shows a pane built for
            // another row.
            holder.skipPlayButtons = null;
        }
        if (showSkipPlayButtons) {
            View skipPlayButtons = CheatsHelper.createSkipPlayButtonsPane(
                activity,
                slugInfo.name,
                true,
                (slug, grade, reset) -> {
                    if (listener != null) {
                        // The anchor is looked up when the callback fires, not when the pane was
                        // built.
                        String anchor = getAnchorIdAt(holder.getBindingAdapterPosition());
                        listener.onSkipPlayEpisode(anchor, slug, grade, reset);
                    }
                }
            );
            holder.skipPlayButtons = skipPlayButtons;
            ViewGroup rowView = (ViewGroup) holder.rowView;
            // compute position of thumbnail and put skip buttons in the middle of that
            float thumbXOffset = computeThumbnailOffset(holder.getBindingAdapterPosition(), holder.thumbnailContainer);
            float screenWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
            float screenDensity = activity.getResources().getDisplayMetrics().density;
            rowView.addView(skipPlayButtons);
            skipPlayButtons.bringToFront();
            // Treats the pane as 200 dp wide and centres it on the shifted thumbnail: on a 1080 px
            // screen at density 2 that is 540 - 200 = 340 px plus the offset.
            skipPlayButtons.setTranslationX(thumbXOffset + screenWidthPx / 2 - screenDensity * 200 / 2);
            // Lifts the pane 10 dp above its row position.
            skipPlayButtons.setTranslationY(-10 * screenDensity);
        }
    }


    @Override
    public int getItemCount() {
        return dataSource.getItemCount();
    }

    @Override
    public String getAnchorIdAt(int position) {
        return dataSource.getAnchorIdAt(position);
    }

    @Override
    public int getIndexBySlug(String slug) {
        // Slug lookup is not supported on the map; rows are found by anchor id with
        // findIndexByAnchorId.
        return -1;
    }

    public int findIndexByAnchorId(String id) {
        return dataSource.findIndexByAnchorId(id);
    }

    @Override
    protected String getSlugAt(int position) {
        // Null for rows below the last episode, which onBindViewHolder relies on to hide the
        // thumbnail.
        return dataSource.getItemAt(position);
    }
}
