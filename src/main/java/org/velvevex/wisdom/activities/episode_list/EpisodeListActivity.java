/*
 * Lists episode slugs in a RecyclerView, lets the user jump through them by keyword search, and
 * plays a chosen episode in a full-screen overlay on the same screen. Tapping an item is throttled
 * and mapped to its actual slug. It is then paired with a screenshot and a fresh session id and
 * handed to EnvelopeController. launchEpisode is the SupportsEpisodeLaunching entry point that
 * resolves parameters and starts the EpisodePlayerView. The header is hidden while an episode is
 * shown and restored when the player reports a load failure, a finish or an abort. onCreate must
 * build the list, header and player first, since onStart, onPause, onStop and onDestroy use
 * listWrapper and episodeView directly.
 */
package org.velvevex.wisdom.activities.episode_list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.container.EpisodeLaunchingUtils;
import org.velvevex.wisdom.container.EpisodePlayerView;
import org.velvevex.wisdom.container.SupportsEpisodeLaunching;
import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.ui.episode_list.EpisodeListHolder;
import org.velvevex.wisdom.ui.episode_list.EpisodeListListener;
import org.velvevex.wisdom.ui.episode_list.EpisodeListViewAdapter;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.TextMatching;
import org.velvevex.wisdom.utils.TimingUtils;
import org.velvevex.wisdom.utils.UiUtils;
import org.json.JSONObject;

public class EpisodeListActivity
        extends WisdomActivity
        implements SupportsEpisodeLaunching {
    /**
     * Owns the list's auto refresh, which runs only between onStart and onStop.
     */
    private EpisodeListWrapper<EpisodeListHolder> listWrapper;
    private EpisodeListViewAdapter adapter;
    /**
     * Created in setupEpisodeRunner and placed inside episodeOverlayContainer; both are shown and
     * hidden together.
     */
    private EpisodePlayerView episodeView;
    private FrameLayout episodeOverlayContainer;

    private LinearLayout headerContainer;
    /**
     * Kept so the search can read the first visible position and scroll straight to a match.
     */
    private LinearLayoutManager layoutManager;

    // Optional parameters for launching episodes
    private Map<String, Object> episodeExtraParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the setup calls, because each of them looks up views by
        // id.
        setContentView(R.layout.activity_episode_list);
        setupEpisodeList();
        setupHeader();
        setupEpisodeRunner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        listWrapper.startAutoRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        listWrapper.stopAutoRefresh();
        // Leaving the foreground stops the list refresh and the running episode and drops the
        // adapter's cached images. The next onStart restarts only the refresh, not the player.
        episodeView.stop();
        if (adapter != null) {
            adapter.clearImageCache();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only pauses the player; the list refresh keeps running until onStop.
        episodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player once, at the end of the activity's life.
        episodeView.destroy();
    }

    public List<String> getSlugs() {
        // Delegates to the adapter, so it is usable only after onCreate has created it.
        return adapter.getSlugs();
    }

    public List<String> getSelectedSlugs() {
        return adapter.getSelectedSlugs();
    }

    /**
     * The map is created lazily on the first put, and a repeated key overwrites its earlier value.
     * The entries are attached to every later trigger request.
     */
    protected void setEpisodeParameter(String key, Object val) {
        if (episodeExtraParameters == null) {
            episodeExtraParameters = new HashMap<>();
        }
        episodeExtraParameters.put(key, val);
    }

    protected void removeEpisodeParameter(String key) {
        // Removing a key before anything was put is a no-op, because the map is still null.
        if (episodeExtraParameters != null) {
            episodeExtraParameters.remove(key);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Episode List
    ///////////////////////////////////////////////////////////////////////////

    private void setupEpisodeList() {
        RecyclerView recyclerView = findViewById(R.id.episodeRecyclerView);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        adapter = new EpisodeListViewAdapter(this);
        listWrapper = new EpisodeListWrapper<>(recyclerView, adapter, null);

        setupListListener();
    }

    private void setupListListener() {
        listWrapper.setListListener(new EpisodeListListener() {
            @Override
            public void onEpisodeTriggered(String caller, String slug, int buttonNum) {
                // Only the caller and the slug are forwarded; the button number is ignored.
                handleEpisodeTriggerRequest(caller, slug);
            }

            @Override
            public void onSkipPlayEpisode(String caller, String slug, int numStars, boolean forReplay) {
                // Do nothing
            }
        });
    }

    public void refreshData() {
        // Refreshes the adapter's data on demand, independently of the wrapper's auto refresh.
        adapter.refreshDataSource();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Header
    ///////////////////////////////////////////////////////////////////////////

    private void setupHeader() {
        headerContainer = findViewById(R.id.episode_list_header_container);

        setupSearchBox();
        setupButtonHandlers();

        addBackButtonIfNeeded(headerContainer);
    }

    protected void setupButtonHandlers() {
        ImageView searchIcon = findViewById(R.id.button_search);
        searchIcon.setOnClickListener(v -> {
            handleFindEpisodeRequest();
        });
    }

    protected void setupSearchBox() {
        EditText searchBox = findViewById(R.id.searchEditText);
        if (searchBox == null) return;

        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter arrives with a non-null KeyEvent. The search runs only on
            // ACTION_DOWN, but both down and up are consumed, so one key press searches once.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleFindEpisodeRequest();
                }
                return true;
            }
            // Otherwise the soft keyboard's Search or Done action runs the search. Any other
            // action returns false, so default handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                handleFindEpisodeRequest();
                return true;
            }
            return false;
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // EpisodeRunner
    ///////////////////////////////////////////////////////////////////////////

    private void setupEpisodeRunner() {
        episodeOverlayContainer = findViewById(R.id.episode_overlay_container);
        // The player fills its container, and the container starts GONE so the list stays visible
        // until an episode is shown.
        episodeView = new EpisodePlayerView(this, "ListEpisodeRunner");
        episodeView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        episodeOverlayContainer.addView(episodeView);
        episodeOverlayContainer.setVisibility(View.GONE);
        setupEpisodeRunnerListener();
    }

    private void setupEpisodeRunnerListener() {
        episodeView.setListener(new EpisodeRunnerEmptyListener() {
            @Override
            public void onEpisodeReady(String caller, EpisodeExecutionData data) {
                // Shows the overlay when the player reports ready; launchEpisode also shows it
                // after a successful launch.
                setEpisodeOverlayVisibility(true);
            }

            @Override
            public void onEpisodeLoadingFailed(
                    String caller,
                    EpisodeExecutionData data,
                    EpisodeRunningErrors type,
                    String error) {
                // Load failure, finish and abort all end the same way: the overlay is hidden and
                // the header restored.
                afterShowingEpisode();
            }

            @Override
            public void onEpisodeFinished(String caller, EpisodeExecutionData data, JSONObject result) {
                afterShowingEpisode();
            }

            @Override
            public void onEpisodeAborted(String caller, EpisodeExecutionData data, JSONObject result) {
                afterShowingEpisode();
            }

            @Override
            public void onRecordingAvailable(String caller, EpisodeExecutionData data, JSONObject result) {
                // Keeps the superclass handling, then passes only the execution data to
                // EnvelopeController; the result JSON is not forwarded.
                super.onRecordingAvailable(caller, data, result);
                handlerRecordingAvailable(data, result);
            }
        });
    }

    private void beforeShowingEpisode() {
        // Only the header is hidden here; the overlay is shown separately once the launch succeeds
        // or the episode is ready.
        UiUtils.setVisibility(headerContainer, false);
    }

    private void afterShowingEpisode() {
        setEpisodeOverlayVisibility(false);
        UiUtils.setVisibility(headerContainer, true);
    }

    private void handlerRecordingAvailable(EpisodeExecutionData data, JSONObject result) {
        EnvelopeController.getInstance().handleEpisodeRecording(this, data);
    }

    @Override
    public void launchEpisode(EpisodeTriggeringInfo info) {
        // The header is hidden before parameters are resolved. On a null result the header is
        // restored and the method returns without showing the overlay.
        beforeShowingEpisode();
        Map<String, Object> params = EpisodeLaunchingUtils.resolveLaunchingParameters(info);
        if (params == null) {
            Debug.error("EPISODE", "Failed to resolve launching parameters for episode");
            afterShowingEpisode();
            return;
        }

        beforeShowingEpisode();

        // The overlay is shown here only on a true result. Otherwise visibility is left to the
        // player's listener callbacks.
        boolean result = episodeView.launchEpisode(
                info.episodeSessionId, info.slug, params, info.payloadBySection);

        if (result) {
            setEpisodeOverlayVisibility(true);
        }
    }

    private void setEpisodeOverlayVisibility(boolean visible) {
        // The player view and its container are toggled together, so neither stays visible alone.
        UiUtils.setVisibility(episodeView, visible);
        UiUtils.setVisibility(episodeOverlayContainer, visible);
    }

    private void handleEpisodeTriggerRequest(String caller, String slug) {
        // A request within 2000 ms of the previous one under the key "TriggerEpisode" is dropped,
        // so a double tap starts one launch.
        if (TimingUtils.isTooFrequent("TriggerEpisode", 2000L)) return;

        var registry = EpisodeRegistry.getInstance();
        SlugMetaData meta = registry.getSlugMetaData(slug);
        // An unknown slug is logged and the method returns before any screenshot or launch.
        if (meta == null) {
            Debug.error("EPISODE", "Requested to trigger episode " + slug + " but no meta-data was found.");
            return;
        }

        // The launch uses the metadata's actualSlug, which can differ from the slug shown in the
        // list.
        String actualSlug = meta.actualSlug;
        Debug.info("EPISODE", "Trigger episode request " + actualSlug);

        ViewGroup root = findViewById(android.R.id.content);
        // The back, logout and settings buttons are hidden only for the capture, so they are
        // absent from the screenshot, then shown again straight after.
        ButtonUtils.hideButtons(root, R.id.button_back, R.id.button_logout, R.id.button_settings);
        Bitmap screenshot = captureScreenshot();
        ButtonUtils.showButtons(root, R.id.button_back, R.id.button_logout, R.id.button_settings);
        storeTransitionScreenshot(screenshot);

        EpisodeTriggeringInfo info = resolveEpisodeTriggeringInfo(caller, actualSlug);
        // Assigns the same map instance, not a copy, so later setEpisodeParameter calls change it
        // too. The value is null if no parameter was ever set.
        info.additionalParameters = episodeExtraParameters;
        EnvelopeController.getInstance().triggerEpisodeLaunch(this, info);
    }

    private EpisodeTriggeringInfo resolveEpisodeTriggeringInfo(String caller, String slug) {
        // Every trigger gets a new random session id; the caller argument is not used.
        String episodeSessionId = RandomUtils.generateRandomId(8);
        EpisodeTriggeringInfo info = new EpisodeTriggeringInfo(
                episodeSessionId, slug);
        return info;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Episode Search
    ///////////////////////////////////////////////////////////////////////////

    private void handleFindEpisodeRequest() {
        EditText searchBox = findViewById(R.id.searchEditText);
        if (searchBox == null) return;
        // Null text is treated as an empty query.
        String query = searchBox.getText() == null ? "" : searchBox.getText().toString();
        doFindEpisode(query);
    }

    private void doFindEpisode(String query) {
        List<String> slugs = adapter.getSlugs();
        // Matching is done in lower case on words split at single spaces, so "Red  Fox" yields
        // "red", "" and "fox", and an empty query yields one empty keyword.
        query = query.toLowerCase();
        String[] keywords = query.split(" ");

        // The search starts two rows below the first visible item; with item 10 at the top it
        // begins at 12. On an empty list the position is -1 (NO_POSITION), giving 1.
        int startIndex = layoutManager.findFirstVisibleItemPosition() + 2;
        int targetIndex = TextMatching.findIndexByKeywords(slugs, keywords, startIndex, true);

        // A negative index means no slug matched, which is reported with a toast.
        if (targetIndex < 0) {
            DialogUtils.shortToast(this, "No episode found");
        } else {
            // Converts 8 dp to pixels: at density 2.625 this gives 21 px, so the match lands that
            // far below the top edge.
            int topPadding = (int) (8 * getResources().getDisplayMetrics().density);
            // Any ongoing scroll is stopped before jumping to the match.
            listWrapper.stopScroll();
            layoutManager.scrollToPositionWithOffset(targetIndex, topPadding);
        }
    }
}
