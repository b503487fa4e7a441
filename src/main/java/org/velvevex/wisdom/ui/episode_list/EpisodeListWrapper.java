/*
 * Wraps a RecyclerView and an episode adapter, and gives callers helpers for scrolling,
 * reordering, filtering and refreshing. The constructor resolves the config and attaches the
 * adapter. It turns off change animations and, when config.autoRefresh is set, builds a
 * self-reposting refresh runnable on the main looper. Auto refresh does not run until
 * startAutoRefresh posts it, and stopAutoRefresh removes the pending post. The reordering and
 * excluded-slug calls cast the adapter to EpisodeListViewAdapter, so they assume that subclass was
 * passed in.
 */
package org.velvevex.wisdom.ui.episode_list;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import org.velvevex.wisdom.ui.episode_list_base.EpisodeListConfig;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListHolderBase;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListViewAdapterBase;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;
import org.velvevex.wisdom.utils.IntRange;

public class EpisodeListWrapper<Holder extends EpisodeListHolderBase> {
    /**
     * Replaces a refreshInterval of 0 in the resolved config.
     */
    private static final int     LIST_REFRESH_INTERVAL = 1000; // ms
    private final RecyclerView   listView;
    private final EpisodeListViewAdapterBase<Holder>
                                 adapter;
    private final EpisodeListConfig
                                 config;

    // used for progammatically scrolling to the next item.
    private boolean              isProgrammaticScrolling = false;
    /**
     * Periodically refreshes the display of every item in the list.
     */
    private Handler              refreshHandler;
    /**
     * Both stay null unless config.autoRefresh was true at construction, which is why
     * startAutoRefresh and stopAutoRefresh test refreshHandler first.
     */
    private Runnable             refreshRunnable;


    public EpisodeListWrapper(
            RecyclerView listView,
            EpisodeListViewAdapterBase<Holder> adapter,
            EpisodeListConfig config
    ) {
        this.listView = listView;
        // The config is resolved before anything reads it, so config.autoRefresh and
        // refreshInterval below always come from the resolved object.
        this.config   = resolveConfiguration(config);
        this.adapter  = adapter;
        customizeAdapter();

        listView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        // The instanceof check also covers a null animator. Without this, rebinding a row in
        // place, as the periodic refresh does, would play a change animation.
        if (itemAnimator instanceof SimpleItemAnimator) {
            // There are two cases that we don't want to animate:
            // 1. Swapping two items on order change
            // 2. Updating the visual of an item without changing the position.
            // This method call stops those animations.
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        if (this.config.autoRefresh) {
            setupAutoRefresh();
        }
    }

    /**
     * The listener lives on the adapter. Rows bound before this call get no click handler until
     * they are bound again.
     */
    public void setListListener(EpisodeTriggeringListener listener) {
        adapter.setListener(listener);
    }

    // Customize other settings.
    private void customizeAdapter() {
    }

    /**
     * A null input yields a fresh config with autoRefresh and the three UI flags true, and the
     * other flags false. A non-null input is changed in place. For example, refreshInterval 0
     * becomes 1000 and 250 stays 250.
     */
    private EpisodeListConfig resolveConfiguration(EpisodeListConfig in) {
        EpisodeListConfig config = in;
        if (config == null) {
            config = new EpisodeListConfig();
            config.autoRefresh  = true;
            config.enableDownloadUi
                                =
            config.enableOrderingUi
                                =
            config.enableUpdateReadinessStatusUi
                                = true;
        }

        config.refreshInterval =
            config.refreshInterval == 0? LIST_REFRESH_INTERVAL : config.refreshInterval;

        return config;
    }


    /**
     * Returns null when the layout manager is not a LinearLayoutManager or when either end is
     * NO_POSITION, as with an empty list. Otherwise the range is built from the first and last
     * visible positions.
     */
    public IntRange getCurrentViewportRange() {
        RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager))
            return null;

        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
        int firstVisible = llm.findFirstVisibleItemPosition();
        int lastVisible  = llm.findLastVisibleItemPosition();

        IntRange range = null;
        if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION) {
            range = new IntRange(firstVisible, lastVisible);
        }
        return range;
    }


    public void stopScroll() {
        listView.stopScroll();
    }

    /**
     * With zero items, last is -1, so nothing is scrolled.
     */
    public void scrollToBottom() {
        RecyclerView.Adapter<?> ad = listView.getAdapter();
        if (ad != null) {
            int last = ad.getItemCount() - 1;
            if (last >= 0)
                listView.scrollToPosition(last);
        }
    }

    public void scrollToTop() {
        RecyclerView.Adapter<?> ad = listView.getAdapter();
        if (ad != null) {
            if (ad.getItemCount() > 0)
                listView.scrollToPosition(0);
        }
    }

    public void scrollToPosition(int index) {
        RecyclerView.Adapter<?> ad = listView.getAdapter();
        // Only an index at or past the item count is rejected here.
        if (ad != null && index < ad.getItemCount()) {
            listView.scrollToPosition(index);
        }
    }

    public void smoothScrollToTop() {
        listView.smoothScrollToPosition(0);
    }

    public void smoothScrollTo(int index) {
        listView.smoothScrollToPosition(index);
    }

    /**
     * Calls are ignored while an earlier programmatic scroll is still running. The flag is cleared
     * in onStop. The pixel distance is estimated from the current viewport. For example, first 10,
     * last 15 and height 1000 give 200 px per item, so target 40 gives 30 items, or 6000 px.
     */
    public void slowSmoothScrollTo(final int targetPosition) {
        if (isProgrammaticScrolling) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int totalDistance = Math.abs(targetPosition - firstVisible);
        // When first equals last, the count is 0, so the whole list height is used per item to
        // avoid dividing by zero.
        int visibleItemCount = lastVisible - firstVisible;
        float estimatedPixelsPerItem = visibleItemCount > 0 ?
            (float) listView.getHeight() / visibleItemCount : listView.getHeight();
        final float estimatedDistancePixels = totalDistance * estimatedPixelsPerItem;

        isProgrammaticScrolling = true;

        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(listView.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // LinearSmoothScroller reads this as milliseconds per pixel, so the base is 200 ms
                // per inch. At 420 dpi that is about 0.476 ms/px, and 6000 px would take about
                // 2857 ms. That exceeds 2000, so 2000/6000 ≈ 0.333 ms/px is returned instead,
                // capping the scroll near 2 s.
                float baseSpeed = 200f / displayMetrics.densityDpi;
                final float DESIRED_MAX_DURATION = 2000f; // Max 2 seconds
                if (estimatedDistancePixels * baseSpeed > DESIRED_MAX_DURATION) {
                    return DESIRED_MAX_DURATION / estimatedDistancePixels;
                }
                return baseSpeed;
            }

            @Override
            protected void onStop() {
                super.onStop();
                // Resetting here lets the next slowSmoothScrollTo call through, whether the scroll
                // finished or was interrupted.
                isProgrammaticScrolling = false;
            }
        };
        smoothScroller.setTargetPosition(targetPosition);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    public void setGrade(int grade) {
        // Ensure grade is reflected.
        adapter.setGrade(grade);
    }

    public void setHideExcludedSlugs(boolean hide) {
        ((EpisodeListViewAdapter) adapter).setHideExcludedSlugs(hide);
    }

    public void notifyItemChanged(int index) {
        adapter.notifyItemChanged(index);
    }

    /**
     * Passes anchor and g_index unchanged to insertIndexInstead on the concrete adapter.
     */
    public void swapIndexes(int anchor, int g_index) {
        ((EpisodeListViewAdapter) adapter).insertIndexInstead(anchor, g_index);
    }

    public void moveIndexesAfterTarget(int[] indexes, int targetIndex) {
        ((EpisodeListViewAdapter) adapter).insertIndexesAfterIndex(indexes, targetIndex);
    }

    public void refreshAll() {
        adapter.refreshAll();
    }

    public int getIndexBySlug(String slug) {
        return adapter.getIndexBySlug(slug);
    }

    public void scrollToOffset(int position, int offset) {
        listView.stopScroll();
    }


    /**
     * post runs the first refresh right away, and the runnable then keeps reposting itself.
     */
    public void startAutoRefresh() {
        if (refreshHandler == null) return;
        refreshHandler.post(refreshRunnable);
    }

    public void stopAutoRefresh() {
        if (refreshHandler == null) return;
        refreshHandler.removeCallbacks(refreshRunnable);
    }


    private void setupAutoRefresh() {
        // The main looper keeps notifyDataSetChanged on the UI thread, as RecyclerView requires.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Update the list view
                adapter.notifyDataSetChanged();
                // Reposting after each notify keeps the chain alive until stopAutoRefresh removes
                // the pending post.
                refreshHandler.postDelayed(this, config.refreshInterval);
            }
        };
    }
}
