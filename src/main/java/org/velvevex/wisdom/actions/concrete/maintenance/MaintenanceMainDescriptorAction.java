package org.velvevex.wisdom.actions.concrete.maintenance;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;

/**
 * Handles the downloading of the main data descriptor, containing
 * references and version info concerning all remote data descriptors.
 *
 */
public class MaintenanceMainDescriptorAction extends WisdomAction {

    /**
     * Not auto-finished: the download callback or the IOException handler ends the action through
     * notifyEnded.
     */
    public MaintenanceMainDescriptorAction() {
        super("MaintenanceMainDescriptor");
        setConfig(new JsonObject());
        setAutoFinish(false);
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();

        //
        // First of all we need to refresh the main descriptors info.
        //
        info("Downloading main meta-data descriptor...");

        // An IOException here ends the action as failed; failures reported by the download itself
        // go to the second callback.
        try {
            descriptorManager.downloadDescriptorsInfoSync(
                    success -> {
                        info("Successfully downloaded main meta-data descriptor.");

                        //
                        // Check for updates, triggering the proper actions as necessary.
                        //
                        if (success) triggerDescriptorUpdates();

                        notifyEnded(true);
                    },
                    () -> {
                        error("Failed to download main descriptor");
                        notifyEnded(false);
                    });
        } catch (IOException e) {
            error("Failed to download main descriptor", e);
            notifyEnded(false);
        }
    }

    /**
     * Publishes one MaintenanceUpdateDescriptorAction per key with a newer remote version; a key
     * with no entry in that action's record table makes it end as failed.
     */
    private void triggerDescriptorUpdates() {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();

        //
        // Check which descriptors have a new version available
        // and trigger the corresponding actions for updating.
        //
        for (String path : descriptorManager.getVersionedDescriptorKeys()) {

            if (descriptorManager.isNewerVersionToDownload(path)) {

                info("Found newer remote version for " + path);

                //
                // path is the key of the descriptor in the DescriptorManager
                //
                MaintenanceUpdateDescriptorAction updateAction =
                        new MaintenanceUpdateDescriptorAction(path);

                publishDerivedAction(updateAction);
            }
        }
    }

}
