/*
 * Implements the cheat facility on top of a CheatManagerConfig whose modes set holds the live
 * state. resolveConfiguration reads each known mode as a JSON boolean along with the development
 * credentials, and doInitialize then overrides modes from stored preferences. After that, setMode,
 * attemptUnlockCheat and the generic config-property methods all edit that same set. A CheatLock
 * keeps the "cheats" mode behind a five-digit sequence.
 */
package org.velvevex.wisdom.facilities.cheats;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.PreferencesUtils;

public class CheatManagerDefault extends WisdomFacility implements CheatManager {
    public CheatManagerDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    public FacilityConfig resolveConfiguration(JsonObject topObject) {
        CheatManagerConfig config = new CheatManagerConfig();
        for(String mode: MODE_NAMES) {
            if (JsonResolving.resolveBoolean(topObject, mode, false))
                config.modes.add(mode);
        }
        config.developmentUsername = JsonResolving.resolveString(topObject, "developmentUsername", null);
        config.developmentPassword = JsonResolving.resolveString(topObject, "developmentPassword", null);
        config.developmentGrade = JsonResolving.resolveString(topObject, "developmentGrade", "G1");
        return config;
    }

    @Override
    protected void doInitialize() throws Exception {
        super.doInitialize();
        final Context context = getApplicationContext();
        final SharedPreferences preferences = PreferencesUtils.getFacilityPreferences(context, getDescriptor());
        for(String mode: MODE_NAMES) {
            if (preferences.contains(mode)) {
                boolean enabled = preferences.getBoolean(mode, false);
                setMode(mode, enabled);
            }
        }
    }

    public CheatManagerConfig getConfig() { return (CheatManagerConfig) super.getConfig(); }

    @Override
    public boolean hasConfigProperty(String property) { return super.hasConfigProperty(property) || isKnownMode(property); }

    @Override
    public Object getConfigProperty(String property) {
        if (availableModes.contains(property))
            return isMode(property);
        return super.getConfigProperty(property);
    }

    @Override
    public void updateConfigProperty(String property, Object value) {
        if (isKnownMode(property)) {
            setMode(property, (Boolean) value);
        } else
            super.updateConfigProperty(property, value);
    }

    /**
     * A null username throws NullPointerException, while a null configured username just yields
     * false.
     */
    public boolean isDevelopmentUsername(String username) { return username.equals(getConfig().developmentUsername); }

    public boolean attemptUnlockCheat(int attempt)
    {
        Debug.info("CHEATS", "Attempting digit " + attempt);
        final CheatManagerConfig config = getConfig();
        boolean unlocked = lock.attempt(attempt);
        if (unlocked) {
            Debug.info("CHEATS", "Cheats unlocked");
            config.modes.add("cheats");
        }
        return unlocked;
    }

    public boolean isMode(String mode) { return getConfig().modes.contains(mode); }

    /**
     * Accepts any string, not only names in MODE_NAMES. Enabling a mode twice or disabling an
     * absent mode changes nothing.
     */
    public void setMode(String mode, boolean enabled)
    {
        CheatManagerConfig config = getConfig();
        if (enabled)
            config.modes.add(mode);
        else
            config.modes.remove(mode);
    }

    @Override
    public List<String> getCheatModeNames() { return Arrays.asList(MODE_NAMES); }

    public boolean isKnownMode(String mode) { return availableModes.contains(mode); }

    /**
     * The digits must be entered in this order.
     */
    private static final int[] DEVELOPMENT_ATTEMPT_PATTERN = new int[] {3, 1, 4, 1, 5};
    private static final String[] MODE_NAMES = new String[] { "cheats",
            "cheatEsterEgg", "experimentalMode", "skipLogin", "simulateNoNetwork", "skipRemoteLogin",
            "disableSnapshots", "skipEpisodeWith5Stars", "showFirstProblemOnly", "speedupEpisodes",
            "skipPlayButtons", "skipCopyBundledInfraVersions", "skipCopyBundledEpisodes",
            "skipCopyBundledEnvelope", "skipCopyDescriptors", "readDescriptorsFromAssets",
            "skipDownloadDescriptorsByUsers", "skipMaintenanceUpdateUserTokens",
            "skipMaintenanceUserSync",
            "winCardEveryTime", "enableFeatureDressUp",
            "mapAsEpisode"
    };

    // each digit of the unlock pattern must follow the previous one within 3 seconds
    private final CheatLock lock = new CheatLock(DEVELOPMENT_ATTEMPT_PATTERN, 3000);
    /**
     * A set copy of MODE_NAMES, used for membership checks by isKnownMode and getConfigProperty.
     */
    private final Set<String> availableModes = new HashSet<>(Arrays.stream(MODE_NAMES).toList());
}
