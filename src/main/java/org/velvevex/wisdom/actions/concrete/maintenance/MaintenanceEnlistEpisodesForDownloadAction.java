/*
 * Finds every registered episode that is either not downloaded or has a newer version than the
 * downloaded copy, and publishes a derived download action for each one, optionally capped at a
 * maximum count. doExecute walks the sorted episode names, shouldUpdate compares the registry's
 * latest version with the downloaded version, and enlistEpisodeForDownload publishes the episode
 * action after considerDownloadInfra has published any infra download it needs. The DownloadDao
 * and EpisodeRegistry singletons are read again in each helper rather than passed along.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.Collections;
import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.actions.concrete.content.DownloadEpisodeAction;
import org.velvevex.wisdom.actions.concrete.content.DownloadInfraVersionAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.Debug;

public class MaintenanceEnlistEpisodesForDownloadAction extends WisdomAction {
    // Non-positive value means no limit on enlisted downloads and updates.
    private final int maxDownloads ;

    public MaintenanceEnlistEpisodesForDownloadAction(int maxDownloads) {
        super("MaintenanceEnlistEpisodesForDownload");
        this.maxDownloads = maxDownloads ;
        setAutoFinish(true);
    }

    /**
     * The -1 default is non-positive, so this constructor enlists every episode that needs work.
     */
    public MaintenanceEnlistEpisodesForDownloadAction() {
        this(-1);
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        DownloadDao downloads = DownloadDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        info("Checking for episodes that needs to be downloaded or updated.");

        List<String> episodeNames = registry.getEpisodeNames();
        // Sorting by name means that, under a cap, the episodes enlisted first are the
        // alphabetically earliest ones.
        Collections.sort(episodeNames);

        // The require counters count every episode that needs work, while the enlisted counters
        // count only those actually published, so the report can show how many were left out by
        // the cap.
        int requireDownload = 0, requireUpdate = 0;
        int downloadsEnlisted = 0, updatesEnlisted = 0;

        for (String episodeName : episodeNames) {
            if (!downloads.isDownloaded(episodeName)) {
                requireDownload++;

                // The cap applies to downloads and updates together, and the counter is raised
                // before this check. For example, with maxDownloads 2 and three episodes needing
                // work, the third makes the sum 3 and is skipped, but it is still counted.
                if (maxDownloads > 0 && requireDownload + requireUpdate > maxDownloads) {
                    continue;
                }

                downloadsEnlisted ++;
                enlistEpisodeForDownload(episodeName, false);
            } else if (shouldUpdate(episodeName)) {
                requireUpdate++;

                if (maxDownloads > 0 && requireDownload + requireUpdate > maxDownloads) {
                    continue;
                }

                updatesEnlisted ++;
                enlistEpisodeForDownload(episodeName, true);
            }
        }

        reportOutcome(requireDownload, requireUpdate, downloadsEnlisted, updatesEnlisted);

    }

    /**
     * Returns true only when both versions are known and VersionInfo.isNewer reports the latest
     * one as newer. A missing version is logged as an error and treated as no update, so one bad
     * entry does not stop the loop.
     */
    private boolean shouldUpdate(String episodeName) {
        DownloadDao downloads = DownloadDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        VersionInfo latest = registry.getLatestEpisodeVersionInfo(episodeName);
        VersionInfo current = downloads.getDownloadedEpisodeVersionInfo(episodeName);
        if (latest == null) {
            error("No latest version specified for episode " + episodeName, null);
            return false;
        }

        if (current == null) {
            error("Episode " + episodeName + " is downloaded, but no version is found", null);
            return false;
        }

        boolean result = VersionInfo.isNewer(latest, current);
        if (result) {
            Debug.info("UPDATES", "Remote is newer " + episodeName +
                    " remote: " + latest + " local: " + current);
        }
        return result;
    }

    private void reportOutcome(int requireDownload, int requireUpdate, int downloadsEnlisted, int updatesEnlisted) {
        // Both totals are zero only when no episode needed work, so a single message replaces the
        // two per-kind lines.
        if (requireDownload + requireUpdate == 0) {
            info("No episodes require to be downloaded or updated.");
            return;
        }

        if (requireDownload > 0) {
            info (requireDownload + " episodes required to be downloaded, enlisted " + downloadsEnlisted);
        }

        if (requireUpdate > 0) {
            info (requireUpdate + " episodes required to be updated, enlisted " + updatesEnlisted);
        }
    }

    private void enlistEpisodeForDownload(String episodeName, boolean isUpdate) {
        // The infra action is published before the episode action, so it comes first in the
        // published order.
        considerDownloadInfra(episodeName);

        publishDerivedAction(new DownloadEpisodeAction(episodeName, isUpdate));
    }

    /**
     * Publishes an infra download for the episode's latest infra version unless that version is
     * already downloaded; a missing infra version is logged and skipped without blocking the
     * episode download.
     */
    private void considerDownloadInfra(String episodeName) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        DownloadDao downloads = DownloadDao.getInstance();

        String infraVersion = registry.getLatestEpisodeVersionInfo(episodeName).infraVersion;

        if (infraVersion == null) {
            error("Infra version of " + episodeName + " is not specified.");
            return;
        }

        if (downloads.isInfraDownloaded(infraVersion)) {
            return;
        }

        publishDerivedAction(new DownloadInfraVersionAction(infraVersion));
    }
}
