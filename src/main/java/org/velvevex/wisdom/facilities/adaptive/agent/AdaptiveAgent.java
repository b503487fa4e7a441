package org.velvevex.wisdom.facilities.adaptive.agent;

import android.app.Activity;

import org.velvevex.wisdom.facilities.Facilities;

/**
 * Looked up by FACILITY_NAME; getInstance throws ClassCastException if the facility under that
 * name is not an AdaptiveAgent.
 */
public interface AdaptiveAgent {
    String FACILITY_NAME = "AdaptiveAgent";

    static AdaptiveAgent getInstance() {
        return (AdaptiveAgent) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Considers whether to run an episode or not
     * @param activity is the activity the episode is played from
     * @return true if an episode has been queued for play, false otherwise
     */
    boolean considerPlayEpisode(Activity activity);

    /**
     * Gives the agent more episode plays.
     * @param count how many plays to add
     */
    void addPlays(int count);
}
