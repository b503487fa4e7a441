/*
 * Keys of the launch parameter map. EpisodeLaunchingUtils fills them, and EpisodePlayerView reads
 * HIDE_ABORT_BUTTON to decide whether the close button shows.
 */
package org.velvevex.wisdom.container.runner;

public class EpisodeParameters {
    public static final String SLUG_PARAMETER = "slug";
    public static final String MAP_ID_PARAMETER = "mapId";
    public static final String ANCHOR_ID_PARAMETER = "anchorId";
    public static final String INSTANCE_ID_PARAMETER = "instanceId";
    public static final String HIDE_ABORT_BUTTON = "hideCloseButton";
    public static final String ENVELOPE_EPISODE = "isEnvelopeEpisode";
}
