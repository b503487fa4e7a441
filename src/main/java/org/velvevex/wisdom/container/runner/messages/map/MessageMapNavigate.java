/*
 * Navigation message for a map; its constructor presets type to "MapNavigate" so the serialized
 * JSON carries it.
 */
package org.velvevex.wisdom.container.runner.messages.map;

import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;

/**
 * MapNavigate
 */
public class MessageMapNavigate extends EpisodeMessage {
    public String mapId;
    public String target;

    public MessageMapNavigate() {
        type = "MapNavigate";
    }
}
