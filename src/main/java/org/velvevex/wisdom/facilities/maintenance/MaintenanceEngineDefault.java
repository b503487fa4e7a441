/*
 * Runs a maintenance routine as a chain of actions, one at a time. start builds a role-specific
 * plan, and after a delay advance takes the next action and executes it. That action's end
 * listener schedules the next advance after a pause. Actions can enlist follow-up actions into a
 * separate queue, which is drained before the plan continues. A session number stamped on every
 * action, together with the isRunning flag, makes leftover callbacks and actions from a stopped or
 * earlier run do nothing. When both queues are empty, the routine ends and tracks a completion
 * event.
 */
package org.velvevex.wisdom.facilities.maintenance;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import org.velvevex.wisdom.actions.ActionEmptyListener;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.actions.concrete.maintenance.EnlistRecordingsToBeSentAction;
import org.velvevex.wisdom.actions.concrete.maintenance.MaintenanceEnlistItemsForDownloadAction;
import org.velvevex.wisdom.actions.concrete.maintenance.MaintenanceEnlistOldEpisodeDownloadCleanupAction;
import org.velvevex.wisdom.actions.concrete.maintenance.MaintenanceEnlistUsersForSyncAction;
import org.velvevex.wisdom.actions.concrete.maintenance.MaintenanceMainDescriptorAction;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.LogLevel;
import org.velvevex.wisdom.utils.LogMessage;
import org.velvevex.wisdom.utils.TimingUtils;

public class MaintenanceEngineDefault extends WisdomFacility implements MaintenanceEngine {

  /**
   * Incremented on each start. Actions are stamped with it so that any left over from an earlier
   * run are recognized and skipped.
   */
  private int sessionId;
  /**
   * Holds follow-up actions handed back by running actions; these run before the next plan step.
   */
  private final Queue<WisdomAction> executionQueue = new ArrayDeque<>();
  /**
   * Holds the fixed tasks chosen by role when start is called.
   */
  private final Queue<WisdomAction> executionPlan = new ArrayDeque<>();
  private MaintenanceParameters parameters;
  private Consumer<LogMessage> logger;
  /**
   * Volatile so that delayed callbacks and action listeners on other threads see stop and finish;
   * false makes all of them return early.
   */
  private volatile boolean isRunning = false;

  public MaintenanceEngineDefault(Context applicationContext) {
    super(FACILITY_NAME, applicationContext);
  }

  @Override
  public void start(MaintenanceParameters parameters, Consumer<LogMessage> logger) {
    // A call while a run is active is ignored, and the existing parameters and logger stay in
    // place.
    if(this.isRunning) {
      return;
    }
    this.sessionId += 1;
    this.isRunning = true;
    this.parameters = resolveParameters(parameters);
    this.logger = logger;
    // Both queues are cleared so nothing from a stopped run executes in this one.
    this.executionPlan.clear();
    this.executionQueue.clear();
    Debug.info("MAINTENANCE", "Starting the maintenance routine " + this.sessionId);
    addInitialTasks();
    // parameters is the same object resolveParameters filled in, so a zero initialDelay has
    // already become 50 here.
    TimingUtils.runLater(parameters.initialDelay, "StartMaintenance", () -> advance());
  }

  @Override
  public void stop() {
    // Pending delayed advances and listeners see false and stop; queued actions stay until the
    // next start clears them.
    this.isRunning = false;
    this.parameters = null;
    this.logger = null;
  }

  protected MaintenanceParameters resolveParameters(MaintenanceParameters params) {
    // Zero counts as unset: initialDelay 0 becomes 50 and delayBetweenTasks 0 becomes 10. The
    // passed object is changed in place.
    params.initialDelay = params.initialDelay == 0 ? 50 : params.initialDelay;
    params.delayBetweenTasks = params.delayBetweenTasks == 0 ? 10 : params.delayBetweenTasks;
    params.role = params.role == null ? UserRole.COORDINATOR : params.role;
    return params;
  }

  private void enqueue(WisdomAction action, String tag) {
    action.setTag(tag);
    action.setSessionId(this.sessionId);
    this.executionQueue.add(action);
  }

  private void enqueue(WisdomAction action) {
    action.setSessionId(this.sessionId);
    enqueue(action, null);
  }

  private void addInitialTasks() {
    // Any role other than these two adds no tasks, so the first advance finds both queues empty
    // and finishes.
    switch(this.parameters.role) {
      case COORDINATOR:
        addInitialTasksForCoordinator();
        break;
      case STUDENT:
        addInitialTasksForStudent();
        break;
    }
    // Plan actions are stamped with the current session so getNextActionFromQueue does not discard
    // them as stale.
    for(WisdomAction action : this.executionPlan) {
      action.setSessionId(this.sessionId);
    }
  }

  private void addInitialTasksForCoordinator() {
    this.executionPlan.add(new MaintenanceMainDescriptorAction());
    this.executionPlan.add(new MaintenanceEnlistOldEpisodeDownloadCleanupAction());
    this.executionPlan.add(new MaintenanceEnlistItemsForDownloadAction(20));
    this.executionPlan.add(new MaintenanceEnlistOldEpisodeDownloadCleanupAction());
    this.executionPlan.add(new EnlistRecordingsToBeSentAction(10));
    Context ctx = getApplicationContext();
    long delta = TimingUtils.sincePersistedTimestamp(ctx, "UpdateUserToken", false);
    // Sync users at most once every two days and once per session.
    if(delta > 172800000L && !TimingUtils.wasPerformedInCurrentSession("UpdateUserToken")) {
      this.executionPlan.add(new MaintenanceEnlistUsersForSyncAction());
      // The timestamp and session mark are taken when the sync is planned, not when it completes.
      TimingUtils.takePersistedTimestamp(ctx, "UpdateUserToken");
      TimingUtils.markPerformedInCurrentSession("UpdateUserToken");
    }
  }

  private void addInitialTasksForStudent() {
    this.executionPlan.add(new MaintenanceMainDescriptorAction());
    this.executionPlan.add(new MaintenanceEnlistItemsForDownloadAction(1));
    this.executionPlan.add(new MaintenanceEnlistOldEpisodeDownloadCleanupAction());
  }

  private void finishedMaintenanceRoutine() {
    if(!isRunning) {
      return;
    }
    // This is logged before parameters is cleared, because info reads parameters.reportProgress.
    info("Finished maintenance routine.");
    this.isRunning = false;
    this.parameters = null;
    EventTrackingManager.getInstance().trackMaintenanceDone();
  }

  private void advance() {
    if(!isRunning) {
      return;
    }
    WisdomAction action = getNextAction();
    if(action == null) {
      finishedMaintenanceRoutine();
      return;
    }
    executeAction(action);
  }

  private WisdomAction getNextAction() {
    if(!isRunning) {
      return null;
    }
    // Follow-up work takes priority, so everything a plan step enlisted runs before the next plan
    // step.
    WisdomAction action = getNextActionFromQueue(this.executionQueue);
    if(action != null) {
      return action;
    }
    action = getNextActionFromQueue(this.executionPlan);
    return action;
  }

  private WisdomAction getNextActionFromQueue(Queue<WisdomAction> actions) {
    if(actions.isEmpty()) {
      return null;
    }
    while (!actions.isEmpty()) {
      try {
        WisdomAction action = actions.remove();
        // Actions from another session are dropped, and the loop moves on to the next one.
        if (action.getSessionId() != this.sessionId) {
          continue;
        }
        return action;
      } catch (Exception e) {
        Debug.error("MAINTENANCE", "Failed to get next action from queue");
        break;
      }
    }
    return null;
  }

  private void executeAction(WisdomAction action) {
    if(!isRunning) {
      return;
    }
    if(action.getSessionId() != this.sessionId) {
      // The action belongs to an earlier session; skip it.
      advance();
      return;
    }
    Debug.info("UPDATES", "Dequeue maintenance action " + action.getTagOrName());
    // Copied now so the callback never reads this.parameters, which stop and the finish path set
    // to null.
    final long interval = this.parameters.delayBetweenTasks;
    action.setListener(new ActionEmptyListener() {
      @Override
      public void onActionEnded(WisdomAction action, boolean successful) {
        // This listener runs after success and failure alike, so one failed task does not halt the
        // routine.
        if(!isRunning || action.getSessionId() != sessionId) {
          return;
        }
        // Wait between maintenance tasks before advancing.
        TimingUtils.runLater(interval, "Advance", () -> advance());
      }
    });
    // Actions enlist follow-up work through enqueue, which stamps it with the current session and
    // adds it to executionQueue.
    action.setActionAccumulator(MaintenanceEngineDefault.this::enqueue);
    action.setLogger(MaintenanceEngineDefault.this.logger);
    WisdomActionManager.getInstance().execute(null, action);
  }

  protected void info(String message) {
    Debug.info("ACTIONS", message);
    // Messages reach the caller's logger only when reportProgress is set; Debug always receives
    // them.
    if(this.logger != null && this.parameters.reportProgress) {
      this.logger.accept(new LogMessage(LogLevel.INFO, message));
    }
  }

  protected void error(String message, Exception e) {
    if(e == null) {
      Debug.error("ACTIONS", message);
    } else {
      Debug.error("ACTIONS", message, e);
    }
    if(this.logger != null && this.parameters.reportProgress) {
      this.logger.accept(new LogMessage(LogLevel.ERROR, message));
    }
  }
}
