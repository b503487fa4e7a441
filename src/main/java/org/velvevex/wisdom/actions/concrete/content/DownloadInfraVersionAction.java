package org.velvevex.wisdom.actions.concrete.content;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;

/**
 * Downloads shared infra version.
 */
public class DownloadInfraVersionAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * The infra version to download.
	 */
	public static final String VERSION_PARAMETER = "version";

	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public DownloadInfraVersionAction() {
		super("DownloadInfraVersion");

		setConfig(new JsonObject());
	}

	/**
	 * Creates the action to download a specific infra version.
	 * @param version The infra version.
	 */
	public DownloadInfraVersionAction(String version) {
		this();

		setConfigParameter(VERSION_PARAMETER, version);
		setAutoFinish(false);
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		DownloadDao downloadDao = DownloadDao.getInstance();
		DownloadManager downloadManager = DownloadManager.getInstance();

		String version = getStringParameter(VERSION_PARAMETER, null);

		//
		// Validate
		//

		if ( version == null ) {
			error("Requested to download infra version, but the version was not specified");
			notifyEnded(false);
			return;
		}

		if ( downloadDao.isInfraDownloaded(version) ) {
			notifyEnded(true);
			return;
		}

		// This also ends as a success while the same version is still downloading, so a second
		// download of it is not started.
		if ( downloadDao.isInfraDownloadedOrDownloading(version) ) {
			notifyEnded(true);
			return;
		}

		//
		// Download
		//

		boolean ended;

		try {
			info("Downloading infra version " + version + " ...");
			downloadManager.downloadInfraVersion(version);
			info("Successfully downloaded infra version " + version);
			// Success means downloadInfraVersion returned without an IOException.
			ended = true;
		} catch (IOException ex) {
			error("Failed to download infra version " + version, ex);
			downloadDao.markInfraDownloadFailed(version);
			ended = false;
		}

		//
		// Done
		//

		notifyEnded(ended);
	}
}
