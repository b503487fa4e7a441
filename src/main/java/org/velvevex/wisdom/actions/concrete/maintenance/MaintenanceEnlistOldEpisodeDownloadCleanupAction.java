/*
 * Finds registry episodes that still have older downloaded versions and publishes a
 * MaintenanceDeleteOldEpisodeVersionsAction for each. The deletion itself is left to those
 * actions.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;

public class MaintenanceEnlistOldEpisodeDownloadCleanupAction extends WisdomAction
{
	public MaintenanceEnlistOldEpisodeDownloadCleanupAction()
	{
		super("MaintenanceEnlistOldEpisodeDownloadCleanup");
		setAutoFinish(true);
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception
	{
		DownloadDao downloadDao = DownloadDao.getInstance();
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		
		info("Checking for old episodes versions that can be deleted.");
		List<String> episodes = episodeRegistry.getEpisodeNames();
		for(String episode : episodes)
		{
			// Only episodes known to the registry are checked. The delete action checks
			// hasOldVersions again when it runs.
			if(downloadDao.hasOldVersions(episode))
			{
				info("Enlisting " + episode + " for cleanup.");
				publishDerivedAction(new MaintenanceDeleteOldEpisodeVersionsAction(episode));
			}
		}
	}
}
