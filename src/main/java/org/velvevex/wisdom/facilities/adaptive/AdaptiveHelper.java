/*
 * Static checks on slug metadata that compare one field to a fixed threshold, such as five or more
 * variations, or return a flag as is.
 */
package org.velvevex.wisdom.facilities.adaptive;

import org.velvevex.wisdom.metadata.episodes.SlugMetaData;

public class AdaptiveHelper {
    public static boolean allowConsecutiveVariants(SlugMetaData slugMetaData) {
        return (slugMetaData.variations >= 5);
    }


    public static boolean isWorksheet(SlugMetaData slugMetaData) {
        return slugMetaData.isWorksheet;
    }

    public static boolean isSpecialChallenge(SlugMetaData slugMetaData) {
        return slugMetaData.challenge >= 8;
    }

    public static boolean isExtraPracticeEpisode(SlugMetaData slugMetaData) {
        return slugMetaData.plays >= 10;
    }


}
