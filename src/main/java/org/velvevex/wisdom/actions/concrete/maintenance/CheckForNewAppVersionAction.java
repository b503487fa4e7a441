/*
 * Checks whether a newer app build is published and, on API 33 or higher, downloads it through the
 * system download service and opens the package installer. doExecute fetches descriptor info, and
 * handleMainDescriptorDownloaded compares versions. downloadRemoteVersion then enqueues the file
 * via triggerDownloadApk and registers an ApkDownloadCompleteReceiver, whose success callback
 * calls startApkInstallation. The static duringDownload flag is set when a check starts and
 * cleared when it ends with a message or the installer is about to open, so a second check cannot
 * overlap. The download and the install step share the fixed file update.apk in the app's external
 * downloads folder.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import java.io.File;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.Resolving;
import org.velvevex.wisdom.utils.TimingUtils;

public class CheckForNewAppVersionAction extends WisdomAction
{
	/**
	 * This flag is static, so it is shared by every instance. It is true from the start of a check
	 * until a message is shown or installation begins.
	 */
	private static boolean duringDownload = false;
	
	public CheckForNewAppVersionAction()
	{
		super("CheckForNewAppVersion");
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception
	{
		// A run is skipped silently if one is in progress or if TimingUtils reports this key as
		// too frequent for a 5000 ms window.
		if(duringDownload || TimingUtils.isTooFrequent("CheckForNewAppVersionAction", 5000L))
		{
			return;
		}
		
		duringDownload = true;
		DialogUtils.shortToast(activity, "Checking for new app version...");
		
		DescriptorManager descriptorManager = DescriptorManager.getInstance();
		// The first callback runs when descriptor info arrives. The second runs on failure and
		// must clear the flag so that later checks can proceed.
		descriptorManager.downloadDescriptorsInfo(
			mainDescriptor -> handleMainDescriptorDownloaded(activity),
			() -> {
				duringDownload = false;
				showMessage(activity, "Failed to check for new version.");
			});
	}
	
	private void handleMainDescriptorDownloaded(WisdomActivity activity)
	{
		DescriptorManager descriptorManager = DescriptorManager.getInstance();
		GeneralConfigManager configManager = GeneralConfigManager.getInstance();
		
		String latestAppVersion = descriptorManager.getLatestKnownAvailableAppVersion();
		String appDownloadFilename = descriptorManager.getLatestKnownAppDownloadFilename();
		String currentAppVersion = configManager.getAppVersionName();
		if(latestAppVersion == null || appDownloadFilename == null ||
			currentAppVersion == null)
		{
			duringDownload = false;
			showMessage(activity, "Failed to check for new version.");
			return;
		}
		
		// Versions are compared as floats, with 0.0 as the fallback for text resolveFloat cannot
		// resolve. If "1.9" and "1.10" parse as decimals, 1.9 is not below 1.1, so no update is
		// offered.
		float latestVersion = Resolving.resolveFloat(latestAppVersion, 0.0f);
		float currentVersion = Resolving.resolveFloat(currentAppVersion, 0.0f);
		
		if(currentVersion >= latestVersion)
		{
			duringDownload = false;
			showMessage(activity, "No newer version found.");
		}
		else
		{
			// The receiver registration below uses Context.RECEIVER_NOT_EXPORTED, which exists
			// from API 33 (TIRAMISU). Older devices get a message instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				downloadRemoteVersion(activity, appDownloadFilename);
			}
			else
			{
				duringDownload = false;
				showMessage(
					activity,
					"Sorry, the Android version of this device, doesn't support downloading the new version from within the app.");
			}
		}
	}
	
	@RequiresApi(Build.VERSION_CODES.TIRAMISU)
	private void downloadRemoteVersion(WisdomActivity activity, String appDownloadFilename)
	{
		// Start the download and listen for its completion
		long downloadId = triggerDownloadApk(activity, appDownloadFilename);
		
		// The receiver is created after the download is enqueued. Its callback clears
		// duringDownload only on failure; on success, startApkInstallation clears it.
		ApkDownloadCompleteReceiver receiver = new ApkDownloadCompleteReceiver(
			downloadId,
			(success, errorMessage) -> {
				if (success) {
					DialogUtils.shortToast(
						activity,
						"Successfully downloaded new version, initiating installation...");
					startApkInstallation(activity);
				} else {
					duringDownload = false;
					showMessage(activity, "Failed to download new version.\n" + errorMessage);
				}
			});
		// Because it is registered as not exported, the receiver accepts broadcasts only from the
		// system or this app.
		activity.registerReceiver(
			receiver,
			new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
			Context.RECEIVER_NOT_EXPORTED);
	}
	
	private void startApkInstallation(WisdomActivity activity)
	{
		// This must name the same file that triggerDownloadApk set as the download destination.
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		if(!file.exists())
		{
			duringDownload = false;
			showMessage(activity, "Sorry, failed to find APK file after download");
			return;
		}
		else
		{
			// The check counts as finished once the file exists, even though the installer has not
			// opened yet.
			duringDownload = false;
		}
		
		// Create an Intent to install the APK (requires a FileProvider)
		Uri apkUri = FileProvider.getUriForFile(
			activity, activity.getPackageName() + ".fileprovider", file);
		// The installer needs a content URI from the FileProvider authority made of the package
		// name plus ".fileprovider", which must be declared in the manifest. Read permission on
		// that URI is granted to whichever app handles the intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	/**
	 * Builds the download URL by joining the downloadsBaseUrl parameter (or its default), "apps/"
	 * and the filename. It then returns the id the download service assigns to the request.
	 */
	private long triggerDownloadApk(WisdomActivity activity, String appDownloadFilename)
	{
		// URL of the new APK file
		String s3ApkUrl = FileUtils.combinePaths(
			getStringParameter("downloadsBaseUrl", "https://downloads.example/wisdom/"), "apps/", appDownloadFilename);
		
		// Local file the APK is saved to
		File apkFile = new File(
			activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		if(apkFile.exists())
		{
			apkFile.delete(); // Delete old copy if it exists
		}

		// Create a request to download the file
		android.app.DownloadManager.Request request =
			new android.app.DownloadManager.Request(Uri.parse(s3ApkUrl));
		request.setTitle("Updating App");
		request.setDescription("Downloading Sample-App Update");
		request.setNotificationVisibility(
			android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The destination is the file URI of update.apk, the same path startApkInstallation
		// checks.
		request.setDestinationUri(Uri.fromFile(apkFile));

		// Enqueue the request and get the download ID
		android.app.DownloadManager downloadManager =
			(android.app.DownloadManager)activity.getSystemService(
				Context.DOWNLOAD_SERVICE);
		if(downloadManager == null)
		{
			// The exception propagates out of downloadRemoteVersion and so out of the descriptor
			// callback.
			throw new IllegalStateException("DownloadManager not available");
		}
		return downloadManager.enqueue(request);
	}
}
