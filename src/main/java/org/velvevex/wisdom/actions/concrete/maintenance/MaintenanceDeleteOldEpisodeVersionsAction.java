/*
 * Deletes the folders of older downloaded versions of one episode. The episode comes from the
 * constructor argument or, when that is null as with the no-argument constructor, from the
 * episodeName parameter. Without either, the action logs an error and does nothing.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.utils.Debug;

public class MaintenanceDeleteOldEpisodeVersionsAction extends WisdomAction
{
	private String episodeName;
	
	public static final String EPISODE_NAME = "episodeName";
	
	public MaintenanceDeleteOldEpisodeVersionsAction()
	{
		super("MaintenanceDeleteOldEpisodeVersions");
		this.setAutoFinish(true);
	}
	
	public MaintenanceDeleteOldEpisodeVersionsAction(String episodeName)
	{
		// Chaining to the no-argument constructor makes the tagged instance auto-finish as well.
		this();
		
		this.setTag("Delete old versions of " + episodeName);
		this.episodeName = episodeName;
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params)
	{
		String episodeNameValue = episodeName;
		if (episodeNameValue == null)
		{
			episodeNameValue = getStringParameter(EPISODE_NAME, null);
			if (episodeNameValue == null)
			{
				Debug.error("ACTION", "episodeName is not specified.");
				return;
			}
		}
		
		deleteOldVersions(episodeNameValue);
	}
	
	private void deleteOldVersions(String episodeName)
	{
		DownloadManager downloadManager = DownloadManager.getInstance();
		DownloadDao downloadDao = DownloadDao.getInstance();
		// hasOldVersions is checked first, so an episode without old versions is only logged.
		if (!downloadDao.hasOldVersions(episodeName))
		{
			Debug.info("ACTION", "Episode " + episodeName + " doesn't have old versions.");
			return;
		}
		
		List<String> oldVersions = downloadDao.getOldVersions(episodeName);
		// A null list is handled like an empty one, and nothing is deleted.
		if (oldVersions != null)
		{
			for(String version : oldVersions)
			{
				Debug.info("ACTION", "Deleting old version " + version);
				downloadManager.deleteEpisodeFolder(version, true);
			}
		}
	}
}
