/*
 * Deletes each downloaded infra version that the download manager reports as invalid, logging each
 * one it removes. Versions that pass isInfraDownloadValid are left in place.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import com.google.gson.JsonObject;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;

public class MaintenanceCleanupInvalidDownloadsAction extends WisdomAction
{
	public MaintenanceCleanupInvalidDownloadsAction()
	{
		super("MaintenanceCleanupInvalidDownloads");
		setConfig(new JsonObject());
		setAutoFinish(true);
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params)
	{
		DownloadManager downloadManager = DownloadManager.getInstance();
		List<String> versions = downloadManager.listDownloadedInfraVersions();
		for(String version : versions)
		{
			if(!downloadManager.isInfraDownloadValid(version))
			{
				info("Found corrupted infra version " + version + ", deleting it.");
				downloadManager.deleteInfraVersion(version);
			}
		}
	}
}
