/*
 * Receives the episode name, slug name and slug index when an episode row is triggered.
 */
package org.velvevex.wisdom.ui.episode_list;

import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;

public interface EpisodeListListener extends EpisodeTriggeringListener {
    @Override
    void onEpisodeTriggered(String episodeName, String slugName, int slugIndex);
}
