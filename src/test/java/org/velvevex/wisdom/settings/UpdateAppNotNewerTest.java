/*
 * Checks that Update App Version reports that no newer version exists and requests no download
 * when the server's newest app file matches the installed version. It builds its own server data
 * folder from the shared stub data. It copies the users and the episode descriptors and adds a
 * single app file.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;
import static org.velvevex.wisdom.settings.SettingsDriver.waitForAlert;

import android.app.DownloadManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UpdateAppNotNewerTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void sameVersionAsInstalledSaysSo() throws Exception {
        // The stand-in's data with 1.40, the installed version, as its newest app
        Path root = data.getRoot().toPath(), stub = Path.of("stubs/server/data");
        // users.json is copied so coordinator1 can still log in against this data.
        Files.copy(stub.resolve("users.json"), root.resolve("users.json"));
        Files.createDirectories(root.resolve("content/apps"));
        // The app file holds a single byte, and the test expects it never to be downloaded.
        Files.write(root.resolve("content/apps/wisdom-1.40.apk"), new byte[] {1});
        Files.createDirectories(root.resolve("content/descriptors"));
        // Try-with-resources closes the directory listing stream, and the method reference lets
        // the for-each loop walk it.
        try (var files = Files.list(stub.resolve("content/descriptors"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, root.resolve("content/descriptors").resolve(file.getFileName()));
            }
        }
        StubServer.start(8443, data.getRoot());
        SettingsScreenActivity settings = logInAsCoordinator(AppDriver.launch());

        link(settings, "Update App Version", 0).performClick();
        waitForAlert("No newer version found.");
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Zero requests shows the update stopped at the alert and never enqueued a download.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
