package org.velvevex.wisdom.container.runner.messages.map;

import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;

/**
 * ThumbnailAllocated
 */
public class MessageThumbnailAllocated extends EpisodeMessage {
    public String anchorId;  // Target anchor ID(tile identifier)
    public String mapId;     // Map containing the anchor
    public String instanceId;
    public String slug;

    public MessageThumbnailAllocated() {
        type = "ThumbnailAllocated";
    }
}
