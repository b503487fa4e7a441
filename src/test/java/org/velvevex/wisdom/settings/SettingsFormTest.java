/*
 * Checks the Downloads settings form. It shows its normal fields and hides a cheat-only one. Each
 * edit goes straight into the DownloadManager facility's shared preferences. After a simulated
 * process restart, the facility's config is built from those saved values. The restart helper uses
 * reflection to clear the registry singleton and the application's set-up flag, so the launch that
 * follows runs start-up again.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.velvevex.wisdom.settings.SettingsDriver.find;
import static org.velvevex.wisdom.settings.SettingsDriver.form;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;
import static org.velvevex.wisdom.settings.SettingsDriver.texts;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.WisdomApplication;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.facilities.FacilityRegistry;
import org.velvevex.wisdom.facilities.downloads.DownloadManagerConfig;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsFormTest {
    @After
    public void stopServer() {
        // Stops the server that AppDriver.startServer began, so it does not outlive the test.
        StubServer.stop();
    }

    @Test
    public void aChangedSettingIsSavedAndAppliedAtTheNextStart() throws Exception {
        AppDriver.startServer();
        SettingsScreenActivity settings = logInAsCoordinator(AppDriver.launch());
        link(settings, "Downloads", 1).performClick(); // the form; the first "Downloads" opens the download screen

        List<String> labels = texts(form(settings));
        assertTrue(labels.contains("Parallel downloads"));
        assertFalse(labels.contains("Assign only downloaded episodes")); // cheat-only
        // The first EditText and the first switch in layout order are taken to be the worker count
        // and the auto-download toggle. The defaults asserted below, 2 and on, confirm that order.
        EditText workers = find(form(settings), EditText.class).get(0);
        SwitchMaterial autoDownload = find(form(settings), SwitchMaterial.class).get(0);
        assertEquals("2", workers.getText().toString());
        assertTrue(autoDownload.isChecked());

        workers.setText("-"); // a negative number's first key
        workers.setText("4");
        // One click turns the switch off from its checked default.
        autoDownload.performClick();
        // No save button is pressed, so reading the file directly shows that each change is stored
        // as it is made.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("facility_DownloadManager", Context.MODE_PRIVATE);
        // The defaults 0 and true make a missing key fail these asserts instead of passing by
        // chance.
        assertEquals(4, saved.getInt("maxDownloadWorkers", 0));
        assertFalse(saved.getBoolean("autoDownloadMetaData", true));

        restart();
        // The registry was dropped before this read, so the values 4 and false can only have come
        // from the stored preferences.
        DownloadManagerConfig config = Facilities.getFacility("DownloadManager").getConfig();
        assertEquals(4, config.maxDownloadWorkers);
        assertFalse(config.autoDownloadMetaData);
    }

    /**
     * What a new process would start with: no facility registry and an application not yet set up;
     * then the launcher runs the start-up path again over the same preferences.
     */
    private static void restart() throws Exception {
        Field registry = FacilityRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        // Setting the static field to null drops the current registry singleton.
        registry.set(null, null);
        Field initialized = WisdomApplication.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The flag is reset on the same Robolectric application object, which lives on across the
        // simulated restart.
        initialized.set(RuntimeEnvironment.getApplication(), false);
        AppDriver.launch();
    }
}
