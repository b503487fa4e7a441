/*
 * Runs the whole update path against the stub server's data. The coordinator taps Update App
 * Version, and the app enqueues the newer app with the system DownloadManager. The test then plays
 * the system's part, because Robolectric's DownloadManager does not fetch files. After the
 * completion broadcast, the app is expected to hand the package to the installer through its file
 * provider.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UpdateAppVersionTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        AppDriver.startServer();
        SettingsScreenActivity settings = logInAsCoordinator(AppDriver.launch());

        link(settings, "Update App Version", 0).performClick();
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // (the app registers its completion receiver right after it enqueues the request)
        AppDriver.waitUntil("the download request", () -> shadowOf(downloads).getRequestCount() == 1
                && shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)), 20000);

        // The system's part: fetch the file to where the request says, then announce the completion
        long id;
        // After the wait the shadow holds exactly one request, so the first row of an unfiltered
        // query gives its id.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        // The request must target the stub server's CDN path on local port 8443 for the 1.41 file.
        assertEquals("https://127.0.0.1:8443/cdn/apps/wisdom-1.41.apk", request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        // The file is really fetched from the stub server, so real bytes land at the destination
        // the app chose.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id extra matches what real completion broadcasts carry, and idling lets the
        // registered receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the file provider, not the raw destination path of
        // the request.
        assertEquals("content://org.velvevex.wisdom.fileprovider/downloads/update.apk", install.getData().toString());
    }
}
