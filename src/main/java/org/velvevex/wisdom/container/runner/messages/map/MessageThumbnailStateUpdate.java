package org.velvevex.wisdom.container.runner.messages.map;

import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;

/**
 * ThumbnailStateUpdate
 *
 * state (*)       (integer) 0=Locked, 1=Playable, 2=completed
 */
public class MessageThumbnailStateUpdate extends EpisodeMessage {
    public String anchorId;  // Target anchor ID(tile identifier)
    public String instanceId;
    public int state;
    public int stars;   // Star count in range of [0, 3]
    public String mapId;

    public MessageThumbnailStateUpdate() {
        type = "ThumbnailStateUpdate";
    }
}
