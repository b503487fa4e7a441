/*
 * Brings one registered descriptor up to date: the path given at construction selects an
 * UpdateRecord from the static table, the DescriptorManager is asked whether a newer remote
 * version exists, and if so the descriptor is downloaded and handed to a handler for its type.
 * Each handler reloads the matching registry or engine and only then marks the local version as
 * applied. Auto-finish is off, so every branch ends with a notifyEnded call, and a handler failure
 * is turned into a failed end.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.DataDescriptor;
import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.schools.SchoolsDescriptor;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicyConfig;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.EpisodesIndexDescriptor;
import org.velvevex.wisdom.metadata.episodes.EpisodesMetaDataDescriptor;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.TimingUtils;

/**
 * Handles the updating of descriptors when necessary, checking for newer
 * versions on the server, downloading the descriptor and applying its
 * updated values.
 *
 */
public class MaintenanceUpdateDescriptorAction extends WisdomAction {

    /**
     * Keyed by the descriptor's key in the DescriptorManager; each record repeats that key as its
     * path and adds the schema class, a display name for logs and the remote file name.
     */
    private static final Map<String, UpdateRecord> UPDATE_RECORD_BY_PATH = new HashMap<>();

    static {
        //
        // Here we put all the correspondences between the descriptor's key in the
        // Descriptor Manager, their type and the remote path on the server
        //
        UPDATE_RECORD_BY_PATH.put("content/episodes/EpisodesIndex.json",
                new UpdateRecord(EpisodesIndexDescriptor.class, "Episodes Index", "content/episodes/EpisodesIndex.json", "EpisodesIndex.json"));

        UPDATE_RECORD_BY_PATH.put("content/episodes/EpisodesMetaData.json",
                new UpdateRecord(EpisodesMetaDataDescriptor.class, "Episodes Meta-Data", "content/episodes/EpisodesMetaData.json", "EpisodesMetaData.json"));

        UPDATE_RECORD_BY_PATH.put("content/episodes/SchoolsDescriptor.json",
                new UpdateRecord(SchoolsDescriptor.class, "School List", "content/episodes/SchoolsDescriptor.json", "SchoolsDescriptor.json"));

        UPDATE_RECORD_BY_PATH.put("content/episodes/AdaptivePolicyConfig.json",
                new UpdateRecord(AdaptivePolicyConfig.class, "Adaptive Policy", "content/episodes/AdaptivePolicyConfig.json", "AdaptivePolicyConfig.json"));
    }

    /**
     * The DescriptorManager key to update; it stays null when the no-arg constructor is used.
     */
    private String path;

    public MaintenanceUpdateDescriptorAction() {
        super("MaintenanceUpdateDescriptor");
        setConfig(new JsonObject());
        // Completion is reported through notifyEnded from the branches of doExecute and from the
        // download callbacks.
        setAutoFinish(false);
    }

    public MaintenanceUpdateDescriptorAction(String path) {
        this();
        this.path = path;
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) {

        // A null path or a key missing from the table gives null from HashMap.get, and the action
        // ends as failed without contacting the manager.
        UpdateRecord updateRecord = UPDATE_RECORD_BY_PATH.get(path);
        if (updateRecord == null) {
            notifyEnded(false);
            return;
        }

        DescriptorManager descriptorManager = DescriptorManager.getInstance();

        // For all four table entries the record's path equals its map key, so this is the same
        // string as the path field.
        String descriptorPath = updateRecord.path;
        // When the manager reports no newer remote version, the action ends as a success without
        // downloading.
        if (!descriptorManager.isNewerRemoteVersionAvailable(descriptorPath)) {
            info(updateRecord.displayName + " is up to date.");
            notifyEnded(true);
            return;
        }

        //
        // We need to download this descriptor.
        //
        info("Downloading " + updateRecord.displayName);
        // The version recorded under "LOCAL" is passed to the download together with the schema
        // class and both paths from the record.
        VersionInfo alreadyAppliedVersion = descriptorManager.getDescriptorVersion(descriptorPath, "LOCAL");
        try {
            // The success callback delegates to handleDescriptorDownloaded, which ends the action;
            // the failure callback ends it as failed.
            descriptorManager.downloadDescriptorSync(updateRecord.schema, descriptorPath, updateRecord.remotePath, alreadyAppliedVersion, descriptor -> {
                info("Successfully downloaded " + updateRecord.displayName + ", new version " +
                        descriptor.version + " " + descriptor.creationDate + " " + TimingUtils.formatDate(descriptor.creationDate));

                handleDescriptorDownloaded(updateRecord, descriptor);
            }, () -> {
                error("Failed to download " + updateRecord.displayName);
                notifyEnded(false);
            });
        } catch (IOException e) {

            //
            // Only logged for debugging; the action ends as failed.
            //
            Debug.error("DESCRIPTORS", "Failed to download descriptor " + descriptorPath, e);
            notifyEnded(false);
        }
    }

    /**
     * A new descriptor was downloaded, time to apply it and update the app state.
     *
     * @param updateRecord info about the downloaded descriptor.
     * @param descriptor   the new downloaded descriptor.
     */
    private void handleDescriptorDownloaded(UpdateRecord updateRecord, DataDescriptor descriptor) {

        String descriptorPath = updateRecord.path;

        // Any exception from a handler, including the IllegalStateException on a failed reload or
        // a ClassCastException from a cast, becomes a failed end with an error log.
        try {
            //
            // Actually updates the app with new data from the descriptor just downloaded.
            //
            updateDownloadedDescriptor(descriptorPath, descriptor);
            info("Successfully updated " + updateRecord.displayName);
            notifyEnded(true);
        } catch (Exception ex) {
            error("Failed to update " + updateRecord.displayName, ex);
            notifyEnded(false);
        }
    }

    /**
     * Time to update the app with information contained in the descriptor.
     *
     * @param descriptorPath the path of the locally registered descriptor.
     * @param descriptor     the new descriptor.
     */
    private void updateDownloadedDescriptor(String descriptorPath, DataDescriptor descriptor) {

        // The four cases mirror the four keys of UPDATE_RECORD_BY_PATH, so a new descriptor needs
        // both a table entry and a case here; a path with no case applies nothing and is still
        // reported as updated.
        switch (descriptorPath) {
            case "content/episodes/EpisodesIndex.json":
                handleEpisodesIndexNewVersion(descriptor);
                break;

            case "content/episodes/SchoolsDescriptor.json":
                handleSchoolsDescriptorNewVersion(descriptor);
                break;

            case "content/episodes/EpisodesMetaData.json":
                handleEpisodesMetaDataNewVersion(descriptor);
                break;

            case "content/episodes/AdaptivePolicyConfig.json":
                handleAdaptivePolicyNewVersion(descriptor);
                break;
        }
    }

    //
    // Descriptor-specific updates after download
    //

    protected void handleEpisodesIndexNewVersion(DataDescriptor descriptor) {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        // The cast relies on the record's schema class for this path being
        // EpisodesIndexDescriptor.
        EpisodesIndexDescriptor index = (EpisodesIndexDescriptor) descriptor;
        // The local version is marked applied only after the reload returns true; on false the
        // exception leaves it unmarked.
        if (!episodeRegistry.reloadEpisodesInfoFromIndex(index)) {
            Debug.error("ACTIONS", "Failed to update episodes index from new version.");
            throw new IllegalStateException("Failed to update episodes index from new version.");
        }

        //
        // Apply new version if successful
        //
        descriptorManager.markAppliedLocalVersion("content/episodes/EpisodesIndex.json");
        episodeRegistry.reloadEpisodesInfoFromIndex(index);
    }

    protected void handleSchoolsDescriptorNewVersion(DataDescriptor descriptor) {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();

        SchoolsDescriptor schoolsDescriptor = (SchoolsDescriptor) descriptor;
        // The school list is reset from the new descriptor first; only a true result lets the
        // version be marked applied.
        if (!SchoolDao.getInstance().resetSchools(schoolsDescriptor)) {
            Debug.error("ACTIONS", "Failed to update school list from new version.");
            throw new IllegalStateException("Failed to update school list from new version.");
        }

        //
        // Apply new version if school list has been updated
        //
        descriptorManager.markAppliedLocalVersion("content/episodes/SchoolsDescriptor.json");
    }

    protected void handleEpisodesMetaDataNewVersion(DataDescriptor descriptor) {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        EpisodesMetaDataDescriptor metaData = (EpisodesMetaDataDescriptor) descriptor;
        // The meta-data reload must succeed before the version is marked; on false the exception
        // leaves it unmarked and the action fails.
        if (!episodeRegistry.reloadEpisodesMetaData(metaData)) {
            Debug.error("ACTIONS", "Failed to update episodes meta data from new version.");
            throw new IllegalStateException("Failed to update episodes meta data from new version.");
        }

        //
        // Apply new version if successful
        //
        descriptorManager.markAppliedLocalVersion("content/episodes/EpisodesMetaData.json");
        episodeRegistry.reloadEpisodesMetaData(metaData);
    }

    protected void handleAdaptivePolicyNewVersion(DataDescriptor descriptor) {

        DescriptorManager descriptorManager = DescriptorManager.getInstance();

        AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();
        // This handler does not read the downloaded descriptor; it reruns setupAdaptivePolicy on
        // the engine and then marks the version applied.
        adaptiveEngine.setupAdaptivePolicy();

        //
        // Apply new version after the adaptive policy setup
        //
        descriptorManager.markAppliedLocalVersion("content/episodes/AdaptivePolicyConfig.json");
    }

}
