/*
 * Runs the main tile map screen: a reversed vertical list of anchors, a HUD overlay of corner
 * buttons with an optional avatar hub, and a full-screen runner container that plays episodes over
 * the map. List taps reach the base-class trigger handlers through an EpisodeTriggeringListener,
 * and launchEpisode hides the HUD, shows the overlay and passes resolved parameters to the runner.
 * The runner's listener sends start, finish, abort, recording and general messages back here or on
 * to EnvelopeController. Lifecycle calls are forwarded to the runner, and the list, runner and HUD
 * setup all look up views, so they run after setContentView.
 */
package org.velvevex.wisdom.activities.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListBaseActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.container.EpisodeLaunchingUtils;
import org.velvevex.wisdom.container.EpisodeRunnerContainer;
import org.velvevex.wisdom.container.SupportsEpisodeLaunching;
import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.avatar.AvatarPayloadSection;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.outfits.OutfitInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.adaptive.agent.AdaptiveAgent;
import org.velvevex.wisdom.facilities.adaptive.monitoring.AdaptiveMonitoringDisplayDefault;
import org.velvevex.wisdom.facilities.cheats.CheatManager;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.maintenance.MaintenanceEngine;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListConfig;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;
import org.velvevex.wisdom.ui.episode_list_map.TileMapAdapter;
import org.velvevex.wisdom.ui.episode_list_map.TileMapHolder;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.TimingUtils;
import org.velvevex.wisdom.utils.UiUtils;
import org.json.JSONObject;

public class GameActivity extends EpisodeListBaseActivity<TileMapHolder> implements MapActivity, SupportsEpisodeLaunching {
    /**
     * Built before super.onCreate and pinned to map "Main"; also supplies the map id used for
     * resume lookup and triggering info.
     */
    private TileMapAdapter adapter;
    /**
     * Kept so restorePosition can jump to an adapter position with a pixel offset.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Episode view that lives inside episodeOverlayContainer; it receives pause, stop and destroy
     * from the lifecycle methods below.
     */
    private EpisodeRunnerContainer episodeContainer;
    /**
     * Parent frame of the runner; it starts GONE and is shown only while an episode is on screen.
     */
    private FrameLayout episodeOverlayContainer;
    /**
     * Holds the corner buttons and the avatar hub; hidden while an episode is shown and restored
     * when it exits.
     */
    private FrameLayout hudContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter and its map id already exist when the base class onCreate runs.
        adapter = new TileMapAdapter(this);
        adapter.setMapId("Main");

        super.onCreate(savedInstanceState);

        // The content view must be set before the setup calls below, since each of them finds its
        // views in this layout.
        setContentView(R.layout.activity_game);
        addTransitionOverlayOnTop();

        setupEpisodeList();
        setupEpisodeRunner();
        setupHUD();

        // restorePosition returns false when there is no usable last-triggered anchor, and only
        // then does the list fall back to scrolling to the bottom.
        if (!restorePosition()) {
            listWrapper.scrollToBottom();
        }
    }

    /**
     * Pops a view to 1.3 times its size over 150 ms with deceleration, then settles back to 1.0
     * over 300 ms with an overshoot of tension 2.0, about 450 ms in total; used when a reward
     * lands on the avatar hub.
     */
    public void animateBounceItem(View item) {
        item.animate()
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> item.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(300)
                        .setInterpolator(new OvershootInterpolator(2.0f))
                        .start())
                .start();
    }

    /**
     * Returns the on-screen centre of the avatar hub, for example a 120 by 120 hub at (20, 400)
     * gives (80, 460); when the hub was never added the array stays {0, 0}.
     */
    public int[] getAvatarHubPosition() {
        int[] position = new int[2];
        View avatarHubButton = hudContainer.findViewById(R.id.avatar_hub);
        if (avatarHubButton != null) {
            avatarHubButton.getLocationOnScreen(position);

            // Integer division, so an odd width of 121 adds 60.
            position[0] = position[0] + avatarHubButton.getWidth() / 2;
            position[1] = position[1] + avatarHubButton.getHeight() / 2;
        }
        return position;
    }

    @Override
    public String getMapId() { return "Main"; }

    @Override
    protected void onPause() {
        super.onPause();

        episodeContainer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The transition overlay added in onCreate is cleared here, and every row is refreshed
        // before the saved position is re-applied, so coming back from another screen lands on the
        // last triggered anchor again.
        clearTransitionOverlay();

        listWrapper.refreshAll();
        restorePosition();
    }

    @Override
    protected void onStop() {
        super.onStop();

        episodeContainer.stop();

        // Drops the adapter's image cache while the screen is hidden.
        adapter.clearImageCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        episodeContainer.destroy();
    }

    /**
     * When EnvelopeController has queued updates, they are processed 100 ms later on the main
     * looper and this resume skips the suggested-anchor and agent step; otherwise the next
     * suggested anchor is highlighted and the agent gets a chance to play.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        EnvelopeController envelopeController = EnvelopeController.getInstance();
        if (envelopeController.hasPendingUpdates()) {
            // Captured because inside the anonymous Runnable the keyword this refers to the
            // Runnable, not the activity.
            GameActivity myActivity = this;
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    envelopeController.processUpdates(myActivity);
                }
            };

            handler.postDelayed(runnable, 100);
        } else {
            updateSuggestedAnchor(true);

            considerAgent();
        }
    }

    @Override
    protected void setupEpisodeList() {
        RecyclerView recyclerView = findViewById(R.id.tile_map_recycler_view);

        // reverseLayout is true, so adapter position 0 is drawn at the bottom and higher positions
        // stack upward; stackFromEnd keeps the content anchored at that end.
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);

        Log.i("MAP", "In setup count is " + adapter.getItemCount());

        EpisodeListConfig config = new EpisodeListConfig();
        listWrapper = new EpisodeListWrapper<>(recyclerView, adapter, config);

        // Both list callbacks go straight to the base-class handlers; the trigger count is not
        // used here.
        EpisodeTriggeringListener listener = new EpisodeTriggeringListener() {
            @Override
            public void onEpisodeTriggered(String anchorId, String slug, int totalNumberOfTriggers) {
                handleEpisodeTriggerRequest(anchorId, slug);
            }

            @Override
            public void onSkipPlayEpisode(String anchorId, String slug, int stars, boolean needScreenFadeOut) {
                handleSkipPlayEpisode(anchorId, slug, stars, needScreenFadeOut);
            }
        };
        listWrapper.setListListener(listener);
    }

    @Override
    public void presentNewAssignment(String anchorId) {
        // The count is read before the refresh, so the scroll target is the last row that existed
        // before the new assignment, which in this reversed list is at the top; with an empty
        // adapter the target is -1.
        int prevCount = adapter.getItemCount();

        // false skips a refresh here because refreshAll follows right away.
        updateSuggestedAnchor(false);

        adapter.refreshAll();

        listWrapper.slowSmoothScrollTo(prevCount - 1);
    }

    /**
     * Scrolls to the highest adapter position, which in the reversed layout is the top of the
     * screen; with 30 rows that is position 29.
     */
    private void handleNavigateToTopRequest() {
        int prevCount = adapter.getItemCount();
        listWrapper.slowSmoothScrollTo(prevCount - 1);
    }

    @Override
    public void updateSuggestedAnchor(boolean doRefresh) {
        MapDao mapDao = MapDao.getInstance();

        String mapId = getMapId();
        // When MapDao suggests no anchor the highlight index becomes -1; doRefresh is passed
        // through to the adapter.
        String suggested = mapDao.getNextSuggestedAnchor(mapId);
        int highlightedIndex = (suggested == null) ? -1 : mapDao.getAnchorIndex(mapId, suggested);

        adapter.setHighlightedIndex(highlightedIndex, doRefresh);

        Log.i("MAP", "** updateSuggestedAnchor range: " + listWrapper.getCurrentViewportRange());
    }

    @Override
    public void presentEpisodeStars(String anchorId) {
        // Only the row of that anchor is redrawn, then the agent may act on the new star count.
        int index = adapter.findIndexByAnchorId(anchorId);
        adapter.notifyItemChanged(index);

        considerAgent();
    }

    /**
     * Jumps to the last triggered anchor if it can be found and returns true; otherwise it only
     * refreshes the rows and returns false, leaving the scroll choice to the caller.
     */
    private boolean restorePosition() {
        int resumeIndex = resolveResumeIndex();

        if (resumeIndex >= 0) {
            // 8 dp in pixels, truncated: density 2.0 gives 16 and density 2.625 gives 21.
            int pixelOffset = (int) (8 * getResources().getDisplayMetrics().density);
            // Stopping a running smooth scroll first keeps it from carrying the list away from the
            // jump made below.
            listWrapper.stopScroll();
            adapter.setHighlightedIndex(resumeIndex, true);
            layoutManager.scrollToPositionWithOffset(resumeIndex, pixelOffset);
            adapter.refreshAll();

            return true;
        } else {
            adapter.refreshAll();

            return false;
        }
    }

    /**
     * Yields -1 when the map has no last triggered anchor or the adapter no longer holds it, and
     * the adapter position otherwise.
     */
    private int resolveResumeIndex() {
        String mapId = adapter.getMapId();
        MapDao mapDao = MapDao.getInstance();

        String lastAnchor = mapDao.getLastTriggeredAnchor(mapId);
        if (lastAnchor == null) {
            return -1;
        }

        int lastAnchorIndex = adapter.findIndexByAnchorId(lastAnchor);
        if (lastAnchorIndex < 0) {
            return -1;
        }

        // The adapter index is used as is, since the reversed layout does not change adapter
        // positions.
        return lastAnchorIndex;
    }

    /**
     * Corner buttons are placed as logout top-start, to-top top-end, teacher bottom-start and
     * settings bottom-end, each at size 72, keyed by its view id; the avatar hub goes at start,
     * centred vertically.
     */
    private void setupHUD() {
        hudContainer = findViewById(R.id.hud_container);
        addLogoutButton();
        addNavigateToTopButton();
        addTeacherOptionsButton();

        addSettingsButton();

        addAvatarHub();
    }

    private void addLogoutButton() {
        ButtonUtils.addImageButtonIfNeeded(
                hudContainer,
                R.id.button_logout,
                R.drawable.button_logout,
                72,
                Gravity.START | Gravity.TOP,
                "Logout",
                (v) -> { handleLogoutRequest(); }
        );
    }

    private void addNavigateToTopButton() {
        ButtonUtils.addImageButtonIfNeeded(
                hudContainer,
                R.id.button_to_top,
                R.drawable.button_navigate_to_top,
                72,
                Gravity.END | Gravity.TOP,
                "Navigate to top",
                (v) -> { handleNavigateToTopRequest(); }
        );
    }

    private void addTeacherOptionsButton() {
        ButtonUtils.addImageButtonIfNeeded(
                hudContainer,
                R.id.button_teacher_options,
                R.drawable.button_teacher_options,
                72,
                Gravity.START | Gravity.BOTTOM,
                "Teacher",
                (v) -> { handleTriggerTeacherOptions(); }
        );
    }

    private void addSettingsButton() {
        ButtonUtils.addImageButtonIfNeeded(
                hudContainer,
                R.id.button_settings,
                R.drawable.icon_settings_screen,
                72,
                Gravity.END | Gravity.BOTTOM,
                "Settings",
                (v) -> { handleSettings(); }
        );
    }

    private void addAvatarHub() {
        // The hub exists only while the enableFeatureDressUp cheat mode is on, so every lookup of
        // R.id.avatar_hub elsewhere can come back empty.
        if (!Cheats.isMode("enableFeatureDressUp")) {
            return;
        }

        // don't add it twice
        View existingHub = hudContainer.findViewById(R.id.avatar_hub);
        if (existingHub != null) {
            return;
        }

        // Built with size 120, and the frame params below copy the width and height the hub set on
        // itself.
        AvatarHubView avatarHub = new AvatarHubView(this, 120);
        avatarHub.refresh();
        avatarHub.setTriggerCallback(() -> { handleOpenDressUp(); });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                avatarHub.getLayoutParams().width,
                avatarHub.getLayoutParams().height
        );
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        hudContainer.addView(avatarHub, params);
    }

    private void handleTriggerTeacherOptions() {
        TutorModeHelper.promptTutorCode(this);
    }

    /**
     * Opens the dress-up episode without an anchor, as an envelope episode, and passes the current
     * avatar state under the "Avatar" payload section.
     */
    private void handleOpenDressUp() {
        EpisodeTriggeringInfo info = resolveEpisodeTriggeringInfo(null, "WisdomDressUpMain");
        info.isEnvelopeEpisode = true;

        AvatarDao avatarDao = AvatarDao.getInstance();
        // Opening dress-up zeroes the unseen-outfit count, and the hub is refreshed so its display
        // matches.
        avatarDao.resetUnseenOutfitsCount();
        AvatarHubView avatarHub = (AvatarHubView) hudContainer.findViewById(R.id.avatar_hub);
        if (avatarHub != null) {
            avatarHub.refresh();
        }

        // Taken before launch; when the dress-up episode finishes, handleEpisodeFinished asks
        // AvatarDao for the selection delta and reports any changed sections.
        avatarDao.takeSelectionSnapshot();
        AvatarPayloadSection avatarData = avatarDao.createAvatarStateSnapshot();
        Map<String, Object> payload = new HashMap<>();
        payload.put("Avatar", avatarData);
        info.payloadBySection = payload;

        UserManager userManager = UserManager.getInstance();
        UserRole role = userManager.getCurrentRole();
        if (role == UserRole.COORDINATOR) {
            info.addParameter("noLocks", true); // coordinators get everything unlocked
        }

        launchEpisode(info);
    }

    private void handleLogoutRequest() {
        // A tap that TimingUtils reports as within 2000 ms of the last one under the
        // "LogoutRequest" key is dropped, so fast repeat taps do not stack dialogs.
        long threshold = 2000;
        boolean isTooFrequent = TimingUtils.isTooFrequent("LogoutRequest", threshold);
        if (isTooFrequent) {
            return;
        }

        // Logout happens only after the user confirms the dialog.
        DialogUtils.showAlertDialog(this, "Are you sure you want to logout?", true, () -> doLogout());
    }

    /**
     * Stops maintenance and tracks the logout first, takes a data snapshot only for an online
     * session, then replaces the whole task with the login page.
     */
    private void doLogout() {
        EventTrackingManager eventTracker = EventTrackingManager.getInstance();
        MaintenanceEngine maintenanceEngine = MaintenanceEngine.getInstance();
        DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        
        maintenanceEngine.stop();
        eventTracker.trackLogout();

        // Online means logged in and not through an offline login; an offline session skips the
        // snapshot.
        boolean isOnline = userManager.isLoggedIn() && !userManager.isOfflineLogin();
        if (isOnline) {
            dataUpdatesManager.triggerSnapshot();
        }

        Intent intent = new Intent(this, LoginPageActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login page cannot
        // return to the map.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishActivity("logout request");
    }

    private void handleSettings() {
        Intent intent = new Intent(this, SettingsScreenActivity.class);
        startActivity(intent);
    }

    private void setupEpisodeRunner() {
        episodeOverlayContainer = findViewById(R.id.episode_overlay_container);
        episodeContainer = new EpisodeRunnerContainer(this);
        episodeContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The runner fills the overlay frame, and the frame stays GONE until launchEpisode shows
        // it.
        episodeOverlayContainer.addView(episodeContainer);
        episodeOverlayContainer.setVisibility(View.GONE);

        setupEpisodeRunnerListener();
    }

    private void setupEpisodeRunnerListener() {
        // Each override calls the empty base listener first, then routes the event: exit restores
        // the HUD, abort and recordings go to EnvelopeController, and start, finish and general
        // messages go to the handlers below.
        EpisodeRunnerEmptyListener listener = new EpisodeRunnerEmptyListener("TileMapRunnerListener") {
            @Override
            public void onEpisodeStarted(String from, EpisodeExecutionData executionData, JSONObject script) {
                super.onEpisodeStarted(from, executionData, script);
                handleEpisodeStarted(executionData, script);
            }

            @Override
            public void onEpisodeExited(String from, EpisodeExecutionData executionData) {
                super.onEpisodeExited(from, executionData);
                afterExitingEpisode();
            }

            @Override
            public void onGeneralMessage(String from, EpisodeExecutionData executionData, JSONObject message) {
                super.onGeneralMessage(from, executionData, message);
                handleGeneralMessage(message);
            }

            @Override
            public void onEpisodeFinished(String from, EpisodeExecutionData executionData, JSONObject message) {
                super.onEpisodeFinished(from, executionData, message);
                handleEpisodeFinished(executionData, message);
            }

            @Override
            public void onEpisodeAborted(String from, EpisodeExecutionData executionData, JSONObject data) {
                super.onEpisodeAborted(from, executionData, data);
                EnvelopeController.getInstance().handleEpisodeAborted(GameActivity.this, executionData);
            }

            @Override
            public void onRecordingAvailable(String from, EpisodeExecutionData executionData, JSONObject recordingData) {
                super.onRecordingAvailable(from, executionData, recordingData);
                handlerRecordingAvailable(executionData, recordingData);
            }
        };

        episodeContainer.setListener(listener);
    }

    private void handlerRecordingAvailable(EpisodeExecutionData executionData, JSONObject recordingData) {
        EnvelopeController envelopeController = EnvelopeController.getInstance();
        // Only the execution data is passed on to EnvelopeController.
        envelopeController.handleEpisodeRecording(this, executionData);
    }

    private void handleEpisodeStarted(EpisodeExecutionData executionData, JSONObject message) {
        String slug = executionData.getSlug();

        // Only the dress-up episode is tracked as an envelope screen entry; other slugs need
        // nothing on start.
        if ("WisdomDressUpMain".equals(slug)) {
            EventTrackingManager eventTracker = EventTrackingManager.getInstance();
            eventTracker.trackEnvelopeScreenEnter("DressUp");
        }
    }

    private void handleEpisodeFinished(EpisodeExecutionData executionData, JSONObject message) {
        String slug = executionData.getSlug();

        // Dress-up is finished here: the hub is refreshed, only a non-null, non-empty selection
        // delta is sent to DataUpdatesManager, and the screen exit is tracked; every other slug
        // goes to EnvelopeController.
        if ("WisdomDressUpMain".equals(slug)) {
            AvatarHubView avatarHub = hudContainer.findViewById(R.id.avatar_hub);
            avatarHub.refresh();

            AvatarDao avatarDao = AvatarDao.getInstance();
            Map<String, String> changedSections = avatarDao.resolveSelectionDelta();
            if (changedSections != null && !changedSections.isEmpty()) {
                DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();
                dataUpdatesManager.updateAvatarChanged(changedSections);
            }

            EventTrackingManager eventTracker = EventTrackingManager.getInstance();
            eventTracker.trackEnvelopeScreenExit("DressUp");
        } else {
            EnvelopeController envelopeController = EnvelopeController.getInstance();
            envelopeController.handleEpisodeFinished(this, executionData);
        }
    }

    private void handleGeneralMessage(JSONObject message) {
        // optString gives an empty string when "type" is missing, which falls to the default case
        // and is ignored; only "OutfitSelected" is handled.
        String type = message.optString("type");
        switch (type) {
            case "OutfitSelected":
                handleOutfitSelected(message);
                break;

            default:
        }
    }

    private void handleOutfitSelected(JSONObject message) {
        String category = message.optString("category");
        String attachment = message.optString("attachment");
        String outfit = message.optString("outfit");

        // For example category "Hat" with no attachment stores the outfit under "Hat"; missing
        // fields come back as empty strings from optString.
        if (TextUtils.isBlank(attachment)) {
            // fall back to category if no attachment specified
            attachment = category;
        }

        AvatarDao avatarDao = AvatarDao.getInstance();
        avatarDao.setSelectedOutfit(attachment, outfit);

        EventTrackingManager eventTracker = EventTrackingManager.getInstance();
        // Tracking gets the resolved attachment, so it matches the key stored in AvatarDao.
        eventTracker.trackOutfitSelection(category, attachment, outfit);
    }

    /**
     * Paired with afterExitingEpisode: this hides the HUD and shows the overlay, the other does
     * the reverse.
     */
    private void beforeShowingEpisode() {
        UiUtils.setVisibility(hudContainer, false);
        setEpisodeOverlayVisibility(true);
    }

    private void afterExitingEpisode() {
        setEpisodeOverlayVisibility(false);
        UiUtils.setVisibility(hudContainer, true);
    }

    @Override
    public void launchEpisode(EpisodeTriggeringInfo triggeringInfo) {
        // The overlay is shown before parameters are resolved; if they cannot be resolved the
        // error is logged, the visibility change is undone and nothing is launched.
        beforeShowingEpisode();

        Map<String, Object> launchingParameters = EpisodeLaunchingUtils.resolveLaunchingParameters(triggeringInfo);
        if (launchingParameters == null) {
            Debug.error("EPISODE", "Failed to resolve launching parameters for episode");
            afterExitingEpisode();
            return;
        }

        // The runner gets the session id, slug, resolved parameters and the payload sections set
        // by the caller, such as the avatar section for dress-up.
        episodeContainer.launchEpisode(
                triggeringInfo.episodeSessionId,
                triggeringInfo.slug,
                launchingParameters,
                triggeringInfo.payloadBySection
        );

        beforeShowingEpisode();
    }

    private void setEpisodeOverlayVisibility(boolean visible) {
        // Both the runner and its parent frame are toggled, so neither is left hidden inside a
        // visible one.
        UiUtils.setVisibility(episodeContainer, visible);
        UiUtils.setVisibility(episodeOverlayContainer, visible);
    }

    @Override
    public EpisodeTriggeringInfo resolveEpisodeTriggeringInfo(String anchorId, String slug) {
        MapDao mapDao = MapDao.getInstance();
        String mapId = adapter.getMapId();
        String instanceId = mapDao.getInstanceId(mapId, anchorId);

        EpisodeTriggeringInfo triggeringInfo = new EpisodeTriggeringInfo(RandomUtils.generateRandomId(8), mapId, anchorId, instanceId, slug);

        return triggeringInfo;
    }

    /**
     * Dims the screen to 0.5 over 600 ms and shows a size-200 card with the outfit's image;
     * tapping the card starts the fly-to-hub sequence built in getCardClickListener.
     */
    public void presentReward(OutfitInfo outfit, Runnable callback) {
        FrameLayout main = findViewById(android.R.id.content);

        fadeToBlack(600, 0.5f, null);

        int cardSize = 200;
        RewardCardView card = RewardsUiHelper.showRewardCard(main, cardSize, outfit.resourcePath);

        card.setOnClickListener(getCardClickListener(card, callback));
    }

    @Override
    protected void handleActivityActionRequest(String actionData) {
        // The cheat button gives the adaptive agent plays, which the map then lets it play.
        if ("AdaptiveAgent".equals(actionData)) {
            AdaptiveAgent.getInstance().addPlays(5);
            considerAgent();
        }
    }

    private void considerAgent() {
        // The agent is considered only while the "cheats" mode is on and an agent instance exists.
        boolean isCheating = CheatManager.getInstance().isMode("cheats");
        if (isCheating) {
            AdaptiveAgent agent = AdaptiveAgent.getInstance();
            if (agent != null) {
                long delay = 1000;
                // After 1000 ms under the "AdaptiveAgent" key, the delayed runnable hands the
                // agent call to runInUiThread, so considerPlayEpisode runs on the UI thread with
                // this activity.
                Runnable command = () -> agent.considerPlayEpisode(this);
                Runnable runnable = () -> TimingUtils.runInUiThread(command);

                TimingUtils.runLater(delay, "AdaptiveAgent", runnable);
            }
        }
    }

    /**
     * The hub position is read at tap time; when the card finishes flying, the screen fades back
     * over 600 ms, the unseen-outfit count rises by 1, and the hub is refreshed and bounced. The
     * caller's callback runs 200 ms later on the UI thread, and only when the hub is present.
     */
    private View.OnClickListener getCardClickListener(RewardCardView card, Runnable callback) {
        return (v) -> {
            int[] hubPosition = getAvatarHubPosition();

            Runnable onAnimationComplete = () -> {
                fadeFromBlack(600, null);

                AvatarDao avatarDao = AvatarDao.getInstance();
                avatarDao.increaseUnseenOutfitsCount(1);

                AvatarHubView avatarHub = hudContainer.findViewById(R.id.avatar_hub);
                if (avatarHub != null) {
                    avatarHub.refresh();
                    animateBounceItem(avatarHub);

                    int delay = 200;
                    TimingUtils.runInUiThreadWithDelay(callback, delay);
                }
            };

            RewardsUiHelper.animateCardFlyToHud(card, hubPosition, onAnimationComplete);
        };
    }

    @Override
    protected void addCheatUi(ViewGroup parent) {
        super.addCheatUi(parent);

        // The labels are found by tag among the views in parent and wired to a monitoring display
        // registered on AdaptiveEngine, which then shows score and level there.
        TextView scoreLabel = (TextView) UiUtils.findViewByTag(parent, "ScoreLabel");
        TextView levelLabel = (TextView) UiUtils.findViewByTag(parent, "LevelLabel");

        AdaptiveMonitoringDisplayDefault monitoringDisplay = new AdaptiveMonitoringDisplayDefault();
        monitoringDisplay.setStudentScoreLabel(scoreLabel);
        monitoringDisplay.setLevelLabel(levelLabel);

        AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();
        adaptiveEngine.setMonitoringDisplay(monitoringDisplay);
    }

    /**
     * Launches any slug with no anchor, marked as an envelope episode, through the same
     * launchEpisode path as dress-up.
     */
    public void runTestEpisode(String slug) {
        EpisodeTriggeringInfo info = resolveEpisodeTriggeringInfo(null, slug);
        info.isEnvelopeEpisode = true;
        launchEpisode(info);
    }
}
