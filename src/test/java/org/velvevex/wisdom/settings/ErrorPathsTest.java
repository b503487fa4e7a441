/*
 * Builds the Network settings form the way the screen does and checks that giving an integer
 * property a string is refused with an exception, while the stored value stays 20. Then, with the
 * stub server stopped, tapping Check Messages and Update App Version must each raise an alert with
 * its own failure text.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;
import static org.velvevex.wisdom.settings.SettingsDriver.waitForAlert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.settings.forms.Form;
import org.velvevex.wisdom.settings.forms.FormBuilder;
import org.velvevex.wisdom.settings.forms.FormDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ErrorPathsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void wrongTypedValueIsRefusedAndAnUnreachableServerIsReported() throws Exception {
        AppDriver.startServer();
        SettingsScreenActivity settings = logInAsCoordinator(AppDriver.launch());

        // The Network form as the screen builds and fills it
        FormDescriptor network = FileSystemManager.getInstance().readJsonFromAssets("config/settings/NetworkSettingsScreen.json", FormDescriptor.class);
        Form form = FormBuilder.getInstance().buildForm(settings, network);
        Facilities.initializeSettingsForm(form);
        // "30" is a String, not an integer, and the message names the rejected Java type.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> form.setValue("loginTimeoutSeconds", "30"));
        assertEquals("Invalid value type for integer property: java.lang.String", refused.getMessage());
        // After the refusal the form still holds its filled-in value.
        assertEquals(20, form.getValue("loginTimeoutSeconds"));

        // The server stops only after the form check, so both links that follow meet a server that
        // cannot be reached.
        StubServer.stop();
        link(settings, "Check Messages", 0).performClick();
        // Each alert is awaited before the next link is tapped, so the two failures cannot be
        // mixed up.
        waitForAlert("Failed to receive messages");
        link(settings, "Update App Version", 0).performClick();
        waitForAlert("Failed to check for new version.");
    }
}
