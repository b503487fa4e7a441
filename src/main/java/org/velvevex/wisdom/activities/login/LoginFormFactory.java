/*
 * Picks the login form class named by the current region's configuration.
 */
package org.velvevex.wisdom.activities.login;

import android.content.Context;

import org.velvevex.wisdom.data.regions.RegionInfo;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;

public class LoginFormFactory {

    public static final String DEFAULT_FORM_TYPE = "Simple";

    /**
     * "SafariAnimals" gives the card form; "Simple", any other name and an unset entry all give
     * the simple form.
     */
    public LoginForm createLoginForm(Context context) {
        String formType = resolveFormType();
        switch (formType) {
            case "Simple":
                return new LoginFormSimple(context);
            case "SafariAnimals":
                return new LoginFormCard(context);
        }
        return new LoginFormSimple(context);
    }

    /**
     * Looks up the region named in the general configuration and returns its loginForm, or
     * DEFAULT_FORM_TYPE when that is null.
     */
    private String resolveFormType() {
        String regionName = GeneralConfigManager.getInstance().getRegionName();
        RegionInfo regionInfo = RegionRegistry.getInstance().getRegionInfo(regionName);
        if (regionInfo.loginForm == null) { return DEFAULT_FORM_TYPE; }
        return regionInfo.loginForm;
    }

}
