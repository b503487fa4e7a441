/*
 * Callback that reports an episode's outcome: the episode, its stars and an abort flag.
 */
package org.velvevex.wisdom.facilities.cheats;

public interface EpisodeOutcomeListener {
    void onEpisodeConcluded(String episode, int stars, boolean abort);
}
