/*
 * Declares only static string constants, each holding a key for a named mode switch; the class has
 * no state and no behaviour of its own.
 */
package org.velvevex.wisdom.facilities.cheats;

/**
 * Every member is a compile-time constant, so callers refer to them through the class name, and
 * the string values, not the field names, are what gets compared.
 */
public class Modes {
    public static final String CHEAT_ESTER_EGG = "cheatEsterEgg";
    public static final String SKIP_COPY_DESCRIPTORS = "skipCopyDescriptors";
    public static final String SKIP_COPY_BUNDLED_INFRA_VERSIONS = "skipCopyBundledInfraVersions";
    public static final String SKIP_COPY_BUNDLED_ENVELOPE = "skipCopyBundledEnvelope";
    public static final String SKIP_COPY_BUNDLED_EPISODES = "skipCopyBundledEpisodes";
    public static final String SHADOW = "shadow";
    public static final String CHEATS = "cheats";
    public static final String SPEEDUP_EPISODES = "speedupEpisodes";
    public static final String SKIP_LOGIN = "skipLogin";
    public static final String SKIP_REMOTE_LOGIN = "skipRemoteLogin";
    public static final String SKIP_MAINTENANCE_USER_SYNC = "skipMaintenanceUserSync";
    public static final String READ_DESCRIPTORS_FROM_ASSETS = "readDescriptorsFromAssets";
    public static final String SKIP_MAINTENANCE_UPDATE_USER_TOKENS = "skipMaintenanceUpdateUserTokens";
    public static final String NEW_ADAPTIVE = "newAdaptive";
    public static final String WIN_CARD_EVERY_TIME = "winCardEveryTime";
    public static final String SKIP_PLAY_BUTTONS = "skipPlayButtons";
    public static final String EXPERIMENTAL_MODE = "experimentalMode";
    public static final String MAP_AS_EPISODE = "mapAsEpisode";
    public static final String SKIP_DOWNLOAD_DESCRIPTORS_BY_USERS = "skipDownloadDescriptorsByUsers";
    public static final String SIMULATE_NO_NETWORK = "simulateNoNetwork";
    public static final String ENABLE_FEATURE_DRESS_UP = "enableFeatureDressUp";
    public static final String DISABLE_SNAPSHOTS = "disableSnapshots";
    /**
     * Word order differs from the constant name: the key is "showFirstProblemOnly", so code that
     * builds a key from the identifier would not match it.
     */
    public static final String SHOW_ONLY_FIRST_PROBLEM = "showFirstProblemOnly";
    public static final String REMOVE_SLUG_DUPLICATES = "removeSlugDuplicates";
    /**
     * The digit stays in the key text, giving "skipEpisodeWith5Stars" rather than a spelled-out
     * number.
     */
    public static final String SKIP_EPISODE_WITH_5_STARS = "skipEpisodeWith5Stars";
}
