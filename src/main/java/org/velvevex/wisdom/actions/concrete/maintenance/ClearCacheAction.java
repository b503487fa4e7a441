/*
 * Frees cached data by first logging the current size of the cache folders. On the UI thread it
 * then clears the web view cache, temporary download files and cache folders, and reports how much
 * was released.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import android.content.Context;
import android.webkit.WebView;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.utils.CacheUtils;
import org.velvevex.wisdom.utils.DownloadUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class ClearCacheAction extends WisdomAction
{
	/**
	 * This is 1,048,576. Sizes are divided by it with integer division, so 1,572,864 bytes is
	 * reported as 1 MB.
	 */
	private static final long BYTES_IN_MEGABYTE = (1024 * 1024);
	
	public ClearCacheAction()
	{
		super("ClearCache");
	}
	
	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params)
	{
		Context context = activity.getApplicationContext();
		
		info("Cache folders hold " + (CacheUtils.computeCacheFoldersSize(context) / BYTES_IN_MEGABYTE) + " MB");
		
		// A WebView must be created and used on the UI thread, so all the clearing runs there.
		TimingUtils.runInUiThread(() -> {
			clearWebViewCache(activity);
			DownloadUtils.clearTemporaryDownloadFiles(context);
			long bytesReleased = CacheUtils.clearCacheFolders(context);
			
			showMessage(activity, "Cleared the cache, "
				+ (bytesReleased / BYTES_IN_MEGABYTE) + " MB of cache folders released.\n"
				+ "The first episode played now will be as slow as it is on a "
				+ "device whose cache was just cleared.");
		});
	}
	
	private void clearWebViewCache(WisdomActivity activity)
	{
		try
		{
			// A throwaway WebView gives access to clearCache, whose cache is per application and
			// so covers all the app's web views. Passing true also removes disk files, and the
			// view is destroyed right after.
			WebView tempWebView = new WebView(activity);
			tempWebView.clearCache(true);
			tempWebView.destroy();
		}
		catch(Exception ex)
		{
			error("Failed to clear the cache of the web-view", ex);
		}
	}
}
