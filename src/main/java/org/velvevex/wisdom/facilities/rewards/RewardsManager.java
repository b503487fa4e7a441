/*
 * Declares the reward facility contract: getInstance looks it up by name in the facility registry,
 * resolveRewardsForPlayingEpisode decides rewards after an episode is played, and resetForUser
 * clears per-user session state.
 */
package org.velvevex.wisdom.facilities.rewards;

import java.util.List;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.facilities.Facilities;

/**
 * RewardsManger is responsible for calculating rewards for a successfull episode completion.
 *
 */
public interface RewardsManager {
	public final static String FACILITY_NAME = "RewardsManager";
	public static RewardsManager getInstance(){
		return ((RewardsManager)Facilities.getFacility(FACILITY_NAME));
	}

	public List<Reward> resolveRewardsForPlayingEpisode(EpisodeTriggeringInfo triggeringInfo, 
			EpisodeExecutionData computedData);

	void resetForUser(String userName);

}
