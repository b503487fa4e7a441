package org.velvevex.wisdom.ui.episode_list_base;

/**
 * Callbacks for interactions with episode list items.
 */
public interface EpisodeTriggeringListener {
    /**
     * index is the adapter position at the time of the click.
     */
    void onEpisodeTriggered(String anchorId, String slug, int index);
    void onSkipPlayEpisode(String anchorId, String slug, int index, boolean useDefaultIntro);
}
