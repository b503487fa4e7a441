/*
 * Base class for actions. execute first fills in a default descriptor and config if none were set,
 * optionally asks the user to confirm, then runs doExecute on the calling thread, or on a new
 * thread when async is set. Around doExecute it logs, times the run and notifies the listener of
 * start and end; any Throwable is logged, reported as a failed end and shown as a toast.
 * Subclasses read settings from the JSON config through the typed getters and can hand follow-up
 * actions to an accumulator, which stamps them with this action's session id.
 */
package org.velvevex.wisdom.actions;

import android.app.AlertDialog;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.LogLevel;
import org.velvevex.wisdom.utils.LogMessage;
import org.velvevex.wisdom.utils.TimingUtils;

public abstract class WisdomAction {
    private String name;
    private String tag;
    private int sessionId;
    private ActionListener listener;
    private boolean async;
    /**
     * When false, a successful run sends no end event here and the subclass must call notifyEnded
     * itself; failures are still reported by executeSync.
     */
    private boolean autoFinish = true;
    private JsonObject config;
    private ActionDescriptor descriptor;
    // Log sink
    private Consumer<LogMessage> logger;
    // Accessor to the action accumulator, necessary for
    // publishing derived actions
    private java.util.function.Consumer<WisdomAction> actionAccumulator;

    public WisdomAction() {
    }

    public WisdomAction(String name) {
        this.name = name;
    }
    public void setName(String name) { this.name = name; }
    protected void setAutoFinish(boolean autoFinish) { this.autoFinish = autoFinish; }

    public void setTag(String tag) { this.tag = tag; }
    public String getTag() { return tag; }
    /**
     * A set tag replaces the name in log, timing and toast messages.
     */
    public String getTagOrName() { return tag != null ? tag : name; }

    /**
     * Falls back to the plain name when there is no descriptor or it has no display name.
     */
    public String getDisplayName() {
        return descriptor != null &&
                descriptor.displayName != null ?
                descriptor.displayName :
                name;
    }
    public void setConfig(JsonObject config) {
        this.config = config;
    }
    /**
     * Edits the current config object, which is often the descriptor's own config object, so both
     * see the change.
     */
    public void setConfigParameter(String name, Object value) {
        JsonResolving.setValue(config, name, value);
    }

    public void setDescriptor(ActionDescriptor descriptor) {
        this.descriptor = descriptor;
    }
    protected void setAsync(boolean async) { this.async = async; }
    protected boolean isAsync() { return async; }
    public void setSessionId(int sessionId) { this.sessionId = sessionId; }
    public int getSessionId() { return sessionId; }

    public String getName() { return name; }
    protected JsonObject getConfig() { return config; }
    public ActionDescriptor getDescriptor() { return descriptor; }

    public void setLogger(Consumer<LogMessage> logger) {
        this.logger = logger;
    }

    public void setActionAccumulator(Consumer<WisdomAction> accumulator) {
        this.actionAccumulator = accumulator;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
    public void execute(WisdomActivity activity) {
        ensureDescriptorAndConfig();
        execute(activity, new ActionParameters());
    }
    public void execute(WisdomActivity activity, ActionParameters parameters) {
        ensureDescriptorAndConfig();
        // The prompt appears only with an activity and a non-blank message; without an activity
        // the action runs at once even if a message is set.
        String confirmMessage = descriptor.confirmMessage;
        if (activity != null && confirmMessage != null && !confirmMessage.isBlank()) {
            // Confirm runs the action from the dialog callback; Cancel only closes the dialog, so
            // a cancelled run sends no listener events.
            new AlertDialog.Builder(activity)
                    .setTitle("Confirm")
                    .setMessage(confirmMessage)
                    .setPositiveButton("Confirm", (di,i)->
                            executeAfterConfirm(activity, parameters))
                    .setNegativeButton("Cancel", (di,i)->
                            di.dismiss())
                    .show();
        } else {
            executeAfterConfirm(activity, parameters);
        }
    }
    /**
     * Actions made in code rather than from JSON get a descriptor named after their class, with an
     * empty config and no prompt; an already set config is kept.
     */
    private void ensureDescriptorAndConfig() {
        if (descriptor == null) {
            descriptor = new ActionDescriptor();
            descriptor.name = this.getClass().getSimpleName();
            descriptor.classname = this.getClass().getName();
            descriptor.config = new JsonObject();
            descriptor.confirmMessage = null;
        }
        if (config == null) {
            setConfig(descriptor.config);
        }
    }
    private void executeAfterConfirm(WisdomActivity activity, ActionParameters parameters) {
        // Each async run starts a new thread, so execute returns at once and doExecute and the
        // listener calls happen off the caller's thread.
        if (isAsync()) {
            new Thread(()-> executeSync(activity, parameters)).start();
        } else {
            executeSync(activity, parameters);
        }
    }
    private void executeSync(WisdomActivity activity, ActionParameters parameters) {
        String tagOrName = getTagOrName();
        try {
            // This one string keys both the log line and the stopwatch start and stop.
            String key = "Executing action '" + tagOrName + "'";
            Debug.info("ACTION", key);
            notifyStarted();
            TimingUtils.stopwatchStart(key);
            doExecute(activity, parameters);
            TimingUtils.stopwatchStop(key, true, "ACTION");
            if (autoFinish) {
                notifyEnded(true);
            }
        } catch (Throwable ex) {
            String msg = "Failed to execute action '"+tagOrName+"': " + ex.getMessage();
            Debug.error("DESCRIPTORS", msg, ex);
            notifyEnded(false);
            if (activity != null) {
                // Toasts need the UI thread, which matters when this runs on an async thread.
                TimingUtils.runInUiThread(()->
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
            }
        }
    }

    protected void notifyStarted() {
        // Reading the field once into a local keeps a concurrent setListener from changing it
        // between the check and the call.
        ActionListener listener = this.listener;
        if (listener != null) {
            listener.onActionStarted(this);
        }
    }
    protected void notifyEnded(boolean result) {
        ActionListener listener = this.listener;
        if (listener != null) {
            listener.onActionEnded(this, result);
        }
    }
    /**
     * Derived actions take this action's session id before going to the accumulator; with no
     * accumulator they are only logged and dropped.
     */
    protected void publishDerivedAction(WisdomAction action) {
        if (actionAccumulator != null) {
            action.setSessionId(this.sessionId);
            actionAccumulator.accept(action);
        } else {
            Debug.error("ACTIONS", "Action "+this+" requests to publish a derived  action " + action + " but it's action accumulator is not set.");
        }
    }
    protected abstract void doExecute(WisdomActivity activity, ActionParameters actionParameters) throws Exception;

    protected boolean getBooleanParameter(String fieldName, boolean defaultValue) {
        return JsonResolving.resolveBoolean(config, fieldName, defaultValue);
    }
    protected String getStringParameter(String fieldName, String defaultValue) {
        return JsonResolving.resolveString(config, fieldName, defaultValue);
    }
    protected int getIntParameter(String fieldName, int defaultValue) {
        return JsonResolving.resolveInt(config, fieldName, defaultValue);
    }
    protected float getFloatParameter(String fieldName, float defaultValue) {
        return JsonResolving.resolveFloat(config, fieldName, defaultValue);
    }

    /**
     * Does nothing without an activity; the dialog is posted to the UI thread so async runs can
     * use it.
     */
    protected void showMessage(WisdomActivity activity, String msg) {
        if (activity == null) {
            return;
        }
        TimingUtils.runInUiThread(()->{
            DialogUtils.showAlertDialog(activity, msg);
        });
    }
    protected void info(String msg) {
        Debug.info("ACTIONS", msg);
        Consumer<LogMessage> logger = this.logger;
        if (logger != null) {
            logger.accept(new LogMessage(LogLevel.INFO, msg));
        }
    }
    protected void error(String msg) {
        error(msg, null);
    }
    /**
     * Messages with an exception are logged under the DESCRIPTORS tag, others under ACTIONS; the
     * sink gets only the text, not the exception.
     */
    protected void error(String msg, Exception ex) {
        if (ex == null) {
            Debug.error("ACTIONS", msg);
        } else {
            Debug.error("DESCRIPTORS", msg, ex);
        }
        Consumer<LogMessage> logger = this.logger;
        if (logger != null) {
            logger.accept(new LogMessage(LogLevel.ERROR, msg));
        }
    }

}
