/*
 * Slug strings naming specific episodes, shared as constants so callers match exact text.
 */
package org.velvevex.wisdom.container;

public class EnvelopeEpisodes {
    public static final String DRESS_UP_SLUG = "WisdomDressUpMain";
    public static final String MEMORY_USAGE = "MemoryUsageMain";
    public static final String MAP_SLUG = "WisdomMapMain";
}
