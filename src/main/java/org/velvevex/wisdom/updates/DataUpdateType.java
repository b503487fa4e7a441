/*
 * String constants naming the update types. DataUpdatesManagerDefault keys its handler map by
 * them, and the same strings appear as literal keys in DataUpdateTypes, so a value changed here
 * must change there too.
 */
package org.velvevex.wisdom.updates;

public class DataUpdateType {

    public static final String INSTANCE_CREATED = "InstanceCreated";
    public static final String INSTANCE_ASSIGNMENT = "InstanceAssigned";
    public static final String INSTANCE_STATE_UPDATE = "InstanceStatusUpdate";
    public static final String AVATAR_CHANGE = "AvatarChangeUpdate";

    public static final String EPISODE_STARTED = "EpisodeStarted";
    public static final String EPISODE_COMPLETED = "EpisodeCompleted";
    public static final String EPISODE_ABORTED = "EpisodeAborted";
    public static final String EPISODE_FAILURE = "EpisodeFailure";


    public static final String REWARDS = "RewardsUpdate";
    public static final String ADAPTIVE_RANGE_UPDATE = "AdaptiveRangeUpdate";

}
