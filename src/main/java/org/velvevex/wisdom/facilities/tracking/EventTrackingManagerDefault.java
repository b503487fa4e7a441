/*
 * Collects analytics events in memory, writes them to per-user JSON files, and later uploads those
 * files to the server. Tracking calls build a TrackingEvent and pass it to enlistEvent, which
 * queues it for sending, holds it until its user logs in, or drops it. A timer started by start()
 * calls tick() every five seconds; tick() writes the in-memory queue to a new file and, once a
 * minute, tries an upload. Uploads only ever read the files, never the in-memory queue. Shared
 * lists are guarded by this object's monitor, and sendingInProgress allows only one upload at a
 * time.
 */
package org.velvevex.wisdom.facilities.tracking;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.server.CommunicationErrors;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.tracking.SendTrackingEventsRequest;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.NetworkUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// MUST always persist before sending
public class EventTrackingManagerDefault extends WisdomFacility implements EventTrackingManager {

    /**
     * Only files with this prefix and a .json extension are listed for upload, so other files in
     * the tracking folder are ignored.
     */
    private static final String TRACKING_FILE_PREFIX = "tracking_";

    /**
     * Timer period and initial delay in milliseconds, so each tick persists at most five seconds
     * of events.
     */
    private static final long PERSIST_INTERVAL = 5000L;
    /**
     * Minimum gap in milliseconds between upload attempts, checked against lastSendAttemptTime on
     * every tick.
     */
    private static final long SEND_INTERVAL = 60000L;
    /**
     * Cap on events held for a user who is not the current one; events past this count are
     * discarded with a warning.
     */
    private static final int MAX_PENDING_FOR_LOGIN = 30;

    private Timer timer;
    /**
     * Events accepted for the current user and not yet written to disk, in arrival order. Emptied
     * by takePendingEvents and refilled at the front if a write fails.
     */
    private final List<TrackingEvent> eventsPendingSending = new ArrayList<>();
    /**
     * Events stamped with a username that is not logged in. Every entry has a non-null username,
     * because attemptQueueEventForLogin rejects null ones.
     */
    private final List<TrackingEvent> eventsPendingForLogin = new ArrayList<>();
    /**
     * Ids of the events in eventsPendingSending, used to ignore an event enlisted twice. It is
     * cleared and refilled together with that list.
     */
    private final Set<String> idsPendingSending = new HashSet<>();

    /**
     * Volatile because the timer thread reads it and flush() callers write it outside any lock.
     */
    private volatile long lastSendAttemptTime;
    /**
     * Set under the lock by claimSending, but read without the lock and reset from the upload
     * callback's own thread, hence volatile.
     */
    private volatile boolean sendingInProgress;

    public EventTrackingManagerDefault(Context context) {
        super("EventTrackingManager", context);
    }

    @Override
    public synchronized void start() {
        if (this.timer != null) {
            return;
        }

        // Setting this to now delays the first upload until a tick about sixty seconds later.
        // Ticks fall every 5000 ms, so the twelfth tick, at 60000 ms, is the first that can
        // qualify.
        lastSendAttemptTime = System.currentTimeMillis();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
        this.timer = new Timer();
        this.timer.schedule(timerTask, PERSIST_INTERVAL, PERSIST_INTERVAL);
    }

    @Override
    public void stop() {
        // Only the timer swap happens under the lock. The file write afterwards takes its own
        // locks, so tracking calls are not blocked during disk I/O.
        synchronized (this) {
            if (timer == null) {
                return;
            }
            timer.cancel();
            timer = null;
        }
        // Writes any queued events to disk so they survive stopping; they are uploaded after a
        // later start() or flush().
        persistPendingEvents();
    }

    @Override
    public void trackCustomEvent(String eventType, Object... alternatingNameValue) {
        try {
            String id = createEventId();
            TrackingEvent event = new TrackingEvent(eventType, id);
            // Arguments are read as name/value pairs starting at index 1. With ("a", 1, "b") only
            // a=1 is set, because i=3 is not below the length 3, so a trailing unpaired name is
            // ignored.
            for (int i = 1; i < alternatingNameValue.length; i += 2) {
                // A name that is not a String throws ClassCastException here. The catch below logs
                // it, and the event is never enlisted.
                String name = (String) alternatingNameValue[i - 1];
                Object value = alternatingNameValue[i];
                event.setValue(name, value);
            }
            enlistEvent(event);
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to track event " + eventType);
        }
    }

    @Override
    public void trackCustomEvent(String eventType, Map<String, Object> valueByName) {
        // A null map throws inside the loop, and the event is dropped by the catch.
        try {
            String id = createEventId();
            TrackingEvent event = new TrackingEvent(eventType, id);
            for (String name : valueByName.keySet()) {
                Object value = valueByName.get(name);
                event.setValue(name, value);
            }
            enlistEvent(event);
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to track event " + eventType);
        }
    }

    @Override
    public void trackEvent(String eventType, Consumer<TrackingEvent> customizer) {
        try {
            String id = createEventId();

            TrackingEvent event = new TrackingEvent(eventType, id);
            // Any exception thrown by the customizer, such as one from addEpisodeDetails lookups,
            // reaches the catch below, and the event is not enlisted.
            if (customizer != null)
                customizer.accept(event);
            enlistEvent(event);

        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to track event " + eventType);
        }
    }

    private String createEventId() {
        return RandomUtils.generateRandomId(8);
    }

    private synchronized void enlistEvent(TrackingEvent event) {
        // In the "shadow" cheat mode every event is discarded before any queueing.
        if (Cheats.isMode("shadow")) {
            return;
        }

        UserManager userManager = UserManager.getInstance();
        String currentUsername = userManager.getCurrentUsername();
        String eventUsername = event.getUsername();

        // With nobody logged in, events without a username are dropped outright. Only events that
        // name a user are held for that user's login.
        if (!userManager.isLoggedIn()) {
            if (eventUsername != null) {
                attemptQueueEventForLogin(event);
            }
            return;
        }

        // An event naming a different user than the current one waits until that user logs in,
        // because uploads are attributed to the current user.
        if (eventUsername != null && !eventUsername.equals(currentUsername)) {
            attemptQueueEventForLogin(event);
            return;
        }

        String id = event.getId();
        // The same event passed in twice is queued only once; the id check covers only events not
        // yet written to disk.
        if (idsPendingSending.contains(id)) {
            return;
        }
        idsPendingSending.add(id);
        eventsPendingSending.add(event);
    }

    private synchronized void flushEventsPendingForLogin() {
        UserManager userManager = UserManager.getInstance();
        // Held events can only be matched once someone is logged in; otherwise they stay held.
        if (eventsPendingForLogin.isEmpty() || !userManager.isLoggedIn()) {
            return;
        }

        String currentUsername = userManager.getCurrentUsername();
        // Work from a copy and clear the list so that entries put back below do not disturb the
        // loop. enlistEvent re-entering the monitor is fine because Java locks are reentrant.
        List<TrackingEvent> allEvents = new ArrayList<>(eventsPendingForLogin);
        eventsPendingForLogin.clear();

        for (TrackingEvent event : allEvents) {
            // getUsername() is never null here, since only events with a username are ever held.
            if (event.getUsername().equals(currentUsername)) {
                enlistEvent(event);
            } else {
                eventsPendingForLogin.add(event);
            }
        }
    }

    private synchronized void attemptQueueEventForLogin(TrackingEvent event) {
        if (event.getUsername() == null) {
            return;
        }

        // With 30 events already held, the 31st and every later one is dropped, so the oldest held
        // events are kept.
        if (eventsPendingForLogin.size() >= MAX_PENDING_FOR_LOGIN) {
            Debug.warn("TRACKING", "Too many events pending for login, dropping event.");
            return;
        }

        eventsPendingForLogin.add(event);
    }

    @Override
    public void trackLoginRequest(String username) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("username", username);
        trackCustomEvent("LoginRequest", properties);
    }

    @Override
    public void trackLoginSuccessfully(float durationSeconds, int attempts, boolean offline, boolean returnToMap,
            LoginTrace trace) {
        // Held events are released before the Login event is recorded. This happens only on a
        // fresh login, not when returning to the map.
        if (!returnToMap) {
            flushEventsPendingForLogin();
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("durationSeconds", durationSeconds);
        properties.put("attempts", attempts);
        properties.put("offline", offline);
        properties.put("returnToMap", returnToMap);
        appendLoginTraceDetails(properties, trace);
        trackCustomEvent("Login", properties);
    }

    @Override
    public void trackLoginFailed(LoginTrace trace) {
        if (trace == null) {
            return;
        }
        // Nothing is recorded for a null trace, unlike trackLoginSuccessfully, which still records
        // its own fields.
        HashMap<String, Object> properties = new HashMap<>();
        appendLoginTraceDetails(properties, trace);
        trackCustomEvent("LoginFailed", properties);
    }

    private void appendLoginTraceDetails(Map<String, Object> valueByName, LoginTrace trace) {
        if (trace == null) {
            return;
        }
        valueByName.put("username", trace.actualUsername);
        valueByName.put("originalUsername", trace.originalUsername);
        // The key is added only when true, so events for normal users carry no isTestUser field at
        // all.
        if (trace.isTestUser)
            valueByName.put("isTestUser", true);
        valueByName.put("hadWifi", trace.hadWifi);
        valueByName.put("startTime", trace.startTime);
        valueByName.put("initializationStartTime", trace.initializationStartTime);
        valueByName.put("remoteAuthenticationResponseTime", trace.remoteAuthenticationResponseTime);
        valueByName.put("finishTime", trace.finishTime);
        valueByName.put("attemptedRemoteAuthentication", trace.attemptedRemoteAuthentication);
        valueByName.put("remoteAuthenticationSucceeded", trace.remoteAuthenticationSucceeded);
        valueByName.put("wrongRemoteCredentials", trace.wrongRemoteCredentials);
        valueByName.put("attemptedLocalAuthentication", trace.attemptedLocalAuthentication);
        valueByName.put("hasLocalUser", trace.hasLocalUser);
        valueByName.put("tokenAllocationDate", trace.tokenAllocationDate);
        valueByName.put("hasValidLocalToken", trace.hasValidLocalToken);
        valueByName.put("localAuthenticationSucceeded", trace.localAuthenticationSucceeded);
        valueByName.put("deletedLocalData", trace.deletedLocalData);
        valueByName.put("remoteUpdateCount", trace.remoteUpdateCount);
        valueByName.put("isFirstEverLogin", trace.isFirstEverLogin);
        valueByName.put("loginSuccessful", trace.loginSuccessful);
        valueByName.put("loginOutcome", trace.loginOutcome);
        valueByName.put("exceptionMessage", trace.exceptionMessage);
    }

    @Override
    public void trackLogout() {
        // Goes through the varargs overload with an empty array, so the event has no values.
        trackCustomEvent("Logout");
    }

    @Override
    public void trackEpisodeLaunched(String episodeSessionId, String slug) {
        trackEvent("LaunchEpisode", event -> {
            event.setValue("slug", slug);
            event.setValue("episodeSessionId", episodeSessionId);
        });
    }

    @Override
    public void trackEpisodeStarted(String episodeSessionId, String instanceId, String mapId, String anchorId,
            float loadingDurationSeconds) {
        // Memory is sampled when this method is called, not when the lambda runs; the lambda runs
        // immediately inside trackEvent anyway.
        Runtime rt = Runtime.getRuntime();
        long memoryInUse = rt.totalMemory() - rt.freeMemory();
        trackEvent("StartEpisode", event -> {
            addEpisodeDetails(event, episodeSessionId, instanceId);
            event.setValue("mapId", mapId);
            event.setValue("anchorId", anchorId);
            event.setValue("memoryInUse", memoryInUse);
            // The same loading time is stored under both keys, so the event also carries the
            // common durationSeconds field.
            event.setValue("durationSeconds", loadingDurationSeconds);
            event.setValue("loadingDurationSeconds", loadingDurationSeconds);
        });
    }

    @Override
    public void trackEpisodeCompleted(String episodeSessionId, String instanceId, String mapId, String anchorId,
            int stars, float durationSeconds, int submissionCount) {
        trackEvent("FinishEpisode", event -> {
            addEpisodeDetails(event, episodeSessionId, instanceId);
            event.setValue("mapId", mapId);
            event.setValue("anchorId", anchorId);
            event.setValue("stars", stars);
            event.setValue("durationSeconds", durationSeconds);
            event.setValue("submissionCount", submissionCount);
        });
    }

    @Override
    public void trackEpisodeAborted(String episodeSessionId, String instanceId, String mapId, String anchorId,
            float durationSeconds, int submissionCount) {
        trackEvent("AbortEpisode", event -> {
            addEpisodeDetails(event, episodeSessionId, instanceId);
            event.setValue("mapId", mapId);
            event.setValue("anchorId", anchorId);
            event.setValue("durationSeconds", durationSeconds);
            event.setValue("submissionCount", submissionCount);
        });
    }

    @Override
    public void trackEpisodeFailure(String episodeSessionId, String slug, EpisodeRunningErrors errorType,
            String message, String firstError, float timeTillFailureSeconds) {
        Runtime rt = Runtime.getRuntime();
        // Used memory is allocated heap minus its free part. For example, 64 MB allocated with 20
        // MB free gives 44 MB in use, and memoryMax is the ceiling the heap may grow to.
        long memoryInUse = rt.totalMemory() - rt.freeMemory();
        long memoryFree = rt.freeMemory();
        long memoryAllocated = rt.totalMemory();
        long memoryMax = rt.maxMemory();
        trackCustomEvent("EpisodeFailure",
                "slug", slug,
                "episodeSessionId", episodeSessionId,
                "errorType", errorType.name(),
                "message", message,
                "firstError", firstError,
                "durationSeconds", timeTillFailureSeconds,
                "timeTillFailure", timeTillFailureSeconds,
                "memoryInUse", memoryInUse,
                "memoryFree", memoryFree,
                "memoryAllocated", memoryAllocated,
                "memoryMax", memoryMax);
    }

    /**
     * Resolves instance id to slug, then to the registry's episode name, then to the downloaded
     * version's creation date. If any lookup yields null, the exception propagates to trackEvent,
     * which drops the whole event.
     */
    private void addEpisodeDetails(TrackingEvent event, String episodeSessionId, String instanceId) {
        EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        DownloadDao downloadDao = DownloadDao.getInstance();
        String slug = instanceDao.getSlugByInstanceId(instanceId);
        String internalId = registry.getEpisodeNameBySlug(slug);
        long episodeDate = downloadDao.getDownloadedEpisodeVersionInfo(internalId).creationDate;
        event.setValue("episodeSessionId", episodeSessionId);
        event.setValue("instanceId", instanceId);
        event.setValue("slug", slug);
        event.setValue("episodeDate", episodeDate);
    }

    @Override
    public void trackMaintenanceDone() {
        trackCustomEvent("MaintenanceDone");
    }

    @Override
    public void trackEnvelopeScreenEnter(String screenType) {
        trackCustomEvent("EnvelopeScreenEnter", "screenType", screenType);
    }

    @Override
    public void trackEnvelopeScreenExit(String screenType) {
        trackCustomEvent("EnvelopeScreenExit", "screenType", screenType);
    }

    @Override
    public void trackOutfitSelection(String category, String attachment, String outfit) {
        AvatarDao dao = AvatarDao.getInstance();
        // The skin is read at selection time, so the event records the avatar worn when the outfit
        // was chosen.
        String avatar = dao.getSkin();
        trackCustomEvent("OutfitSelection",
                "avatar", avatar,
                "category", category,
                "attachment", attachment,
                "outfit", outfit);
    }

    private void tick() {
        // Runs on the timer thread. The catch keeps an exception from propagating out of run(),
        // which would cancel the Timer and end all later ticks.
        try {
            persistPendingEvents();
            // Persisting comes first on every tick, so an upload picks up files that include
            // events from this same tick.
            if (System.currentTimeMillis() - lastSendAttemptTime >= SEND_INTERVAL) {
                attemptSendPersistedEvents();
            }
        } catch (Exception e) {
            Debug.warn("TRACKING", "Failed send pending events");
        }
    }

    @Override
    public void flush() {
        try {
            // Writes the queue first, then uploads at once without waiting for SEND_INTERVAL. The
            // upload still needs Wi-Fi and no other upload in progress.
            persistPendingEvents();
            attemptSendPersistedEvents();
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to flush the tracking events", e);
        }
    }

    private void persistPendingEvents() {
        // The queue is taken under the lock, but JSON conversion and the file write run outside
        // it, so tracking calls are not held up by disk access.
        List<TrackingEvent> events = takePendingEvents();
        if (events.isEmpty()) {
            return;
        }

        List<JSONObject> datas = new ArrayList<>();
        for (TrackingEvent event : events) {
            datas.add(event.getData());
        }
        boolean success = persistEvents(datas);
        if (success) {
            return;
        }

        synchronized (this) {
            // If the write fails, the events go back in front of any enlisted meanwhile, keeping
            // the original order for the next tick's attempt.
            eventsPendingSending.addAll(0, events);
            for (TrackingEvent event : events) {
                idsPendingSending.add(event.getId());
            }
        }
    }

    private void attemptSendPersistedEvents() {
        // A quick check without the lock. The claimSending call below does the real check-and-set,
        // so two threads cannot both start an upload.
        if (sendingInProgress) {
            return;
        }
        // Updated before the Wi-Fi check, so without Wi-Fi the next timed attempt waits another
        // full SEND_INTERVAL.
        lastSendAttemptTime = System.currentTimeMillis();

        if (!NetworkUtils.hasWifiConnection(getApplicationContext())) {
            return;
        }
        if (!claimSending()) {
            return;
        }

        // Only the files listed now are read and later deleted. A file written while the upload is
        // in flight stays for the next round.
        List<File> files = listPersistedEventFiles();
        if (files.isEmpty()) {
            sendingInProgress = false;
            return;
        }

        List<JSONObject> events = readPersistedEvents(files);
        // If the files give no events, for example because all are empty arrays or unreadable,
        // they are deleted so they are not retried forever.
        if (events.isEmpty()) {
            deletePersistedFiles(files);
            sendingInProgress = false;
            return;
        }

        // Files are deleted only on success. On failure they remain and are sent again next time;
        // duplicates across files are removed by eventId when read.
        sendEvents(events, (result) -> {
            if (result) {
                deletePersistedFiles(files);
            }
            // Every path that claimed the flag resets it, including failures; otherwise no later
            // upload could start.
            sendingInProgress = false;
        });
    }

    private synchronized boolean claimSending() {
        if (sendingInProgress) {
            return false;
        }
        sendingInProgress = true;
        return true;
    }

    private void sendEvents(List<JSONObject> allEvents, Consumer<Boolean> callback) {
        try {
            JSONObject batch = createEventBatch(allEvents);
            // A null batch, for example when the current user has no stored info, counts as a
            // failure, so the persisted files are kept.
            if (batch == null) {
                callback.accept(false);
                return;
            }

            UserManager userManager = UserManager.getInstance();
            String userId = userManager.getCurrentUserId();
            String userToken = userManager.getCurrentUserToken();

            ServerApiManager apiManager = ServerApiManager.getInstance();
            SendTrackingEventsRequest request = new SendTrackingEventsRequest(batch, userId, userToken);
            apiManager.sendTrackingEvents(request,
                    () -> {
                        // Both callbacks hand off to a new thread, so file deletion and the flag
                        // reset do not run on whatever thread ServerApiManager uses for its
                        // callbacks.
                        new Thread(() -> {
                            callback.accept(true);
                        }).start();
                    }, (CommunicationErrors error, String message) -> {
                        Debug.error("TRACKING", "Failed to send tracking events: " + message);
                        new Thread(() -> {
                            callback.accept(false);
                        }).start();
                    });
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to send tracking events", e);
            // Reached when something before the request throws. Reporting false still resets
            // sendingInProgress in the caller's callback.
            callback.accept(false);
        }
    }

    /**
     * Snapshot-and-clear in one locked step, so an event enlisted meanwhile lands either in this
     * snapshot or in the emptied list, never lost between them.
     */
    private synchronized List<TrackingEvent> takePendingEvents() {
        List<TrackingEvent> result = new ArrayList<>(eventsPendingSending);
        eventsPendingSending.clear();
        idsPendingSending.clear();
        return result;
    }

    private JSONObject createEventBatch(List<JSONObject> events) {
        GeneralConfigManager generalConfigManager = GeneralConfigManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        String username = userManager.getCurrentUsername();
        // All events in the batch are attributed to whoever is logged in now, because both the
        // folder and this header come from the current username.
        UserInfo info = userManager.getUserInfoByUsername(username);
        if (info == null) {
            Debug.error("TRACKING", "No info about current user");
            return null;
        }
        String schoolCode = info.schoolCode;
        String grade = info.grade;
        String deviceId = generalConfigManager.getDeviceId();
        float appVersion = generalConfigManager.getAppVersion();
        // The batch carries the version as a string, though the config returns a float.
        String appVersionString = "" + appVersion;
        try {
            JSONObject batch = new JSONObject();
            batch.put("username", username);
            batch.put("schoolCode", schoolCode);
            batch.put("grade", grade);
            batch.put("deviceId", deviceId);
            batch.put("appVersion", appVersionString);
            batch.put("events", new JSONArray(events));
            return batch;
        } catch (JSONException e) {
            Debug.error("TRACKING", "Failed to create event batch");
            return null;
        }
    }

    /**
     * The folder is per user, so events persisted under one login are uploaded only while that
     * user is current.
     */
    private File getTrackingFolder() {
        UserManager userManager = UserManager.getInstance();
        String username = userManager.getCurrentUsername();
        return userManager.getOrCreateUserFolder(username, "tracking");
    }

    private boolean persistEvents(List<JSONObject> events) {
        // An empty list counts as success, so no empty file is written.
        if (events.isEmpty()) {
            return true;
        }

        try {
            File folder = getTrackingFolder();
            // each persisted batch gets its own file, named by the current time
            String filename = TRACKING_FILE_PREFIX + System.currentTimeMillis() + ".json";
            File file = new File(folder, filename);
            // we persist the events as one JSONArray
            JSONArray array = new JSONArray(events);
            String data = array.toString();
            FileUtils.writeText(file, data);
            return true;
        } catch (Exception e) {
            Debug.warn("TRACKING", "Failed to persist tracking events");
            return false;
        }
    }

    private List<File> listPersistedEventFiles() {
        try {
            File folder = getTrackingFolder();
            return FileUtils.listFilesByExtensionAndPrefix(folder, ".json", TRACKING_FILE_PREFIX);
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to list the files of the persisted tracking events", e);
            return new ArrayList<>();
        }
    }

    private List<JSONObject> readPersistedEvents(List<File> files) {
        List<JSONObject> events = new ArrayList<>();
        Set<String> encounteredIds = new HashSet<>();
        // we must read all the files so we can check duplication
        for (File file : files) {
            try {
                readPersistedEventsFromFile(file, events, encounteredIds);
            } catch (Exception e) {
                // One unreadable file is logged and skipped; events from the other files are still
                // gathered. The skipped file is in the same list, so a successful upload deletes
                // it too.
                Debug.error("TRACKING", "Failed to read persisted tracking events from " + file.getName(), e);
            }
        }
        return events;
    }

    private void readPersistedEventsFromFile(File file, List<JSONObject> events, Set<String> encounteredIds)
            throws JSONException {
        String content = FileUtils.readTextOrNull(file);
        // A null read yields no events, so the file is skipped without failing the others.
        if (content == null) {
            return;
        }
        JSONArray persisted = new JSONArray(content);
        for (int i = 0; i < persisted.length(); i++) {
            JSONObject event = persisted.getJSONObject(i);
            // optString returns an empty string when eventId is missing, which the next check
            // relies on.
            String id = event.optString("eventId");

            // Events without an id cannot be compared, so each one is kept even if it repeats.
            if (id.isEmpty()) {
                events.add(event);
                continue;
            }

            if (!encounteredIds.contains(id)) {
                events.add(event);
            }

            // Adding the id after the check means only the first copy of each id is kept; later
            // copies are skipped.
            encounteredIds.add(id);
        }
    }

    private void deletePersistedFiles(List<File> files) {
        try {
            // The boolean result of delete() is not checked, so a file that fails to delete is
            // read again on the next upload.
            for (File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            Debug.error("TRACKING", "Failed to delete persisted tracking events", e);
        }
    }

}
