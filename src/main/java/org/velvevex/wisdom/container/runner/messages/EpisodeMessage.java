package org.velvevex.wisdom.container.runner.messages;

/**
 * Root message object
 */
public class EpisodeMessage {
    public String type;
}
