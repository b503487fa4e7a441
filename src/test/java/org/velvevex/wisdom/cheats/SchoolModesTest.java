/*
 * Checks that a school's modes take effect at login. Before logging in, the test rewrites SUN001's
 * mode list in the school record. It then checks three things read after login: the adaptive
 * engine's type, the Main map's anchor count, and whether the game screen has an avatar hub view.
 * The stub server is stopped after each test, so the next test starts from no running server.
 */
package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngineNew;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SchoolModesTest {
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void theSchoolsModesApplyAtLoginAndNewAdaptiveSwapsTheEngine() throws Exception {
        AppDriver.startServer();
        LoginPageActivity login = AppDriver.launch();
        // SUN001 as the descriptor gives it (enableFeatureDressUp), plus newAdaptive
        SchoolDao.getInstance().getByCode("SUN001").enableModes = new String[] {"enableFeatureDressUp", "newAdaptive"};
        AppDriver.setWifi(true);
        // The modes were set just above, before this login, because the checks below read what the
        // login applies.
        AppDriver.typeLogin(login, "student1", "pass1234");
        GameActivity game = AppDriver.follow(GameActivity.class);

        // The instanceof check tells the new engine apart from the default one behind the same
        // getInstance() call.
        assertTrue(AdaptiveEngine.getInstance() instanceof AdaptiveEngineNew);
        assertEquals(3, MapDao.getInstance().getAnchorCount("Main"));
        assertNotNull(game.findViewById(R.id.avatar_hub));
    }
}
