/*
 * Checks that only the trigger sequence 3, 1, 4, 1, 5, tapped with short enough gaps, unlocks
 * cheats. It then uses the status, actions and skip-login buttons that appear. Each tap advances
 * the looper clock by 500 ms, which the instrumented cheat lock reads as elapsed time.
 */
package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.monitoring.MemoryMonitoringManager;

/** The cheat package is instrumented so that CheatLock's System.currentTimeMillis reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", instrumentedPackages = "org.velvevex.wisdom.facilities.cheats")
public class CheatUnlockTest {
    @Test
    public void onlyTheTimelySequenceUnlocksTheCheatButtons() {
        LoginPageActivity login = AppDriver.launch();

        // The right digits in the wrong order must not unlock.
        tap(login, 1, 2, 3, 4, 5);
        tap(login, 3, 1, 4, 1);
        // With the 500 ms after the fourth tap, the gap before the last tap is 3501 ms, which is
        // too slow to count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        tap(login, 5);
        assertFalse(Cheats.isMode("cheats"));
        assertTrue(CheatUi.cheatButtons(login).isEmpty());

        // The same sequence with 500 ms gaps unlocks.
        tap(login, 3, 1, 4, 1, 5);
        assertTrue(Cheats.isMode("cheats"));
        List<View> buttons = CheatUi.cheatButtons(login);
        // The four buttons are status, actions, skip login and agent, in that order.
        assertEquals(4, buttons.size());

        // System status: every facility, and each opens its state (memory monitoring runs since start-up)
        buttons.get(0).performClick();
        Dialog facilities = CheatUi.dialog();
        assertTrue(CheatUi.options(facilities).contains("MemoryMonitoringManager"));
        assertTrue(MemoryMonitoringManager.getInstance().isRunning());
        CheatUi.choose(facilities, "MemoryMonitoringManager");
        Dialog state = CheatUi.dialog();
        assertEquals("MemoryMonitoringManager", shadowOf(state).getTitle().toString());
        // Closing the state dialog leaves the facilities dialog open for the next choice.
        state.dismiss();

        // Actions: the actions of ActionsDescriptor.json
        CheatUi.choose(facilities, "Actions");
        Dialog actions = CheatUi.dialog();
        // There is one option for each registered action name.
        assertEquals(WisdomActionManager.getInstance().getActionNames().size(), CheatUi.options(actions).size());
        assertTrue(CheatUi.options(actions).contains("Allocate next 5 episodes"));
        actions.dismiss();

        // Skip Login: the development user on the map
        buttons.get(2).performClick();
        AppDriver.follow(GameActivity.class);
        // Skip login signs in the development user.
        assertEquals("developer", UserManager.getInstance().getCurrentUsername());
    }

    private static void tap(LoginPageActivity login, int... digits) {
        for (int digit : digits) {
            login.findViewById(CheatUi.TRIGGERS[digit - 1]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
