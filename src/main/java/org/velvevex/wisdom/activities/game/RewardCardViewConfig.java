package org.velvevex.wisdom.activities.game;

/**
 * 卡片配置, 主要用于放置各种图层的相对位置比例.
 */
public class RewardCardViewConfig {
    /**
     * Both scales are multiples of the card width: glowScale sizes the whole view, raysScale the
     * ray squares.
     */
    public float glowScale = 2.5f;  // Scale from card
    public float raysScale = 2.5f;  // Scale from card

    public float rewardScale = 0.5f;    // Scale from card
    public float rewardDx = 0;          // Offset x from center
    public float rewardDy = 0;          // Offset y from center
}
