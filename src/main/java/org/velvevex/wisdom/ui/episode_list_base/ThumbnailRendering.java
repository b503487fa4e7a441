/*
 * Chooses the banner drawable shown on a thumbnail from a reward star count and a completion flag.
 */
package org.velvevex.wisdom.ui.episode_list_base;

import org.velvevex.wisdom.R;

public class ThumbnailRendering {
    public static final
            int[]       STAR_RESOURCE_BY_COUNT = {
                R.drawable.reward_stars_0,
                R.drawable.reward_stars_1,
                R.drawable.reward_stars_2,
                R.drawable.reward_stars_3,
                R.drawable.reward_stars_4,
                R.drawable.reward_stars_5,
            };

    // Star count is clamped to 0..5 to index the banner resources.
    public static int getStarBannerResourceByStars(int stars, boolean isCompleted) {
        // Zero or fewer stars on an uncompleted episode get the not-completed drawable. A
        // completed episode with 0 stars gets reward_stars_0.
        if (stars <= 0 && !isCompleted)
            return R.drawable.episode_not_completed;

        // Clamping keeps the index inside the six-entry table. For example, 7 becomes 5.
        stars = Math.min(Math.max(stars, 0), 5);
        return STAR_RESOURCE_BY_COUNT[stars];
    }
}
