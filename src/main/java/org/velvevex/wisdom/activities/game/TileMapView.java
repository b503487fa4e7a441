package org.velvevex.wisdom.activities.game;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListConfig;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;
import org.velvevex.wisdom.ui.episode_list_map.TileMapAdapter;
import org.velvevex.wisdom.ui.episode_list_map.TileMapHolder;
import org.velvevex.wisdom.utils.IntRange;

/**
 * A reusable map view composed of a {@link RecyclerView} + {@link TileMapAdapter}.
 *
 * <p>Handles its own layout, auto-refresh, viewport tracking, and scroll
 * position restore so the caller doesn't need to duplicate that logic.
 */
public class TileMapView extends FrameLayout {

    private final EpisodeListWrapper<TileMapHolder> listWrapper;
    private final TileMapAdapter adapter;
    private final LinearLayoutManager layoutManager;

    /**
     * Creates a new TileMapView with its own RecyclerView configured for the
     * inverted-scroll map layout.
     */
    public TileMapView(Context context) {
        super(context);

        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;

        // Create a RecyclerView dedicated to this map.
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rv.setClipToPadding(false);
        addView(rv);

        // Create and configure the adapter.
        adapter = new TileMapAdapter(activity);
        // The map id is fixed here, and resolveResumeIndex reads it back to look up the
        // last-triggered anchor.
        adapter.setMapId("Main");

        // Configure reversed layout manager for bottom-up rendering.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        rv.setLayoutManager(layoutManager);

        // Wire up the reusable episode list wrapper for scrolling/refresh behavior.
        EpisodeListConfig config = new EpisodeListConfig();
        listWrapper = new EpisodeListWrapper<>(rv, adapter, config);
    }

    // -------------------------------------------------------------------------
    // Delegation to EpisodeListWrapper
    // -------------------------------------------------------------------------

    public void setListListener(EpisodeTriggeringListener listener) {
        listWrapper.setListListener(listener);
    }

    public void startAutoRefresh() {
        listWrapper.startAutoRefresh();
    }

    public void stopAutoRefresh() {
        listWrapper.stopAutoRefresh();
    }

    public void refreshAll() {
        listWrapper.refreshAll();
    }

    public void scrollToBottom() {
        listWrapper.scrollToBottom();
    }

    public void stopScroll() {
        listWrapper.stopScroll();
    }

    public IntRange getCurrentViewportRange() {
        return listWrapper.getCurrentViewportRange();
    }

    public void slowSmoothScrollTo(int position) {
        listWrapper.slowSmoothScrollTo(position);
    }

    // -------------------------------------------------------------------------
    // Delegation to TileMapAdapter
    // -------------------------------------------------------------------------

    public void setHighlightedIndex(int position, boolean animated) {
        adapter.setHighlightedIndex(position, animated);
    }

    /** Clears the background image cache, forcing backgrounds to be reloaded. */
    public void clearImageCache() {
        adapter.clearImageCache();
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    public int findIndexByAnchorId(String anchorId) {
        return adapter.findIndexByAnchorId(anchorId);
    }

    public String getMapId() {
        return adapter.getMapId();
    }

    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    // -------------------------------------------------------------------------
    // Scroll position restore
    // -------------------------------------------------------------------------

    /**
     * Restores scroll position to the anchor the player last triggered in
     * this map; if nothing can be restored, only refreshes the adapter.
     *
     * @return {@code true} if the user's last-triggered position was restored,
     *         or {@code false} otherwise.
     */
    public boolean restorePosition() {
        int resumeIndex = resolveResumeIndex();
        if (resumeIndex >= 0) {
            // An 8 dp gap converted to pixels. At density 2.75 that is 22 px.
            int offsetPx = (int) (8 * getResources().getDisplayMetrics().density);

            // Stop the fling so it doesn't fight with the explicit scroll.
            listWrapper.stopScroll();

            // Set highlight before scrolling.
            adapter.setHighlightedIndex(resumeIndex, true);

            // With a reversed layout the offset is measured from the bottom edge, so the resumed
            // item sits just above the bottom.
            layoutManager.scrollToPositionWithOffset(resumeIndex, offsetPx);

            // Rebinds the visible items after the jump so the highlight set above is drawn.
            adapter.refreshAll();

            return true;
        } else {
            // The adapter is refreshed even when nothing is restored, so callers always get
            // up-to-date items.
            adapter.refreshAll();
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves the adapter position of the user's last-triggered anchor
     * for this map.  Returns -1 if no anchor has been triggered or it is
     * not found in the adapter.
     */
    private int resolveResumeIndex() {
        String mapId = adapter.getMapId();

        MapDao mapDao = MapDao.getInstance();
        String anchorId = mapDao.getLastTriggeredAnchor(mapId);
        // Null means no anchor in this map has been triggered yet.
        if (anchorId == null) return -1;

        int anchorIdx = adapter.findIndexByAnchorId(anchorId);
        if (anchorIdx < 0) return -1;

        // The reversed layout does not change adapter positions.
        return anchorIdx;
    }
}
