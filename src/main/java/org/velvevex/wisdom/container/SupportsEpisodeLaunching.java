package org.velvevex.wisdom.container;

import org.velvevex.wisdom.control.EpisodeTriggeringInfo;

/**
 * Implemented by anything that can start an episode from triggering info.
 */
public interface SupportsEpisodeLaunching {
    void launchEpisode(EpisodeTriggeringInfo episodeTriggeringInfo);
}
