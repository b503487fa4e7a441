/*
 * Walks through the settings screen opened from the login page with no one logged in. Its web view
 * shows About, then Privacy Policy. Only the student's links show, and Downloads starts the
 * download screen. With cheats mode on and the screen reopened, the full link list shows, the
 * navigation links start their activities, and a form link replaces the document with its form.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.velvevex.wisdom.settings.SettingsDriver.form;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.links;
import static org.velvevex.wisdom.settings.SettingsDriver.texts;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.facilities.cheats.Cheats;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsLinksTest {
    @Test
    public void documentsShowAndLinksFollowRoleAndCheatMode() {
        LoginPageActivity login = AppDriver.launch();
        // The settings button on the login page reaches Settings without a login.
        login.findViewById(R.id.settings_button).performClick();
        SettingsScreenActivity settings = AppDriver.follow(SettingsScreenActivity.class);

        WebView web = settings.findViewById(R.id.content_web_view);
        // The loaded HTML is checked for its heading. About is shown as soon as the screen opens,
        // with no tap.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>About Wisdom</h2>"));
        settings.findViewById(R.id.link_privacy_policy).performClick();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Privacy Policy</h2>"));

        // No one logged in: the student's links only
        assertEquals(List.of("Downloads", "Exit"), links(settings));
        link(settings, "Downloads", 0).performClick();
        // getNextStartedActivity reads the intent Robolectric recorded; the download screen itself
        // is not run.
        assertEquals(DownloadActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The mode is set before the screen is reopened, so the new screen is built with it. The
        // longer list holds two Downloads links, and the second one opens the form.
        Cheats.setMode("cheats", true);
        settings = AppDriver.follow(reopen(login));
        assertEquals(List.of("Downloads", "Episodes Order", "Daily Routine", "Network", "Downloads",
                "Development Modes", "Login", "Check Messages", "Update App Version", "Exit"), links(settings));
        link(settings, "Episodes Order", 0).performClick();
        assertEquals(EpisodeListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        link(settings, "Daily Routine", 0).performClick();
        assertEquals(MaintenanceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A form link shows its form in place of the document
        link(settings, "Development Modes", 0).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.content_web_view).getVisibility());
        assertEquals(View.VISIBLE, form(settings).getVisibility());
        assertTrue(texts(form(settings)).contains("skipMaintenanceUserSync"));
    }

    /**
     * Taps the settings button, then returns the class for AppDriver.follow, so the tap happens
     * before follow looks for the started screen.
     */
    private static Class<SettingsScreenActivity> reopen(LoginPageActivity login) {
        login.findViewById(R.id.settings_button).performClick();
        return SettingsScreenActivity.class;
    }
}
