/*
 * Waits for the system download service to report that one particular download has finished, then
 * reads that download's status and hands the outcome to a callback as a success flag plus an error
 * text. The receiver is built with the download id to watch for and the callback. Broadcasts
 * carrying any other id are ignored. The first matching broadcast unregisters the receiver before
 * the status query runs.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.function.BiConsumer;

public class ApkDownloadCompleteReceiver extends BroadcastReceiver
{
	private final long expectedDownloadIdentifier;
	private final BiConsumer<Boolean, String> resultConsumer;
	
	public ApkDownloadCompleteReceiver(long expectedDownloadIdentifier, BiConsumer<Boolean, String> resultConsumer)
	{
		this.expectedDownloadIdentifier = expectedDownloadIdentifier;
		this.resultConsumer = resultConsumer;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without the id extra yields -1, so it falls through unless the watched id is
		// itself -1.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (downloadId == expectedDownloadIdentifier)
		{
			// Unregister this receiver immediately to ensure it's called only
			// once for our download.
			try
			{
				context.unregisterReceiver(this);
			}
			catch (Exception ignored) {}
			// The status check still runs if unregistering threw.
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (manager == null)
			{
				resultConsumer.accept(false, "DownloadManager unavailable");
				return;
			}
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(expectedDownloadIdentifier);
			try (Cursor cursor = manager.query(query))
			{
				// An empty cursor means the download service no longer knows this id.
				if(cursor.moveToFirst())
				{
					int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
					if(status == DownloadManager.STATUS_SUCCESSFUL)
					{
						resultConsumer.accept(true, null);
					}
					else
					{
						// For any status other than success, the reason column is read as text and
						// passed on as the error message.
						resultConsumer.accept(false, cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
					}
				}
				else
				{
					resultConsumer.accept(false, "Download not found");
				}
			}
			catch (Exception ex)
			{
				// Any exception from the query or the column lookups, including
				// getColumnIndexOrThrow's, becomes a failure whose text is the exception message,
				// which may be null.
				resultConsumer.accept(false, ex.getMessage());
			}
		}
	}
}
