/*
 * Scores one candidate slug for adaptive suggestion. Starting from 100, it subtracts penalties for
 * distance from the current level, recent or repeated play, recent aborts, and a hard challenge
 * under a low score. It adds bonuses for engagement, first-time importance, and weak skills or
 * topics. Play history comes from EpisodeProgressDao and slug properties from EpisodeRegistry
 * metadata, while every table comes from the config resolved in AdaptivePolicyBase. The candidate
 * is order.get(targetIndex), so setOrder must run first and targetIndex must lie within the list.
 */
package org.velvevex.wisdom.facilities.adaptive.policy;

import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveHelper;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.Resolving;

public class AdaptivePolicyDefault extends AdaptivePolicyBase {

    public AdaptivePolicyDefault(AdaptivePolicyConfig config) {
        super(config);
    }

    /**
     * r1 scales the penalty for candidates below currentIndex and r2 the penalty for those above
     * it. sds gates the challenge penalty. The result is not clamped, so it can drop below zero or
     * rise above 100.
     */
    @Override
    public float evaluate(int targetIndex, int currentIndex, float sds, float r1, float r2) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        EpisodeProgressDao episodeProgressDao = EpisodeProgressDao.getInstance();

        String slug = order.get(targetIndex);
        AdaptivePolicyConfig pc = config;    // shorthand

        SlugMetaData metaData = episodeRegistry.getSlugMetaData(slug);
        String episodeName = metaData.episodeName;
        String skillName = metaData.skill;
        String topicName = metaData.topic;
        // This value is used directly as an index into suggestedPlaysByReplayability and
        // penaltyFactorByReplayability, so it must lie within both arrays.
        int replayability = metaData.plays;

        float eval = 100;

        // penalize levels that are farther away from the current level
        if (targetIndex > currentIndex) {
            eval -= r2 * Resolving.valueByBin(targetIndex - currentIndex, pc.aboveLevelPenaltiesStep, pc.aboveLevelPenalties);
        } else if (targetIndex < currentIndex) {
            eval -= r1 * Resolving.valueByBin(currentIndex - targetIndex, pc.belowLevelPenaltiesStep, pc.belowLevelPenalties);
        }

        int sinceLastPlay = episodeProgressDao.getInvocationsSinceLastStartForScope(slug);
        int sinceLastLabelPlay = episodeProgressDao.getInvocationsSinceLastAllocated(slug);
        // Taking the smaller of the two counters means that whichever happened more recently,
        // starting or allocating the slug, drives the recency penalties.
        int mostRecent = Math.min(sinceLastLabelPlay, sinceLastPlay);

        int sinceLastAbort = episodeProgressDao.getInvocationsSinceLastAbortForScope(slug);
        int sinceLastEpisodePlay = episodeProgressDao.getInvocationsSinceLastStartForScope(episodeName);
        int totalPlays = episodeProgressDao.getStartCountForScope(slug);
        int totalEpisodePlays = episodeProgressDao.getStartCountForScope(episodeName);

        // Counts plays beyond the suggested count for this replayability, floored at zero. With
        // the default tables, replayability 4 suggests 2 plays, so 5 total starts give 3, and that
        // binned penalty is then multiplied by 0.8.
        int consecutivePlays = Math.max(0, totalPlays - pc.suggestedPlaysByReplayability[replayability]);

        // heavily penalize the slug played most recently
        if (mostRecent == 0) eval -= 50;

        // penalize recently played and recently aborted slugs
        eval -= Resolving.valueByBin(mostRecent, pc.penaltiesRecentlyPlayedSlugStep, pc.penaltiesRecentlyPlayedSlug);
        // When mostRecent is 0, the flat 50 deduction comes on top of the binned recently-played
        // penalty. Abort recency is binned separately.
        eval -= Resolving.valueByBin(sinceLastAbort, pc.penaltiesRecentlyAbortedSlugStep, pc.penaltiesRecentlyAbortedSlug);

        // Episode-level recency and repeat counts are penalized only when the metadata forbids
        // consecutive variants. The repeat count is binned with a fixed step of 1.
        if (!AdaptiveHelper.allowConsecutiveVariants(metaData)) {
            // penalize very-recently played episodes
            eval -= Resolving.valueByBin(sinceLastEpisodePlay, pc.penaltiesRecentlyPlayedEpisodeStep, pc.penaltiesRecentlyPlayedEpisode);

            // penalize repeated episodes
            eval -= Resolving.valueByBin(totalEpisodePlays, 1, pc.penaltiesRepeatedEpisode);
        }

        // penalize plays beyond the suggested count, scaled by replayability
        eval -= Resolving.valueByBin(consecutivePlays, 1, pc.penaltiesRepeatedSlugAboveSuggested) * pc.penaltyFactorByReplayability[replayability];

        // Engagement and importance index their tables directly. The importance bonus applies only
        // before any play of the episode; after that, importance 0 instead costs a flat 20.
        eval += pc.engagementBonuses[metaData.engagement];
        if (totalEpisodePlays == 0) {
            eval += pc.importanceBonuses[metaData.importance];
        } else {
            if (metaData.importance == 0) {
                eval -= 20;
            }
        }

        // promotes weak skills and topics
        float avgSkill = episodeProgressDao.getAverageStarsForScope(skillName);
        // The skill average and the topic average are each mapped through their own ranges and
        // bonuses pair, and both results are added.
        float avgTopic = episodeProgressDao.getAverageStarsForScope(topicName);
        eval += Resolving.valueByUnevenBins(avgSkill, pc.promotesWeakSkillRanges, pc.promotesWeakSkillBonuses);
        eval += Resolving.valueByUnevenBins(avgTopic, pc.promotesWeakTopicRanges, pc.promotesWeakTopicBonuses);

        // penalize a high challenge factor when the score is low
        if (metaData.challenge > 5 && sds < 95) {
            // f1 is positive only when sds is below 1, and f2 only when challenge exceeds 5. For
            // example, sds 0.5 and challenge 8 give f1 0.5, f2 0.6, and a penalty of about 1.837
            // times 2.024 times 10, roughly 37.2.
            float f1 = 1f - sds;
            float f2 = (metaData.challenge - 5f) / 5f;
            if (f1 > 0 && f2 > 0) {
                float penalty = (float) (
                        Math.pow(1 + f1, 1.5)
                         * Math.pow(1 + f2, 1.5)
                         * 10
                );
                // A NaN penalty is logged and skipped, because subtracting it would turn the whole
                // score into NaN.
                if (!Float.isNaN(penalty)) {
                    eval -= penalty;
                } else {
                    Debug.error("ADAPTIVE", "penalty challenge evaluated to NaN");
                }
            }
        }

        return eval;
    }
}
