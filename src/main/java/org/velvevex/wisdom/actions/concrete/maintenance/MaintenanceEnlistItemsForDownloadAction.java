/*
 * Compares the episode registry with local downloads and publishes derived actions to download
 * missing episodes, update outdated ones and fetch the infra versions they need. Downloaded infra
 * versions that fail validation are re-queued first. Episodes are then visited in sorted name
 * order, with missing and outdated episodes sharing one cap, maxDownloads. Counts of what was
 * needed and what was enlisted are logged at the end.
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
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.Debug;

public class MaintenanceEnlistItemsForDownloadAction extends WisdomAction
{
	/**
	 * This caps the combined episode download and update actions per run. Zero or negative means
	 * no cap, which the no-argument constructor selects with -1.
	 */
	private final int maxDownloads;
	
	public MaintenanceEnlistItemsForDownloadAction(int maxDownloads)
	{
		super("MaintenanceEnlistEpisodesForDownload");
		this.maxDownloads = maxDownloads;
		this.setAutoFinish(true);
	}
	
	public MaintenanceEnlistItemsForDownloadAction()
	{
		this(-1);
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception
	{
		DownloadDao downloadDao = DownloadDao.getInstance();
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		DownloadManager downloadManager = DownloadManager.getInstance();
		
		info("Checking for episodes that needs to be downloaded or updated.");
		int needsToBeDownloaded = 0;
		int needsToBeUpdated = 0;
		int enlistedActionForDownload = 0;
		int enlistedActionForUpdate = 0;
		
		List<String> episodes = episodeRegistry.getEpisodeNames();
		List<String> infraVersions = downloadManager.listDownloadedInfraVersions();
		
		// Sorting decides which episodes fall inside the cap: names earlier in sorted order are
		// enlisted first.
		Collections.sort(episodes);
		
		// Find which infra versions are not downloaded / corrupted, and enlist
		// them to be downloaded.
		for(String infraVersion : infraVersions)
		{
			// Only infra versions already on disk are checked here. Absent ones are handled per
			// episode in considerDownloadInfra.
			if(!downloadManager.isInfraDownloadValid(infraVersion))
			{
				publishDerivedAction(new DownloadInfraVersionAction(infraVersion));
			}
		}
		
		// Find which episodes are not downloaded at all or have the wrong version, and enlist
		// them to be downloaded or updated.
		for(String episodeName : episodes)
		{
			if(!downloadDao.isDownloaded(episodeName))
			{
				needsToBeDownloaded++;
				// The counters keep growing past the cap, so the report shows the full need. With
				// maxDownloads 2 and three missing episodes, the third brings the sum to 3 and is
				// counted but not enlisted.
				if(maxDownloads <= 0 || needsToBeDownloaded + needsToBeUpdated <= maxDownloads)
				{
					enlistedActionForDownload++;
					enlistEpisodeForDownload(episodeName, false);
				}
			}
			else if(shouldUpdate(episodeName))
			{
				needsToBeUpdated++;
				if(maxDownloads <= 0 || needsToBeDownloaded + needsToBeUpdated <= maxDownloads)
				{
					enlistedActionForUpdate++;
					enlistEpisodeForDownload(episodeName, true);
				}
			}
		}
		
		reportOutcome(
			needsToBeDownloaded,
			needsToBeUpdated,
			enlistedActionForDownload,
			enlistedActionForUpdate);
	}
	
	/**
	 * Returns true only when both versions are known and isNewer(latest, downloaded) holds. A
	 * missing version is logged and treated as needing no update.
	 */
	private boolean shouldUpdate(String episodeName)
	{
		DownloadDao downloadDao = DownloadDao.getInstance();
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		
		VersionInfo latestVersion = episodeRegistry.getLatestEpisodeVersionInfo(episodeName);
		VersionInfo downloadedVersion = downloadDao.getDownloadedEpisodeVersionInfo(episodeName);
		if(latestVersion == null)
		{
			error("No latest version specified for episode " + episodeName, null);
			return false;
		}
		
		if(downloadedVersion == null)
		{
			// Something must be wrong with our database. This shouldn't occur.
			error("Episode " + episodeName + " is downloaded, but no version is found", null);
			return false;
		}
		
		boolean isUpdated = VersionInfo.isNewer(latestVersion, downloadedVersion);
		if(isUpdated)
		{
			Debug.info("UPDATES",
				 "Remote is newer " + episodeName
					 + " remote: " + latestVersion
					 + " local: " + downloadedVersion);
		}
		return isUpdated;
	}
	
	private void reportOutcome(
		int needsToBeDownloaded, int needsToBeUpdated,
		int enlistedActionForDownload, int enlistedActionForUpdate)
	{
		// With nothing needed, one line is logged. Otherwise each nonzero kind is reported along
		// with how many were enlisted.
		if(needsToBeDownloaded + needsToBeUpdated == 0)
		{
			info("No episodes require to be downloaded or updated.");
		}
		else
		{
			if(needsToBeDownloaded > 0)
			{
				info(needsToBeDownloaded + " episodes required to be downloaded, enlisted " + enlistedActionForDownload);
			}
			if(needsToBeUpdated > 0)
			{
				info(needsToBeUpdated + " episodes required to be updated, enlisted " + enlistedActionForUpdate);
			}
		}
	}
	
	/**
	 * The infra check runs before the episode action, so any infra download is published ahead of
	 * the episode download.
	 */
	private void enlistEpisodeForDownload(String episodeName, boolean isUpdate)
	{
		considerDownloadInfra(episodeName);
		publishDerivedAction(new DownloadEpisodeAction(episodeName, isUpdate));
	}
	
	private void considerDownloadInfra(String episodeName)
	{
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		DownloadDao downloadDao = DownloadDao.getInstance();
		VersionInfo latestVersion = episodeRegistry.getLatestEpisodeVersionInfo(episodeName);
		// The needed infra version is taken from the registry's latest version info for the
		// episode, for both downloads and updates.
		String requiredInfraVersion = latestVersion.infraVersion;
		if(requiredInfraVersion == null)
		{
			error("Infra version of " + episodeName + " is not specified.");
			return;
		}
		
		// The infra action is published only when the DAO reports that version as not downloaded.
		// Each episode needing the same absent infra publishes its own DownloadInfraVersionAction.
		if(!downloadDao.isInfraDownloaded(requiredInfraVersion))
		{
			publishDerivedAction(new DownloadInfraVersionAction(requiredInfraVersion));
		}
	}
}
