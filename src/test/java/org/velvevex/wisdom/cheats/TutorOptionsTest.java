/*
 * Drives the game screen's teacher-options button through two cheat dialogs. A code from another
 * school closes the prompt and opens nothing. SUN001's code opens a dialog titled "Tutor actions"
 * with four actions in a fixed order, and choosing the first of them adds one anchor to the Main
 * map. Each dialog is reached and answered through CheatUi, and the stub server is stopped after
 * the test.
 */
package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.maps.MapDao;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TutorOptionsTest {
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void onlyTheSchoolsTutorCodeOpensTheTutorActions() throws Exception {
        AppDriver.startServer();
        LoginPageActivity login = AppDriver.launch();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(login, "student1", "pass1234");
        GameActivity game = AppDriver.follow(GameActivity.class);

        // Another school's code is refused
        game.findViewById(R.id.button_teacher_options).performClick();
        Dialog prompt = CheatUi.dialog();
        CheatUi.answer(prompt, "1357");
        // The latest dialog is still the refused prompt, so its not showing means no tutor dialog
        // took its place.
        assertFalse(CheatUi.dialog().isShowing());

        // SUN001's code opens the tutor actions, which run on the map
        game.findViewById(R.id.button_teacher_options).performClick();
        CheatUi.answer(CheatUi.dialog(), "2468");
        Dialog tutor = CheatUi.dialog();
        assertEquals("Tutor actions", shadowOf(tutor).getTitle().toString());
        // The options are compared as a list, so both their wording and their order are checked.
        assertEquals(Arrays.asList("Allocate next episode", "Allocate next 5 episodes", "Level +10", "Level -10"), CheatUi.options(tutor));
        // The count is read just before the choice, so the check does not depend on how many
        // anchors login left; for example 3 before gives 4 after.
        int anchors = MapDao.getInstance().getAnchorCount("Main");
        CheatUi.choose(tutor, "Allocate next episode");
        assertEquals(anchors + 1, MapDao.getInstance().getAnchorCount("Main"));
    }
}
