package org.velvevex.wisdom.activities.episode_list_map;

/**
 * Information for configuring the reward card view.
 *
 */
public class RewardCardViewConfig {
	/**
	 * Determines the size of the glow.
	 */
	public float glowScale = 2.5f;
	
	/**
	 * Determines the size of the rays.
	 */
    public float raysScale = 2.5f;
    
    /**
     * The scale of the reward item.
     */
    public float rewardScale = 0.5f;
    
    /**
     * The offset (in absolute DP) of the reward relative to the card.
     */
    public float rewardDx = 0.0f;
    /**
     * Both offsets are multiplied by display density, e.g. 10 dp at density 2.0 moves the reward
     * 20 px.
     */
    public float rewardDy = 0.0f;
}
