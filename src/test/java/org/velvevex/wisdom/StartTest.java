/*
 * Launches the app in landscape and checks the state after the loading screen hands over to the
 * login screen. Every registered facility must report both setup and initialization, and the login
 * form must be in place.
 */
package org.velvevex.wisdom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.wisdom.activities.login.LoginFormCard;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.facilities.FacilityRegistry;
import org.velvevex.wisdom.facilities.WisdomFacility;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {
    @Test
    public void launcherInitializesEveryFacilityAndOpensTheLoginForm() {
        LoginPageActivity login = AppDriver.launch();

        FacilityRegistry registry = FacilityRegistry.getInstance();
        // The registry's own name list drives the loop, so each facility it holds is checked, and
        // a failure message names the one that failed.
        for (String name : registry.getFacilityNames()) {
            WisdomFacility facility = registry.getFacility(name);
            assertTrue(name + " is initialized", facility.isSetup() && facility.isInitialized());
        }
        // The region's login form is the sticker card
        assertTrue(login.findViewById(R.id.login_button).isShown());
        // The cast is needed because findViewById returns a View. The card must be the container's
        // first child.
        assertTrue(((android.view.ViewGroup) login.findViewById(R.id.login_form_container)).getChildAt(0) instanceof LoginFormCard);
    }
}
