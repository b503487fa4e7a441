/*
 * Static shortcuts over the shared FacilityRegistry: look up a facility by name, fill a settings
 * form from facilities' JSON configs, and change one facility property both in its stored
 * preferences and in its live config.
 */
package org.velvevex.wisdom.facilities;

import android.content.Context;
import android.content.SharedPreferences;

import org.velvevex.wisdom.settings.forms.Form;
import org.velvevex.wisdom.settings.forms.FormPropertyDescriptor;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.PreferencesUtils;

public class Facilities {


    /**
     * The cast to F is unchecked, so asking for the wrong facility type fails only where the
     * result is used.
     */
    public static <F extends WisdomFacility> F getFacility(String name) {
        return FacilityRegistry.getInstance().getFacility(name);
    }


    public static void initializeSettingsForm(Form form) {
        // Each form property names its owning facility, so one form can show values gathered from
        // several facilities.
        for (FormPropertyDescriptor property : form.getDescriptor().properties) {
            String facilityName = property.facility;
            String propertyName = property.name;
            form.setValue(propertyName, getFacility(facilityName).getConfigProperty(propertyName));
        }
    }

    public static void setFacilityProperty(Context context,
                                           String facilityName,
                                           String propertyName,
                                           Object value) {
        if (facilityName == null) {
            Debug.error("SETTINGS", "Facility name is not specified");
            return;
        }

        WisdomFacility facility = getFacility(facilityName);
        // Only keys already present in the facility's JSON config can be set; unknown names are
        // logged and the call does nothing.
        if (!facility.hasConfigProperty(propertyName)) {
            Debug.error("SETTINGS",
                    "Facility " + facilityName + " doesn't define a property '" + propertyName + "'");
            return;
        }
        SharedPreferences facilityPreferences =
                PreferencesUtils.getFacilityPreferences(context, facility.getDescriptor());
        // The value is stored first and then applied in memory, so it also holds after a restart,
        // when registration overlays stored preferences on the JSON config.
        PreferencesUtils.putValue(facilityPreferences, propertyName, value);
        facility.updateConfigProperty(propertyName, value);
        Debug.info("SETTINGS",
                "Property " + propertyName + " of " + facilityName + " was updated to " + value);
    }
}
