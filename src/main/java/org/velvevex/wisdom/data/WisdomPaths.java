/*
 * Holds the string constants that name asset, storage and download locations. The values are
 * relative paths, folder names or file-name prefixes, plus one absolute base URL.
 */
package org.velvevex.wisdom.data;

public class WisdomPaths {
    /**
     * The remote directory prefixes end in a slash, unlike the local download folders below, so
     * file names can be appended directly.
     */
    public static final String REMOTE_EPISODES_PATH = "packed_episodes/";
    public static final String REMOTE_APP_VERSIONS_PATH = "apps/";
    public static final String REMOTE_INFRA_VERSIONS_PATH = "packed_infra_versions/";
	public static final String REMOTE_VOICEOVER_PATH = "voiceover/";
    /**
     * Each file here has a local path under content/episodes/ and a *_REMOTE_PATH twin that holds
     * the bare file name.
     */
    public static final String DESCRIPTORS_VERSIONS_DESCRIPTOR_PATH
            = "content/episodes/DescriptorsVersions.json";
    public static final String DESCRIPTORS_VERSIONS_DESCRIPTOR_REMOTE_PATH
            = "DescriptorsVersions.json";

    public static final String EPISODES_META_DATA_PATH
            = "content/episodes/EpisodesMetaData.json";
    public static final String EPISODES_META_DATA_REMOTE_PATH
            = "EpisodesMetaData.json";
    
    public static final String ADAPTIVE_POLICY_CONFIG_PATH
        = "content/episodes/AdaptivePolicyConfig.json";
    public static final String ADAPTIVE_POLICY_CONFIG_REMOTE_PATH
        = "AdaptivePolicyConfig.json";
    /**
     * Points to the same local file as ADAPTIVE_POLICY_CONFIG_PATH, not to a separate copy.
     */
    public static final String DEFAULT_ADAPTIVE_POLICY_CONFIG
        = ADAPTIVE_POLICY_CONFIG_PATH;

    public static final String EPISODES_INDEX_PATH = "content/episodes/EpisodesIndex.json";
    public static final String EPISODES_INDEX_REMOTE_PATH = "EpisodesIndex.json";


    public static final String DOWNLOADED_EPISODES_PATH = "content/episodes";
    public static final String DOWNLOADED_INFRA_VERSIONS_PATH = "content/infra";

    /**
     * These are plain folder names and file-name prefixes for per-user storage. They carry no
     * separators, so callers must add them.
     */
    public static final String USERS_PATH = "users";
    public static final String SNAPSHOTS_PATH = "snapshots";
    public static final String UNCOMMITTED_UPDATES_PATH = "updates";
    public static final String RECORDINGS_PATH = "recordings";
    public static final String TRACKING_PATH = "tracking";
    public static final String SNAPSHOT_PREFIX = "snapshot_";
    public static final String USER_FOLDER_PREFIX = "user_";
    /**
     * Has the same value as USER_FOLDER_PREFIX, so user info names and user folder names share one
     * prefix.
     */
    public static final String USER_INFO_PREFIX = USER_FOLDER_PREFIX;
    public static final String UNCOMMITTED_UPDATE_PREFIX = "update_";
    public static final String EPISODE_INFO_FILENAME = "episode_info.json";
    public static final String SCHOOL_LIST_REMOTE_PATH ="SchoolsDescriptor.json";
    public static final String SCHOOL_LIST_PATH ="content/episodes/SchoolsDescriptor.json";
    public static final String REGION_LIST_PATH ="content/episodes/RegionsDescriptor.json";
    public static final String ABOUT = "documents/about.html";
    public static final String PRIVACY_POLICY = "documents/privacy_policy.html";
    public static final String THUMBNAILS_PATH = "content/thumbnails";
    /**
     * This is the only absolute location here, and it ends in a slash like the remote prefixes.
     */
    public static final String CDN_BASE_URL = "https://staging-cdn.example/wisdom/";
}
