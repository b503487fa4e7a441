/*
 * Holds the slug order and the policy configuration shared by concrete adaptive policies, and
 * fills every numeric tunable with built-in values at construction. resolveConfiguration writes
 * into the object it receives and returns that same object, so the caller's config instance is
 * changed and then shared with the policy. Subclasses implement evaluate, which reads both order
 * and config. setOrder must therefore be called before evaluate can look up a slug.
 */
package org.velvevex.wisdom.facilities.adaptive.policy;

import java.util.List;

import org.velvevex.wisdom.utils.Resolving;

public abstract class AdaptivePolicyBase implements AdaptivePolicy{

    /**
     * The list is kept by reference and not copied, so later changes to the caller's list are seen
     * by the policy.
     */
    protected List<String> order;

    protected AdaptivePolicyConfig config;

    /**
     * A null config fails with a NullPointerException on the first field write in
     * resolveConfiguration.
     */
    protected AdaptivePolicyBase(AdaptivePolicyConfig config) {
        this.config = resolveConfiguration(config);
    }

    @Override
    public void setOrder(List<String> order) {
        this.order = order;
    }

    /**
     * Each setting is replaced by the result of a Resolving call that receives its current value
     * and the default numbers listed. The boolean neverSuggestPreviousEpisodeUnlessIntended is
     * left as given. Paired arrays must stay in step: each ranges array has six defaults, matching
     * its bonuses array.
     */
    protected AdaptivePolicyConfig resolveConfiguration(AdaptivePolicyConfig config) {
        config.neverSuggestLastNPlayedSlugs = Resolving.nonZero(config.neverSuggestLastNPlayedSlugs, 3);
        config.neverSuggestMoreThanNWorksheetsInARow = Resolving.nonZero(config.neverSuggestMoreThanNWorksheetsInARow, 2);
        config.neverSuggestEpisodeAbortedNPlaysAgo = Resolving.nonZero(config.neverSuggestEpisodeAbortedNPlaysAgo, 3);
        config.moveAheadSteps = Resolving.intArray(config.moveAheadSteps, 2, 3, 5);
        config.moveBackSteps = Resolving.intArray(config.moveBackSteps, 5, 10, 20, 30);
        config.minScoreForMoveAhead = Resolving.nonZero(config.minScoreForMoveAhead, 95f);
        config.maxScoreForMoveBack = Resolving.nonZero(config.maxScoreForMoveBack, 65f);
        config.aboveLevelPenaltiesStep = Resolving.nonZero(config.aboveLevelPenaltiesStep, 3);
        config.aboveLevelPenalties = Resolving.floatArray(config.aboveLevelPenalties, 0, 2, 10, 20);
        config.belowLevelPenaltiesStep = Resolving.nonZero(config.belowLevelPenaltiesStep, 3);
        config.belowLevelPenalties = Resolving.floatArray(config.belowLevelPenalties, 0, 2, 4, 10, 15);
        config.penaltiesRecentlyPlayedSlugStep = Resolving.nonZero(config.penaltiesRecentlyPlayedSlugStep, 2);
        config.penaltiesRecentlyPlayedSlug = Resolving.floatArray(config.penaltiesRecentlyPlayedSlug, 50, 45, 30, 25, 15, 10, 5);
        config.penaltiesRecentlyPlayedEpisodeStep = Resolving.nonZero(config.penaltiesRecentlyPlayedEpisodeStep, 2);
        config.penaltiesRecentlyPlayedEpisode = Resolving.floatArray(config.penaltiesRecentlyPlayedEpisode, 20, 15, 10, 5, 1);
        config.penaltiesRecentlyAbortedSlugStep = Resolving.nonZero(config.penaltiesRecentlyAbortedSlugStep, 1);
        config.penaltiesRecentlyAbortedSlug = Resolving.floatArray(config.penaltiesRecentlyAbortedSlug, 10, 6, 4, 2, 1, 0);
        config.penaltiesRecentlyImmediatelyAbortedSlugStep = Resolving.nonZero(config.penaltiesRecentlyImmediatelyAbortedSlugStep, 1);
        config.penaltiesRecentlyImmediatelyAbortedSlug = Resolving.floatArray(config.penaltiesRecentlyImmediatelyAbortedSlug, 5, 4, 1);
        config.penaltiesRepeatedSlugAboveSuggested = Resolving.floatArray(config.penaltiesRepeatedSlugAboveSuggested, 4, 8, 12, 20, 30);
        // These are indexed by a slug's replayability in AdaptivePolicyDefault. With these
        // defaults, replayability 4 suggests 2 plays before repeat penalties start, and the
        // matching penalty factor on the next line is 0.8. Both arrays have eleven entries,
        // covering values 0 to 10.
        config.suggestedPlaysByReplayability = Resolving.intArray(config.suggestedPlaysByReplayability, 0, 1, 1, 1, 2, 2, 2, 3, 4, 5, 10);
        config.penaltyFactorByReplayability = Resolving.floatArray(config.penaltyFactorByReplayability, 1, 1, 0.9f, 0.9f, 0.8f, 0.8f, .6f, .5f, .3f, .2f, .1f);
        config.penaltiesRepeatedEpisode = Resolving.floatArray(config.penaltiesRepeatedEpisode, 0, 1, 2, 4, 8, 16);
        config.penaltiesWorksheetsInARow = Resolving.floatArray(config.penaltiesWorksheetsInARow, 0, 10, 30);

        // These are indexed directly by the metadata engagement and importance values, 0 to 10.
        // Engagement 5 gives 0, and importance 0 gives -40.
        config.engagementBonuses = Resolving.floatArray(config.engagementBonuses, -15, -10, -8, -5, -2, 0, 2, 5, 8, 10, 15);
        config.importanceBonuses = Resolving.floatArray(config.importanceBonuses, -40, 0, 0, 0, 0, 0, 0, 0, 5, 10, 20);

        config.promotesWeakSkillRanges = Resolving.floatArray(config.promotesWeakSkillRanges, 1, 2, 3, 4, 4.5f, 5);
        config.promotesWeakSkillBonuses = Resolving.floatArray(config.promotesWeakSkillBonuses, 25, 20, 15, 10, 5, 0);
        config.promotesWeakTopicRanges = Resolving.floatArray(config.promotesWeakTopicRanges, 1, 2, 3, 4, 4.5f, 5);
        config.promotesWeakTopicBonuses = Resolving.floatArray(config.promotesWeakTopicBonuses, 16, 12, 8, 4, 2, 0);

        return config;
    }
}
