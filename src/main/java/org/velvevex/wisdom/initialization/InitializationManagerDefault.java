/*
 * Runs app startup and per-login setup for the game's shared singletons. applicationInitialization
 * clears temporary files and large caches, copies bundled content, loads the school, episode
 * index, episode metadata and adaptive policy descriptors, then discovers downloaded content and
 * starts memory monitoring. postLoginInitialization marks the user logged out and resets the
 * current user, every DAO and the update manager. It then finds or creates the local user and
 * picks one of two paths. A first-ever login assigns initial episodes and takes a snapshot; a
 * returning login recovers the local snapshot, applies remote updates and replays or drops local
 * uncommitted updates. Each path reports a LoginInitializationOutcome through the callback, and
 * only its success branches mark the user logged in.
 */
package org.velvevex.wisdom.initialization;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.control.GameLogicHelper;
import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.schools.SchoolInfo;
import org.velvevex.wisdom.data.schools.SchoolsDescriptor;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.FacilityRegistry;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngineNew;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicyConfig;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.facilities.monitoring.MemoryMonitoringManager;
import org.velvevex.wisdom.facilities.rewards.RewardsManager;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.EpisodesIndexDescriptor;
import org.velvevex.wisdom.metadata.episodes.EpisodesMetaDataDescriptor;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.CacheUtils;
import org.velvevex.wisdom.utils.CollectionUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DownloadUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.LogMessage;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class InitializationManagerDefault extends WisdomFacility implements InitializationManager {

  public InitializationManagerDefault(android.content.Context applicationContext) {
    super("InitializationManager", applicationContext);
  }

  @Override
  public FacilityConfig resolveConfiguration(JsonObject jsonObject) {
    InitializationManagerConfig config = new InitializationManagerConfig();
    // When the key is absent this defaults to 3. The first-ever login uses it both as the number
    // of slugs requested from the adaptive engine and as the minimum it accepts.
    config.initialAssignmentCount = JsonResolving.resolveInt(jsonObject, "initialAssignmentCount", 3);
    return config;
  }

  @Override
  public void applicationInitialization() {
    // Stopwatches are nested: AppInitialization wraps the inner labels, and each label is stopped
    // with the same name and the "SETUP" tag once its step ends.
    TimingUtils.stopwatchStart("AppInitialization");

    Context context = getApplicationContext();

    // Temporary download files and oversized cache folders are cleared before any content is
    // copied or descriptors are read.
    DownloadUtils.clearTemporaryDownloadFiles(context);
    CacheUtils.clearCacheFoldersIfLarge(context);

    DownloadManager downloadManager = DownloadManager.getInstance();
    EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
    DescriptorManager descriptorManager = DescriptorManager.getInstance();
    SchoolDao schoolDao = SchoolDao.getInstance();

    TimingUtils.stopwatchStart("CopyBundledContent");
    // Bundled content is copied before any of the content/episodes descriptors below are
    // initialized.
    downloadManager.copyBundledContent();
    TimingUtils.stopwatchStop("CopyBundledContent", true, "SETUP");

    // RegisteringMetaData spans the schools, index, metadata and adaptive policy steps, and is
    // stopped only after initializeAdaptivePolicyConfig returns.
    TimingUtils.stopwatchStart("RegisteringMetaData");

    {
      // The block scope keeps the schools descriptor local to handing it to the school DAO.
      final SchoolsDescriptor schools = (SchoolsDescriptor) descriptorManager.initializeDescriptor(SchoolsDescriptor.class,
          "content/episodes/SchoolsDescriptor.json");
      schoolDao.resetSchools(schools);
    }

    TimingUtils.stopwatchStart("LoadEpisodesIndex");
    EpisodesIndexDescriptor index = (EpisodesIndexDescriptor) descriptorManager.initializeDescriptor(EpisodesIndexDescriptor.class,
        "content/episodes/EpisodesIndex.json");
    // Infra info and episodes are both registered from the same index, infra first, before the
    // episode metadata is loaded onto the registry.
    episodeRegistry.registerInfraInfoFromIndex(index);
    episodeRegistry.registerEpisodesFromIndex(index);
    TimingUtils.stopwatchStop("LoadEpisodesIndex", true, "SETUP");

    TimingUtils.stopwatchStart("LoadEpisodeMetaData");

    final EpisodesMetaDataDescriptor metaData = (EpisodesMetaDataDescriptor) descriptorManager.initializeDescriptor(EpisodesMetaDataDescriptor.class,
        "content/episodes/EpisodesMetaData.json");
    episodeRegistry.loadEpisodesMetaData(metaData);

    TimingUtils.stopwatchStop("LoadEpisodeMetaData", true, "SETUP");

    // A failure here is logged and swallowed, so startup goes on without the adaptive policy
    // config.
    initializeAdaptivePolicyConfig();

    TimingUtils.stopwatchStop("RegisteringMetaData", true, "SETUP");

    TimingUtils.stopwatchStart("DiscoveringEpisodes");
    // Discovery runs after the registry already holds the indexed episodes and their metadata.
    downloadManager.discoverDownloadedEpisodesAndInfra();

    MemoryMonitoringManager memoryMonitoringManager = MemoryMonitoringManager.getInstance();
    // Starting memory monitoring counts toward the DiscoveringEpisodes timing, since that
    // stopwatch stops after it.
    memoryMonitoringManager.start();
    TimingUtils.stopwatchStop("DiscoveringEpisodes", true, "SETUP");

    TimingUtils.stopwatchStop("AppInitialization", true, "SETUP");
  }

  private void initializeAdaptivePolicyConfig() {
    try {
      DescriptorManager descriptorManager = DescriptorManager.getInstance();
      // The applied local version is marked only if the descriptor was initialized without
      // throwing; any exception skips both calls and only logs.
      descriptorManager.initializeDescriptor(AdaptivePolicyConfig.class,
          "content/episodes/AdaptivePolicyConfig.json");
      descriptorManager.markAppliedLocalVersion("content/episodes/AdaptivePolicyConfig.json");
    } catch (Exception exception) {
      Debug.error("INITIALIZATION", "Failed to read adaptive policy config");
    }
  }

  @Override
  public void postLoginInitialization(
      LoginOptions loginOptions, LoginResponse loginResponse, LoginTrace trace, Consumer<LoginInitializationOutcome> callback) {
    try {
      // A null loginResponse throws here and is caught below, reporting FAILED_OTHER.
      Debug.threadAware("LOGIN", "Beginning post login initialization: " + loginResponse.username + " " + (loginResponse.isOfflineLogin ? "offline" : "online"));

      // Cleanup
      UserManager userManager = UserManager.getInstance();
      // The user is marked logged out first; only the success branches of the two login paths mark
      // them logged in again.
      userManager.markedLoggedIn(false, false);

      DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();
      EventTrackingManager eventTrackingManager = EventTrackingManager.getInstance();
      String username = loginResponse.username;

      // Auto snapshots and event tracking are stopped before the current user and the DAOs are
      // reset, and the update manager is reset last.
      dataUpdatesManager.stopAutoSnapshots();
      eventTrackingManager.stop();
      userManager.resetCurrentUser();
      resetAllDaos();
      dataUpdatesManager.reset();

      // An initial avatar look is chosen right after the DAO reset, before the username is checked
      // for blank.
      AvatarDao.getInstance().chooseInitialLook(username);

      // Login
      if (TextUtils.isBlank(username)) {
        // A blank username fails with FAILED_OTHER, after the cleanup above has already run.
        String errorMessage = "requested to postLoginInitialization but username is empty.";
        Debug.error("LOGIN", errorMessage);
        callback.accept(LoginInitializationOutcome.FAILED_OTHER);
        return;
      }

      // A null result means this device holds no local record for the user, so one is created from
      // the login response.
      UserInfo userInfo = userManager.getUserInfoByUsername(username);
      Debug.info("LOGIN", "Post login initialization, username: '" + username +
          "' last remote change id: " + loginResponse.lastUpdateId);

      if (userInfo == null) {
        String message = "User never logged-in from this device, creating new local user.";
        Debug.info("LOGIN", message);
        userInfo = userManager.createNewUser(username, loginResponse);
        if (userInfo == null) {
          message = "Failed to create local user, failing the login.";
          Debug.error("LOGIN", message);
          // If the local user can't be created the login fails with FAILED_STORE_USER_DATA and
          // neither path runs.
          callback.accept(LoginInitializationOutcome.FAILED_STORE_USER_DATA);
          return;
        }
      }

      // An offline login only sets the current user; an online one also refreshes the stored user
      // info, stores the session token and saves the user data.
      if (loginResponse.isOfflineLogin) {
        userManager.setCurrentUser(username, loginResponse.userId);
      } else {
        userManager.updateUserInfo(username, userInfo, loginResponse);
        userManager.setCurrentUser(username, loginResponse.userId);
        userManager.setSessionToken(loginResponse.sessionToken);
        userManager.saveUserData(username);
      }

      String grade = userInfo.grade;
      String schoolCode = userInfo.schoolCode;
      // The effective grade comes from the user's school code and grade and is passed to the
      // adaptive engine on both paths.
      String effectiveGrade = SchoolDao.getInstance().getEffectiveGrade(schoolCode, grade);

      // A null updates array counts as 0 remote updates.
      trace.remoteUpdateCount = loginResponse.updates != null ? loginResponse.updates.length : 0;

      // School modes are enabled before the newAdaptive check below, so a school's enableModes can
      // switch that engine on.
      applySchoolFeatures(username);

      if (Cheats.isMode("newAdaptive")) {
        AdaptiveEngineNew engine = new AdaptiveEngineNew(getApplicationContext());
        FacilityRegistry.getInstance().replaceFacility(engine);
      }

      boolean hasAllocatedActivities = resolveHasAllocatedActivities(loginResponse);

      // No committed remote update and no local uncommitted change means the user has never
      // played, so episodes must be assigned from scratch.
      if (!hasAllocatedActivities) {
        trace.isFirstEverLogin = true;
        postLoginInitializationFirstEverLogin(username, userInfo, loginResponse, effectiveGrade, (outcome) -> {
          Debug.threadAware("LOGIN", "completed postLoginInitializationFirstEverLogin with " + outcome);
          concludeSuccessfulLoginInitialization(loginOptions, loginResponse, outcome);
          callback.accept(outcome);
        });
      } else {
        postLoginInitializationNotFirstLogin(username, userInfo, loginResponse, effectiveGrade, (outcome) -> {
          Debug.threadAware("LOGIN", "completed postLoginInitializationNotFirstLogin with " + outcome);

          // For the student role a returning login must also leave a valid Main map. Otherwise its
          // update and snapshot files are deleted and FAILED_CLEANED_DATA_TRY_AGAIN is reported
          // instead of the path's outcome.
          if (UserRole.STUDENT.getName().equals(loginResponse.role) && !validateAllocationAfterLogin()) {
            Debug.error("LOGIN", "Invalid map after login");
            dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
            dataUpdatesManager.deleteAllSnapshotFilesForCurrentUser();

            // Login fails so the user can retry with the cleaned data.
            callback.accept(LoginInitializationOutcome.FAILED_CLEANED_DATA_TRY_AGAIN);
          } else {
            concludeSuccessfulLoginInitialization(loginOptions, loginResponse, outcome);
            callback.accept(outcome);
          }
        });
      }
    } catch (Exception exception) {
      // Any exception thrown on the synchronous part of this method is reported as FAILED_OTHER.
      Debug.error("LOGIN", "Failed to perform post login initialization", exception);
      callback.accept(LoginInitializationOutcome.FAILED_OTHER);
    }
  }

  /**
   * Sets the starting map position only for a successful outcome, but resets rewards for the user
   * and ensures an avatar skin for every outcome passed in.
   */
  private void concludeSuccessfulLoginInitialization(
      LoginOptions loginOptions, LoginResponse loginResponse, LoginInitializationOutcome outcome) {
    if (outcome.isSuccessful()) {
      resolveInitialPosition();
    }

    RewardsManager rewardsManager = RewardsManager.getInstance();
    AvatarDao avatarDao = AvatarDao.getInstance();
    String username = loginResponse.username;
    rewardsManager.resetForUser(username);

    if (avatarDao.getSkin() == null) {
      avatarDao.chooseInitialLook(username);
    }

    if (Cheats.isMode("removeSlugDuplicates")) {
      removeSlugDuplicates();
    }
  }

  /**
   * Keeps the first Main-map instance of each slug and folds each later duplicate's state and
   * stars into it when higher, then rebuilds the map from the kept instances in their original
   * order. Example: A(slug x, 1 star), B(slug y), C(slug x, 3 stars) leaves A with 3 stars, and
   * the map is reassigned A then B.
   */
  private void removeSlugDuplicates() {
    MapDao mapDao = MapDao.getInstance();
    EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();
    EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();

    final String mapId = "Main";
    String[] instanceIds = mapDao.getInstanceIds(mapId);
    Map<String, String> last = new HashMap<>();
    List<String> instanceIdsToAssign = new ArrayList<>();

    for (String instanceId : instanceIds) {
      String slug = instanceDao.getSlugByInstanceId(instanceId);
      // The slug-to-instance map holds the first instance seen for each slug; that instance
      // receives merged progress from later ones.
      String episodeInstanceIdInUse = last.get(slug);
      if (episodeInstanceIdInUse != null) {
        int stars = progressDao.getMaxStarsForInstance(instanceId);
        int starsOtherInstance = progressDao.getMaxStarsForInstance(episodeInstanceIdInUse);
        EpisodeInstanceState episodeInstanceState = progressDao.getStateForInstance(instanceId);
        EpisodeInstanceState episodeInstanceStateOtherInstance = progressDao.getStateForInstance(episodeInstanceIdInUse);

        // A higher enum ordinal is taken as further progress, so the kept instance only ever moves
        // forward.
        if (episodeInstanceState.ordinal() > episodeInstanceStateOtherInstance.ordinal()) {
          progressDao.updateEpisodeState(episodeInstanceIdInUse, episodeInstanceState);
        }

        if (stars > starsOtherInstance) {
          progressDao.updateInstanceStars(episodeInstanceIdInUse, stars);
        }
      } else {
        last.put(slug, instanceId);
        instanceIdsToAssign.add(instanceId);
      }
    }

    // The map is cleared and only the kept instances are reassigned to anchors, so the duplicates
    // end up with no anchor on the map.
    mapDao.reset();
    for (String instanceId : instanceIdsToAssign) {
      mapDao.assignInstanceToNextAnchor(mapId, instanceId);
    }
  }

  /**
   * Only enables modes, never disables them. A missing user, school code, school or enableModes
   * list leaves the modes unchanged.
   */
  private void applySchoolFeatures(final String username) {
    SchoolDao schoolDao = SchoolDao.getInstance();

    UserInfo userInfo = UserManager.getInstance().getUserInfoByUsername(username);
    String schoolCode = userInfo == null ? null : userInfo.schoolCode;
    SchoolInfo schoolInfo = schoolCode == null ? null : schoolDao.getByCode(schoolCode);
    String[] modesToEnable = schoolInfo == null ? null : schoolInfo.enableModes;

    if (modesToEnable != null) {
      for (String modeToEnable : modesToEnable) {
        Cheats.setMode(modeToEnable, true);
      }
    }
  }

  /**
   * True when the server already has a committed update id above 0, or when the user has local
   * uncommitted changes; false routes the login to the first-ever path.
   */
  private boolean resolveHasAllocatedActivities(LoginResponse loginResponse) {
    if (loginResponse.lastUpdateId > 0) {
      return true;
    }
    UserManager userManager = UserManager.getInstance();
    if (userManager.resolveHasUncommittedChanges(loginResponse.username)) {
      return true;
    }

    return false;
  }

  /**
   * A Main map is valid when it has at least 3 anchors, every anchor holds an instance, and at
   * least 2 instances are REVEALED or later. Example: 4 filled anchors with only 1 revealed
   * returns false and logs the count.
   */
  private boolean validateAllocationAfterLogin() {
    MapDao mapDao = MapDao.getInstance();
    EpisodeInstanceDao.getInstance();
    EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();

    String mapId = "Main";

    int count = mapDao.getAnchorCount(mapId);
    // Fewer than 3 anchors fails without logging.
    if (count < 3) {
      return false;
    }

    int revealedCount = 0;

    for (int anchorIndex = 0; anchorIndex < count; anchorIndex++) {
      String anchorId = mapDao.getAnchorId(mapId, anchorIndex);
      String instanceId = mapDao.getInstanceId(mapId, anchorId);
      if (instanceId == null) {
        Debug.error("LOGIN", "When validating map after login, found an anchor at " + anchorIndex + " with instance-id null");
        return false;
      }

      EpisodeInstanceState state = progressDao.getStateForInstance(instanceId);
      // The ordinal comparison counts REVEALED and every state declared after it.
      if (state.ordinal() >= EpisodeInstanceState.REVEALED.ordinal()) {
        revealedCount++;
      }
    }

    if (revealedCount < 2) {
      Debug.error("LOGIN","When validating map after login, found " + revealedCount + " revealed instances, which are not enough.");
    }

    return revealedCount >= 2;
  }

  /**
   * A negative suggested index leaves the map position unchanged; otherwise the suggested anchor
   * becomes both the next suggested and the last triggered anchor.
   */
  private void resolveInitialPosition() {
    MapDao mapDao = MapDao.getInstance();
    String mapId = "Main";
    int suggestedAnchorIndex = GameLogicHelper.suggestNextIndex(mapId);
    if (suggestedAnchorIndex >= 0) {
      String anchorId = mapDao.getAnchorId(mapId, suggestedAnchorIndex);
      mapDao.setNextSuggestedAnchor(mapId, anchorId);
      mapDao.setLastTriggeredAnchor(mapId, anchorId);

      Debug.info("LOGIN", "Initial position on map " + anchorId + " " + suggestedAnchorIndex);
    }
  }

  private void postLoginInitializationNotFirstLogin(
      String username, UserInfo userInfo,
      LoginResponse loginResponse,
      String effectiveGrade, Consumer<LoginInitializationOutcome> callback) {
    Debug.threadAware("LOGIN", "User " + username + " has previously played the game from some device.");

    UserManager userManager = UserManager.getInstance();
    DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();

    // Recover from the local snapshot, apply remote updates, replay or drop local uncommitted updates,
    // then take a new snapshot if anything was applied.

    int remoteLastCommittedUpdateId = loginResponse.lastUpdateId;
    int lastCommittedLocalUpdateId = dataUpdatesManager.resolveUserLastCommittedUpdateIdFromSnapshots(username);
    boolean hasUncommittedUpdates = userManager.resolveHasUncommittedChanges(username);
    // The local id comes from the snapshots and the remote one from the response. On an online
    // login, local above remote deletes all local files and fails the login; an offline login
    // skips this check.
    boolean localSnapshotNewerThanRemote = lastCommittedLocalUpdateId > remoteLastCommittedUpdateId;

    if (localSnapshotNewerThanRemote && !loginResponse.isOfflineLogin) {
      String message = "Last committed local change exceeds remote one, this is not a legal state as snapshot is created only after successful commit, " +
          "deleting local snapshots and updates, and failing the login, following login might work with all changes.";
      Debug.error("LOGIN", message);
      dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
      dataUpdatesManager.deleteAllSnapshotFilesForCurrentUser();

      // Login fails so the user can retry with the cleaned data.
      callback.accept(LoginInitializationOutcome.FAILED_CLEANED_DATA_TRY_AGAIN);
      return;
    }

    // The snapshot is recovered only when one exists (id above 0) and the server did not ask to
    // ignore it.
    boolean recoverFromSnapshot = !loginResponse.ignoreLocalSnapshot && lastCommittedLocalUpdateId > 0;

    final int remoteUpdatesCount = CollectionUtils.length(loginResponse.updates);
    // Remote updates are applied only when there are some and the server is ahead of the local
    // snapshot or the snapshot is ignored. Example: remote 12, local 10, 3 updates and uncommitted
    // changes present gives recover 10, drop local updates, apply 3, snapshot locally as 12,
    // outcome SUCCESS_DROPPED_LOCAL_CHANGES.
    boolean applyRemoteUpdates = remoteUpdatesCount > 0 &&
        (loginResponse.ignoreLocalSnapshot || remoteLastCommittedUpdateId > lastCommittedLocalUpdateId);

    // we will drop uncommitted updates if there are remote updates because they might be inconsistent with the uncommitted updates.
    boolean dropUncommittedUpdates = hasUncommittedUpdates && remoteLastCommittedUpdateId > lastCommittedLocalUpdateId;
    // Local changes are replayed only when the server is not ahead. Example: remote 10, local 10
    // with uncommitted changes replays them and takes a snapshot with no remote updates applied.
    boolean replayLocalUncommittedChanges = hasUncommittedUpdates && !dropUncommittedUpdates;

    // A snapshot is taken only on an online login, and only when remote updates were applied or
    // local changes replayed.
    boolean takeSnapshotAfterReplay = !loginResponse.isOfflineLogin && (applyRemoteUpdates || replayLocalUncommittedChanges);

    if (recoverFromSnapshot) {
      Debug.info("LOGIN", "Recovering state from local snapshot - " + lastCommittedLocalUpdateId);
      try {
        // A recovery failure deletes both update and snapshot files so the retry starts from the
        // server state.
        dataUpdatesManager.recoverFromSnapshot(username, lastCommittedLocalUpdateId);
      } catch (Exception exception) {
        Debug.error("LOGIN",
            "Failed to recover from local snapshot, initialization might be partial or corrupted, deleting local" +
                " files and failing login to try again.");
        dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
        dataUpdatesManager.deleteAllSnapshotFilesForCurrentUser();
        callback.accept(LoginInitializationOutcome.FAILED_CLEANED_DATA_TRY_AGAIN);
        return;
      }
    }

    if (dropUncommittedUpdates) {
      String message = "There are local uncommitted updates which are inconsistent with the server (the server had changes after last local snapshot), " +
          "we drop the local updates.";
      Debug.info("LOGIN", message);
      dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
    }

    if (applyRemoteUpdates) {
      try {
        String message = "Applying " + CollectionUtils.length(loginResponse.updates) + " remote updates (from response)";
        Debug.info("LOGIN", message);
        dataUpdatesManager.applyPackedUpdates(loginResponse.updates);
      } catch (Exception exception) {
        String errorMessage = "Failed to apply remote updates (from the response)";
        Debug.error("LOGIN", errorMessage, exception);
        // Local files are deleted only if a snapshot was recovered; otherwise the failure is
        // reported as FAILED_OTHER and the files are left.
        if (recoverFromSnapshot) {
          dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
          dataUpdatesManager.deleteAllSnapshotFilesForCurrentUser();
          callback.accept(LoginInitializationOutcome.FAILED_CLEANED_DATA_TRY_AGAIN);
        } else {
          callback.accept(LoginInitializationOutcome.FAILED_OTHER);
        }
        return;
      }
    }

    if (replayLocalUncommittedChanges) {
      try {
        String message = "Replaying the local uncommitted updates";
        Debug.info("LOGIN", message);
        dataUpdatesManager.recoverUncommittedUpdates(username);
      } catch (Exception exception) {
        String message = "Failed to apply local uncommitted updates, updates might have been partial, so failing the login and dropping local changes, to try again.";
        Debug.error("LOGIN", message);
        // Only the update files are deleted here; the recovered snapshot files stay on disk.
        dataUpdatesManager.deleteAllUpdateFilesForCurrentUser();
        callback.accept(LoginInitializationOutcome.FAILED_CLEANED_DATA_TRY_AGAIN);
        return;
      }
    }

    if (takeSnapshotAfterReplay) {
      if (replayLocalUncommittedChanges) {
        // After a replay the snapshot goes through the callback form, whose result is only logged;
        // the continuation below does not depend on it.
        dataUpdatesManager.takeSnapshot((success) -> Debug.info("LOGIN", success ?
            "Completed snapshot successfully" : "Failed to take snapshot but not failing login"));
      } else {
        Debug.info("LOGIN", "Taking snapshot after applying remote updates");
        // With only remote updates applied, the snapshot is saved locally under the remote last
        // committed id, and a failure is logged without failing the login.
        boolean successfullySavedSnapshot = dataUpdatesManager.takeSnapshotLocally(remoteLastCommittedUpdateId);
        Debug.threadAware("LOGIN", successfullySavedSnapshot ? "Completed snapshot successfully" : "Failed to take snapshot but not failing login.");
      }
    }

    // Whether local updates were dropped decides between the two success outcomes at the end.
    continuePostLoginInitializationNotFirstLogin(username, userInfo, loginResponse, effectiveGrade, dropUncommittedUpdates, callback);
  }

  private void continuePostLoginInitializationNotFirstLogin(
      String username, UserInfo userInfo,
      LoginResponse loginResponse,
      String effectiveGrade,
      boolean droppedUncommittedUpdates,
      Consumer<LoginInitializationOutcome> callback) {

    // Ensures an avatar skin, prepares the adaptive engine for continued use with the effective
    // grade, then marks the user logged in, passing on whether the login was offline.
    UserManager userManager = UserManager.getInstance();
    AvatarDao avatarDao = AvatarDao.getInstance();
    if (avatarDao.getSkin() == null) {
      avatarDao.chooseInitialLook(username);
    }

    AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();
    adaptiveEngine.prepareForContinuedUse(effectiveGrade);

    userManager.markedLoggedIn(true, loginResponse.isOfflineLogin);
    callback.accept(
        droppedUncommittedUpdates
            ? LoginInitializationOutcome.SUCCESS_DROPPED_LOCAL_CHANGES
            : LoginInitializationOutcome.SUCCESS);
  }

  private void resetAllDaos() {
    // Resets five DAOs in array order; the current user and the update manager are reset
    // separately by the caller.
    DynamicDao[] daos = {
        EpisodeInstanceDao.getInstance(),
        EpisodeProgressDao.getInstance(),
        AdaptiveStateDao.getInstance(),
        MapDao.getInstance(),
        AvatarDao.getInstance(),
    };

    for (DynamicDao dao : daos) {
      dao.reset();
    }
  }

  private void postLoginInitializationFirstEverLogin(
      String username, UserInfo userInfo,
      LoginResponse loginResponse,
      String effectiveGrade, Consumer<LoginInitializationOutcome> callback) {
    Debug.threadAware("LOGIN", "User " + username + " has never logged-in to the server (from any device) initialization the state for this user by assigning episodes and taking a snapshot.");

    AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();
    DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();
    UserManager userManager = UserManager.getInstance();

    // The configured count comes from resolveConfiguration, so getConfig must hold an
    // InitializationManagerConfig.
    InitializationManagerConfig config = (InitializationManagerConfig) getConfig();
    final int initialAssignmentCount = config.initialAssignmentCount;

    adaptiveEngine.prepareForFirstTimeUse(effectiveGrade);
    List<String> slugsToAssign = adaptiveEngine.suggestInitialSlugs(initialAssignmentCount);
    // A null list or fewer slugs than configured fails the login. Example: count 3 with 2
    // suggestions gives FAILED_ASSIGNING_INITIAL_EPISODES and creates no instances.
    if (slugsToAssign == null || slugsToAssign.size() < initialAssignmentCount) {
      Debug.info("LOGIN", "No slug to assign");
      callback.accept(LoginInitializationOutcome.FAILED_ASSIGNING_INITIAL_EPISODES);
      return;
    }

    // Create a bunch of instances with the desired slugs and assign them to the map.
    final int slugsCount = slugsToAssign.size();
    for (int i = 0; i < slugsCount; i++) {
      String slug = slugsToAssign.get(i);
      Debug.info("LOGIN", "Assigning slug " + i + " " + slug);
      // Each slug goes through the update manager: a new instance is created, assigned to the next
      // free Main anchor and set to REVEALED.
      String instanceId = dataUpdatesManager.createInstance(slug);
      String anchorId = dataUpdatesManager.assignInstanceToNextAnchor("Main", instanceId);
      dataUpdatesManager.updateEpisodeInstanceState(instanceId, EpisodeInstanceState.REVEALED);
      Debug.info("LOGIN", "First Login Assignment " + i + "/" + slugsCount + ": " + slug + " " + instanceId + " " + anchorId);
    }

    // An offline login marks the user logged in and succeeds right away with no snapshot.
    if (loginResponse.isOfflineLogin) {
      userManager.markedLoggedIn(true, true);
      Debug.threadAware("LOGIN", "Finishing login initialization, offline login so skipping snapshot");
      callback.accept(LoginInitializationOutcome.SUCCESS);
    } else {
      Debug.threadAware("LOGIN", "Taking snapshot after assigning slugs");
      // On an online login the current user is set, the user marked logged in and SUCCESS reported
      // only inside the snapshot callback, whether or not the snapshot succeeded.
      dataUpdatesManager.takeSnapshot((success) -> {
        Debug.threadAware("LOGIN", success ? "Successfully taken snapshot after assigning slugs" : "Failed to take snapshot after assigning slugs, but not failing the login for that.");
        userManager.setCurrentUser(username, userInfo.userId);
        userManager.markedLoggedIn(true, loginResponse.isOfflineLogin);
        callback.accept(LoginInitializationOutcome.SUCCESS);
      });
    }
  }

  @Override
  public void dumpState(final PrintWriter writer) {
    // Writes each traced debug message on its own line.
    for (LogMessage line : Debug.getTracedMessages()) {
      writer.println(line.getMessage());
    }
  }
}
