/*
 * Picks the episode slug to offer a learner next, judged by the stars earned on episodes placed
 * along the "Main" map. A prepare method has to run first, because it builds the
 * order-index-to-slug map and the bounds that every search reads. suggestInitialSlugs walks the
 * registry list from the grade's start position. suggestNextSlug turns the map's episodes into
 * averages, low-star counts, a proficiency index and a pace. It then holds back, jumps forward or
 * back, or scans from a median or proficiency index, stepping over gaps and slugs to skip.
 */
package org.velvevex.wisdom.facilities.adaptive;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.adaptive.monitoring.AdaptiveMonitoringDisplayFacade;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.IntRange;
import org.velvevex.wisdom.utils.MathUtils;

public class AdaptiveEngineNew extends WisdomFacility implements AdaptiveEngine {

    /**
     * Grade set by the prepare methods; suggestInitialSlugs turns it into a start position.
     */
    private String effectiveGrade;
    /**
     * Maps a registry order index to its slug; indexes with no slug read as null, and the searches
     * step over them.
     */
    private Map<Integer, String> slugByIndex;
    /**
     * Order indexes of the registry's first and last names; the forward, backward and alternating
     * searches stop at these bounds.
     */
    private int minIndex;
    private int maxIndex;

    private List<String> suggestedOrder = new ArrayList<>();

    public AdaptiveEngineNew(Context context) {
        super("AdaptiveEngine", context, new AdaptiveEngineConfig());
    }

    @Override
    public void setupAdaptivePolicy() {
    }

    @Override
    public void reset() {
        // Only the list is emptied; the index map, bounds and grade keep their last values.
        suggestedOrder.clear();
    }

    @Override
    public void prepareForFirstTimeUse(String effectiveGrade) {
        this.effectiveGrade = effectiveGrade;
        basicPreparations(effectiveGrade, true);
    }

    /**
     * Start of the grade's slug range, or 0 when the registry has no range for it.
     */
    private int resolveLevelFromGrade(String grade) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        IntRange range = episodeRegistry.getSlugRangeForGrade(grade);
        if (range == null) {
            return 0;
        }
        return range.from;
    }

    @Override
    public void prepareForContinuedUse(String effectiveGrade) {
        basicPreparations(effectiveGrade, false);
    }

    /**
     * The registry's name list must not be empty, since get(0) would throw.
     */
    private void basicPreparations(String effectiveGrade, boolean explore) {
        this.effectiveGrade = effectiveGrade;
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        List<String> allSlugNames = episodeRegistry.getAllSlugNames();
        suggestedOrder = new ArrayList<String>(allSlugNames);

        slugByIndex = new HashMap<>();
        // The bounds come from the first and last names, so the searches reach every slug only
        // when the registry returns names in ascending order index.
        String minSlug = allSlugNames.get(0);
        String maxSlug = allSlugNames.get(allSlugNames.size() - 1);
        minIndex = episodeRegistry.getSlugOrderIndex(minSlug);
        maxIndex = episodeRegistry.getSlugOrderIndex(maxSlug);

        for (int i = 0; i < allSlugNames.size(); i++) {
            String slug = allSlugNames.get(i);
            int index = episodeRegistry.getSlugOrderIndex(slug);
            slugByIndex.put(index, slug);
        }
    }

    @Override
    public List<String> suggestInitialSlugs(int count) {
        List<String> result = new ArrayList<>();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        DownloadDao downloadDao = DownloadDao.getInstance();
        Set<String> slugsSuggested = new HashSet<>();

        // The range start is used as a position in suggestedOrder, so a range starting at 12
        // begins the scan at the thirteenth name.
        int level = resolveLevelFromGrade(effectiveGrade);
        if (count > 0) {
            for (int index = level; index < suggestedOrder.size(); index++) {
                String nextSuggestedSlug = suggestedOrder.get(index);

                String episodeName = episodeRegistry.getEpisodeNameBySlug(nextSuggestedSlug);
                if (episodeName != null && downloadDao.isFullyDownloaded(episodeName)) {
                    if (!slugsSuggested.contains(nextSuggestedSlug)) {
                        result.add(nextSuggestedSlug);
                        slugsSuggested.add(nextSuggestedSlug);
                        if (result.size() >= count) {
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    // Episodes without stars get 2 stars unless they were aborted recently.
    private void assignStarsToAbort(List<EpisodeRecord> episodes) {
        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        for (EpisodeRecord episode : episodes) {
            if (episode.stars == 0) {
                int count = progressDao.getInvocationsSinceLastAbortForScope(episode.slug);
                // With 40 invocations since the last abort the episode keeps 0 stars; with 150 it
                // gets 2.
                int specialScore = (count < 100) ? 0 : 2;
                episode.stars = specialScore;
            }
        }
    }

    /**
     * Returns the first mapped, unskipped slug, or null. search(3, 7, +1, s) checks 3, 4, 5 and 6;
     * search(7, 3, -1, s) checks 7, 6, 5 and 4.
     */
    private String search(int start, int end, int direction, Set<String> slugsToSkip) {
        // The loop stops once index reaches or passes end in the step direction. The end index is
        // exclusive.
        for (int index = start; direction > 0 ? index < end : index > end; index += direction) {
            String slug = slugByIndex.get(index);
            if (slug != null && !slugsToSkip.contains(slug)) {
                return slug;
            }
        }
        return null;
    }

    private String searchForwards(int start, Set<String> slugsToSkip) {
        // Passing maxIndex + 1 makes the upper bound inclusive; a start above maxIndex returns
        // null at once.
        return search(start, maxIndex + 1, +1, slugsToSkip);
    }

    private String searchBackwards(int start, Set<String> slugsToSkip) {
        // Passing minIndex - 1 makes the lower bound inclusive; a start below minIndex returns
        // null at once.
        return search(start, minIndex - 1, -1, slugsToSkip);
    }

    /**
     * Both ends are included, in whichever direction end lies; when start equals end, only that
     * index is checked.
     */
    private String searchBetween(int start, int end, Set<String> slugsToSkip) {
        if (start < end) {
            return search(start, end + 1, +1, slugsToSkip);
        } else {
            return search(start, end - 1, -1, slugsToSkip);
        }
    }

    /**
     * Fans outward, checking end, then start, then end + 1, then start - 1: from 4 and 6 the order
     * is 6, 4, 7, 3. It gives null as soon as either side leaves minIndex to maxIndex.
     */
    private String searchAlternate(int start, int end, Set<String> slugsToSkip) {
        int startIndex = start;
        int endIndex = end;
        boolean forward = true;

        while (true) {
            if (startIndex < minIndex || endIndex > maxIndex) {
                break;
            }
            String slug;
            if (forward) {
                slug = slugByIndex.get(endIndex);
                endIndex++;
            } else {
                slug = slugByIndex.get(startIndex);
                startIndex--;
            }
            if (slug != null && !slugsToSkip.contains(slug)) {
                return slug;
            }
            forward = !forward;
        }

        return null;
    }

    /**
     * Thresholds are tested from the highest down, so the first match is the largest jump: 4.85
     * gives 4, and anything below 4.7 gives 1.
     */
    private int resolveForwardJump(double average) {
        final double[] values = {4.9, 4.8, 4.7};
        final int[] jumps = {5, 4, 3};
        for (int i = 0; i < values.length; i++) {
            if (average >= values[i]) {
                return jumps[i];
            }
        }
        return 1;
    }

    /**
     * Thresholds are tested from the lowest up: 0.8 gives 5, 1.2 gives 3, and anything above 1.5
     * gives 1.
     */
    private int resolveBackwardJump(double average) {
        final double[] values = {1.0, 1.5, 2.0};
        final int[] jumps = {5, 3, 1};
        for (int i = 0; i < values.length; i++) {
            if (average <= values[i]) {
                return jumps[i];
            }
        }
        return 1;
    }

    private List<EpisodeRecord> removeNotPlayed(List<EpisodeRecord> source) {
        List<EpisodeRecord> target = new ArrayList<>();
        for (EpisodeRecord episode : source) {
            if (episode.played) {
                target.add(episode);
            }
        }
        return target;
    }

    /**
     * Adds into the given set, so the caller of suggestNextSlug sees its own skip set grow.
     */
    private void appendSlugs(List<EpisodeRecord> source, Set<String> target) {
        for (EpisodeRecord episode : source) {
            target.add(episode.slug);
        }
    }

    private int resolveLastStars(List<EpisodeRecord> episodes) {
        if (episodes.isEmpty()) {
            return 0;
        }
        return episodes.get(episodes.size() - 1).stars;
    }

    /**
     * Builds one record per distinct slug in the order of the slug's first anchor, with its
     * registry order as index. Repeat anchors raise the stars to the highest seen and set played
     * if any anchor was played.
     */
    private List<EpisodeRecord> resolvePathEpisodes(Set<String> excludeSlugs) {
        MapDao mapDao = MapDao.getInstance();
        EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();
        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        int anchorCount = mapDao.getAnchorCount("Main");
        List<EpisodeRecord> episodes = new ArrayList<>();
        Map<String, EpisodeRecord> discoveredEpisodes = new HashMap<>();
        for (int index = 0; index < anchorCount; index++) {
            String anchorId = mapDao.getAnchorId("Main", index);
            String instanceId = mapDao.getInstanceId("Main", anchorId);
            String slug = instanceDao.getSlugByInstanceId(instanceId);

            if (excludeSlugs != null && excludeSlugs.contains(slug)) {
                continue;
            }

            int stars = progressDao.getMaxStarsForInstance(instanceId);
            boolean played = progressDao.wasInstanceCompleted(instanceId) || (stars > 0);

            EpisodeRecord existingEpisode = discoveredEpisodes.get(slug);
            if (existingEpisode != null) {
                existingEpisode.stars = Math.max(existingEpisode.stars, stars);
                existingEpisode.played = existingEpisode.played || played;
            } else {
                SlugMetaData slugMetaData = episodeRegistry.getSlugMetaData(slug);
                if (slugMetaData == null) {
                    continue;
                }
                // A failed slug is dropped while the anchor being read has no stars; a later
                // anchor of the same slug with stars can still add it.
                if (progressDao.hasSlugFailed(slug)) {
                    if (stars == 0) {
                        continue;
                    }
                }
                int order = slugMetaData.order;
                EpisodeRecord episode = new EpisodeRecord(slug, order, stars, played);
                episodes.add(episode);
                discoveredEpisodes.put(slug, episode);
            }
        }

        return episodes;
    }

    /**
     * Takes the order index of the last record in the leading run at or above targetStars. Indexes
     * 10 to 13 with stars 5, 4, 3, 5 give 11; a first record below target gives 0.
     */
    private int resolveProficiency(List<EpisodeRecord> episodes, int targetStars) {
        int lastIndex = 0;
        int size = episodes.size();
        for (int index = 0; index < size; index++) {
            EpisodeRecord episode = episodes.get(index);
            if (episode.stars >= targetStars) {
                lastIndex = episode.index;
            } else {
                break;
            }
        }
        return lastIndex;
    }

    // Moves surplus stars from later episodes to earlier ones below minStars.
    private void balanceStars(List<EpisodeRecord> episodes, int minStars) {
        // Shifts stars in place and keeps the total. With minStars 4, stars 2, 5, 5 become 3, 4, 5
        // and then 4, 4, 4. Donors give only what they hold above minStars, and the last record is
        // never topped up.
        int size = episodes.size();
        int firstIndexOfInterest = 0;
        for (int i = 0; i < size - 1; i++) {
            EpisodeRecord episode = episodes.get(i);
            if (episode.stars >= minStars) {
                continue;
            }
            int needed = minStars - episode.stars;
            // firstIndexOfInterest skips donors that an earlier record's need has already brought
            // down to minStars.
            int firstIndex = Math.max(i + 1, firstIndexOfInterest);
            for (int j = firstIndex; j < size; j++) {
                EpisodeRecord andEpisode = episodes.get(j);
                if (andEpisode.stars <= minStars) {
                    continue;
                }
                int available = andEpisode.stars - minStars;
                int toUse = Math.min(needed, available);
                episode.stars += toUse;
                andEpisode.stars -= toUse;
                needed -= toUse;
                if (needed <= 0) {
                    if (andEpisode.stars > minStars) {
                        firstIndexOfInterest = j;
                    } else {
                        firstIndexOfInterest = j + 1;
                    }
                    break;
                }
            }
        }
    }

    private double computeAverageStars(List<EpisodeRecord> episodes) {
        return computeAverageStars(episodes, 0, -1);
    }

    /**
     * An end below 0 means the last record, and both bounds are clamped into the list; a start of
     * -5 on three records averages all three. An empty list makes the divisor zero.
     */
    private double computeAverageStars(List<EpisodeRecord> episodes, int start, int end) {
        if (end < 0) {
            end = episodes.size() - 1;
        }
        start = Math.max(0, start);
        end = Math.min(end, episodes.size() - 1);
        double sum = 0;
        for (int index = start; index <= end; index++) {
            EpisodeRecord episode = episodes.get(index);
            sum += episode.stars;
        }
        double average = sum / ((end - start) + 1);
        return MathUtils.roundTo(average, 2);
    }

    private List<Integer> extractIndexes(List<EpisodeRecord> episodes, Predicate<EpisodeRecord> predicate) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (EpisodeRecord episode : episodes) {
            if ((predicate == null) || predicate.test(episode)) {
                indexes.add(episode.index);
            }
        }
        return indexes;
    }

    /**
     * For an even count, the two middle values are averaged with truncation: indexes 3, 7, 8, 12
     * give 7. No match gives 0.
     */
    private int computeMedianIndex(List<EpisodeRecord> episodes, Predicate<EpisodeRecord> predicate) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (EpisodeRecord episode : episodes) {
            if ((predicate == null) || predicate.test(episode)) {
                indexes.add(episode.index);
            }
        }
        int N = indexes.size();
        if (N == 0) {
            return 0;
        }
        Collections.sort(indexes);
        int half = N / 2;
        if ((N % 2) == 1) {
            return indexes.get(half);
        } else {
            int previous = indexes.get(half - 1);
            int next = indexes.get(half);
            return (previous + next) / 2;
        }
    }

    /**
     * Uses the same clamped, inclusive range rules as computeAverageStars.
     */
    private int countNotPlayed(List<EpisodeRecord> episodes, int start, int end) {
        int count = 0;
        int size = episodes.size();
        start = Math.max(0, start);
        end = end < 0 ? (size - 1) : Math.min(end, size - 1);
        for (int index = start; index <= end; index++) {
            EpisodeRecord episode = episodes.get(index);
            if (!episode.played) {
                count++;
            }
        }
        return count;
    }

    private int countWithStarsRange(List<EpisodeRecord> episodes, int starsFrom, int starsTill, int start, int end) {
        int count = 0;
        int size = episodes.size();
        start = Math.max(0, start);
        end = end < 0 ? (size - 1) : Math.min(end, size - 1);
        for (int index = start; index <= end; index++) {
            EpisodeRecord episode = episodes.get(index);
            if (episode.stars >= starsFrom && episode.stars <= starsTill) {
                count++;
            }
        }
        return count;
    }

    /**
     * The order of steps fixes which stars each value sees: map-order counts first, then abort
     * stars, the recent average, the sort, balancing and proficiency.
     */
    @Override
    public String suggestNextSlug(Set<String> slugsToSkip, boolean justSolvedByRequest) {
        String nextSlug = null;

        Set<String> skipSlugs = new HashSet<String>();
        List<EpisodeRecord> episodes = resolvePathEpisodes(skipSlugs);
        // Every slug already on the map joins the caller's skip set, so it is not offered again.
        appendSlugs(episodes, slugsToSkip);

        final int LOOK_BACK = 8;
        // Unplayed counts must be taken now, because removeNotPlayed drops those records next;
        // start size - 8 covers the last eight records in map order.
        int notPlayedLookBack_1 = countNotPlayed(episodes, episodes.size() - LOOK_BACK, -1);
        int notPlayed_1 = countNotPlayed(episodes, 0, -1);
        final int PROFICIENCY_STARS = 4;
        episodes = removeNotPlayed(episodes);
        final int N = episodes.size();
        if (N == 0) {
            return searchForwards(0, slugsToSkip);
        }
        int lastStars = resolveLastStars(episodes);

        // Counts of the last eight played records with at most 3, 2 and 1 stars, taken before
        // assignStarsToAbort changes any zeros.
        int star3onwardsLookBack = countWithStarsRange(episodes, 0, 3, episodes.size() - LOOK_BACK, -1);
        int star2onwardsLookBack = countWithStarsRange(episodes, 0, 2, episodes.size() - LOOK_BACK, -1);
        int star1onwardsLookBack = countWithStarsRange(episodes, 0, 1, episodes.size() - LOOK_BACK, -1);
        int star3onwards_1 = countWithStarsRange(episodes, 0, 3, 0, -1);
        assignStarsToAbort(episodes);
        double averageLookBack = computeAverageStars(episodes, episodes.size() - LOOK_BACK, episodes.size() - 1);
        // Sorting after the recent average keeps that average on map order; from here on, min, max
        // and the first-eight average follow order index.
        episodes.sort(Comparator.comparingInt(first -> first.index));
        double averageFirstLess = computeAverageStars(episodes, 0, 7); //AVERAGE mastery on first 8 levels.

        double average = computeAverageStars(episodes);
        balanceStars(episodes, PROFICIENCY_STARS);
        double averageAdjusted = computeAverageStars(episodes);
        int proficiency = resolveProficiency(episodes, PROFICIENCY_STARS);
        int min = episodes.get(0).index;
        int max = episodes.get(episodes.size() - 1).index;
        // 10 played, 1 unplayed and 2 records at 3 stars or fewer give 1 - 3/10 = 0.7. The
        // unplayed count predates removal, so the result can fall below zero.
        double pace = MathUtils.roundTo(1.0f - 1.0f * (notPlayed_1 + star3onwards_1) / N, 2);

        Debug.info("ADAPTIVE", "===== Suggest Next Slug =====");
        Debug.info("ADAPTIVE", "averageHead:" + averageLookBack + " averageLow:" + averageFirstLess +" average:" + average + " notPlayedTop:" + notPlayedLookBack_1 + " proficiency:" + proficiency + " min:" + min + " max:" + max);

        // No suggestion while recent results are mixed and the overall level is moderate.
        boolean skipAll = (notPlayedLookBack_1 + star3onwardsLookBack >= 3) && (notPlayedLookBack_1 + star2onwardsLookBack >= 2) && (notPlayedLookBack_1 + star1onwardsLookBack >= 1) && (notPlayed_1 >= 2);
        // The hold-back is lifted for more than ten played with pace over 0.9, for an adjusted
        // average below 2.0 or above 4.0, or for a last result of 4 or more with an average above
        // 3.5.
        skipAll = skipAll && !(episodes.size() > 10 && pace > 0.9);
        skipAll = skipAll && !(averageAdjusted < 2.0);
        skipAll = skipAll && !(averageAdjusted > 4.0);
        skipAll = skipAll && !(lastStars >= 4 && averageAdjusted > 3.5);
        boolean forceSearch = justSolvedByRequest;
        boolean doSkipAll = skipAll && (!forceSearch);

        if (doSkipAll) {
            Debug.info("ADAPTIVE", "Not suggesting next slug");
            return null;
        }
        // A recent average of 4.8 with max 20 starts the forward scan at 24.
        boolean tooGood = (episodes.size() > 3) && ((averageLookBack >= 4.7));
        if (tooGood) {
            int jump = resolveForwardJump(averageLookBack);
            Debug.info("ADAPTIVE", "Jumping ahead " + jump + " and searching forwards");
            return searchForwards(max + jump, slugsToSkip);
        }
        // The jump size comes from the adjusted overall average: 1.4 with min 10 scans downward
        // from 7.
        boolean tooBad = (episodes.size() > 3) && ((averageFirstLess < 1.8));
        if (tooBad) {
            int jump = resolveBackwardJump(averageAdjusted);
            Debug.info("ADAPTIVE", "Jumping back " + jump + " and searching backwards");
            return searchBackwards(min - jump, slugsToSkip);
        }
        if (averageAdjusted > 4.0) {
            int median = computeMedianIndex(episodes, episode -> episode.stars >= 4);
            Debug.info("ADAPTIVE", "Forwards from median>=4: " + median);
            return searchForwards(median, slugsToSkip);
        }
        // Reached only with an adjusted average above 3.0 and up to 4.0. Proficiency is 0 when the
        // lowest record is still under 4 stars after balancing.
        if (averageAdjusted > 3.0) {
            Debug.info("ADAPTIVE", "Forwards from proficiency: " + proficiency);
            return searchForwards(proficiency, slugsToSkip);
        }
        // Scans from proficiency up to max inclusive. If nothing is free, it scans downward from
        // the median index of records under 3 stars, which is 0 when there are none.
        nextSlug = searchBetween(proficiency, max, slugsToSkip);
        if (nextSlug == null) {
            int median = computeMedianIndex(episodes, episode -> episode.stars < 3);
            Debug.info("ADAPTIVE", "Forwards from median<3: " + median);
            nextSlug = searchBackwards(median, slugsToSkip);
        }

        return nextSlug;
    }

    @Override
    public void setMonitoringDisplay(AdaptiveMonitoringDisplayFacade display) {
    }

}
