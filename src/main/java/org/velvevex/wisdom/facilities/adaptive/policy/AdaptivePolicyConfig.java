/*
 * Public tunables for the adaptive policy. AdaptivePolicyBase passes every numeric field through
 * Resolving with its built-in defaults before any policy uses it.
 */
package org.velvevex.wisdom.facilities.adaptive.policy;

import org.velvevex.wisdom.data.DataDescriptor;

public class AdaptivePolicyConfig extends DataDescriptor {
    public int neverSuggestLastNPlayedSlugs;
    public int neverSuggestMoreThanNWorksheetsInARow;
    public int neverSuggestEpisodeAbortedNPlaysAgo;
    public boolean neverSuggestPreviousEpisodeUnlessIntended;

    public int[] moveAheadSteps;
    public int[] moveBackSteps;

    public float minScoreForMoveAhead;
    public float maxScoreForMoveBack;

    /**
     * Each Step field sits beside the array it is binned with. AdaptivePolicyDefault hands each
     * pair together to Resolving.valueByBin.
     */
    public int aboveLevelPenaltiesStep;
    public float[] aboveLevelPenalties;
    public int belowLevelPenaltiesStep;
    public float[] belowLevelPenalties;

    public int penaltiesRecentlyPlayedSlugStep;
    public float[] penaltiesRecentlyPlayedSlug;
    public int penaltiesRecentlyPlayedEpisodeStep;
    public float[] penaltiesRecentlyPlayedEpisode;
    public int penaltiesRecentlyAbortedSlugStep;
    public float[] penaltiesRecentlyAbortedSlug;
    public int penaltiesRecentlyImmediatelyAbortedSlugStep;
    public float[] penaltiesRecentlyImmediatelyAbortedSlug;
    public float[] penaltiesRepeatedSlugAboveSuggested;

    /**
     * Both arrays are indexed by SlugMetaData.plays, so each needs an entry for every
     * replayability value in use.
     */
    public int[] suggestedPlaysByReplayability;
    public float[] penaltyFactorByReplayability;

    public float[] penaltiesRepeatedEpisode;

    public float[] penaltiesWorksheetsInARow;

    /**
     * These are indexed by SlugMetaData engagement and importance, so their lengths must cover
     * those values.
     */
    public float[] engagementBonuses;
    public float[] importanceBonuses;

    /**
     * Each ranges array is paired with the bonuses array of the same length, and both are read
     * through Resolving.valueByUnevenBins with an average star value.
     */
    public float[] promotesWeakSkillRanges;
    public float[] promotesWeakSkillBonuses;
    public float[] promotesWeakTopicRanges;
    public float[] promotesWeakTopicBonuses;
}
