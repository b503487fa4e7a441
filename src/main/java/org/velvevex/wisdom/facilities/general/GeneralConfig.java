/*
 * Plain holder for general app settings that GeneralConfigManagerDefault fills from JSON. Its
 * static shortcuts reach the current values through the GeneralConfigManager facility.
 */
package org.velvevex.wisdom.facilities.general;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class GeneralConfig extends FacilityConfig {

    public String appName;
    public int episodeLoadingTimeoutSeconds;
    public boolean disallowAnyErrorsDuringLoading;
    public boolean logEpisodeMessages;
    public int startSuspendedEpisodeDelayMilliseconds;
    public String regionName;
    public String episodesLocale;
    public String episodesCurrency;
    public String defaultUsername;
    public String defaultSchool;
    public boolean rotateSchools;
    public String schoolMonday;
    public String schoolTuesday;
    public String schoolWednesday;
    public String schoolThursday;
    public String schoolFriday;
    /**
     * Holds the Monday-to-Friday school names in day order, with index 0 for Monday. It is filled
     * together with the five single-day fields.
     */
    public String[] schoolByDayOfWeek;

    public static GeneralConfig getGeneralConfig() {
        return GeneralConfigManager.getInstance().getConfig();
    }

    /**
     * Unchecked generic lookup whose type is inferred from the caller, so a wrong type fails only
     * where the value is used.
     */
    public static <T> T getGeneralConfigProperty(String name) {
        return GeneralConfigManager.getInstance().getGeneralConfigProperty(name);
    }
}
