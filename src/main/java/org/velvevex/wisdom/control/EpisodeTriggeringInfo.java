package org.velvevex.wisdom.control;

import java.util.HashMap;
import java.util.Map;

/**
 * This POJO is for passing information to the launch step plan. It centralizes the values that should be
 * stored or loaded as part of that flow.
 */
public class EpisodeTriggeringInfo {
    /**
     * Fields are public and mutable; prepareTriggeringInfo fills instanceId and slug in place, and
     * the controller keeps this same object as its last triggered info.
     */
    public String episodeSessionId;
    public String mapId;
    public String anchorId;
    public String instanceId;

    public String slug;

    public String layer;
    public boolean isEnvelopeEpisode;

    public Map<String, Object> additionalParameters;
    public Map<String, Object> payloadBySection;

    /**
     * Map, anchor and instance stay null, so the controller's start, finish and abort handlers
     * record nothing for such an episode.
     */
    public EpisodeTriggeringInfo(String episodeSessionId, String slug) {
        this.episodeSessionId = episodeSessionId;
        this.slug = slug;
    }

    public EpisodeTriggeringInfo(String episodeSessionId, String mapId, String anchorId, String instanceId, String slug) {
        this.episodeSessionId = episodeSessionId;
        this.mapId = mapId;
        this.anchorId = anchorId;
        this.instanceId = instanceId;

        this.slug = slug;
    }

    /**
     * The map is created lazily and stays null until the first parameter is added; reusing a name
     * replaces the earlier value.
     */
    public void addParameter(String name, Object value) {
        if (this.additionalParameters == null) {
            this.additionalParameters = new HashMap<>();
        }

        this.additionalParameters.put(name, value);
    }
}
