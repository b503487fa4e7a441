/*
 * Decides whether a finished episode earns an outfit reward and which outfit it is.
 * resolveRewardsForPlayingEpisode maps the episode to slug metadata, resolveRewardCount builds a
 * probability factor from session statistics and star progress, and chooseRewards picks an outfit
 * weighted toward low rarity and the avatar's gender preferences. The in-memory session state,
 * finishedInSession plus one StatisticsRecord per reward type, is read while computing the count
 * and updated after a reward is granted; resetForUser clears it when the user changes.
 */
package org.velvevex.wisdom.facilities.rewards;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.outfits.OutfitInfo;
import org.velvevex.wisdom.data.outfits.OutfitsRegistry;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.RandomUtils;

public class RewardsManagerDefault extends WisdomFacility implements RewardsManager {
	/**
	 * Episodes resolved since the last user reset; it is incremented after the reward count is
	 * computed, so the first episode of a session sees 0.
	 */
	private int finishedInSession;
	private String username;
	/**
	 * Per reward type, the start and finish indices at the last reward and the rewards given this
	 * session; entries are created on first lookup.
	 */
	private final Map<String, StatisticsRecord> statisticsByType = new HashMap<>();
	private boolean traceOn = true;

	public RewardsManagerDefault(Context applicationContext) {
		super(RewardsManager.FACILITY_NAME, applicationContext);
	}

	public void setTraceOn(boolean traceOn){
		this.traceOn = traceOn;
	}
	
	@Override
	public List<Reward> resolveRewardsForPlayingEpisode(EpisodeTriggeringInfo triggeringInfo, EpisodeExecutionData computedData) {
		SlugMetaData metaData = resolveSlugMetaData(triggeringInfo, computedData);
		if(metaData == null){
			// Episodes outside the main map, without anchor or instance id, or with no known slug
			// yield null and are not counted in finishedInSession.
			return null;
		}
		
		int countOfRewards = resolveRewardCount(metaData, triggeringInfo, computedData);
		// The winCardEveryTime cheat mode raises a zero count to one so every resolved episode
		// gets a reward.
		if((countOfRewards <= 0) && Cheats.isMode("winCardEveryTime")){
			countOfRewards = 1;
		}
		List<Reward> chosenRewards = chooseRewards(countOfRewards);
						
		// Incremented before rewards are recorded, so lastFinishIndex stores the updated count and
		// the next episode measures zero finishes since that reward.
		finishedInSession++;
		
		if(chosenRewards != null && !chosenRewards.isEmpty()){
			updateReceivedRewards(chosenRewards);
		}
		
		// Null when no reward was earned, otherwise a one-element list.
		return chosenRewards;
	}
	
	private List<Reward> chooseRewards(int countOfRewards) {
		if(countOfRewards <= 0){
			return null;
		}
		
		List<Reward> result = new ArrayList<>();
		String outfit = chooseOutfit();
		
		Reward reward = new Reward(RewardTypes.OUTFIT , outfit);
		result.add(reward);
		
		return result;
	}
	
	private String chooseOutfit() {
		OutfitsRegistry outfitsRegistry = OutfitsRegistry.getInstance();
		
		// Tries the gender-weighted list first, then the unfiltered list, and only if both are
		// empty falls back to any outfit from the registry, which may give null.
		List<OutfitInfo> outfits = listRelevantOutfits(true);
		if(outfits.isEmpty()){
			outfits = listRelevantOutfits(false);
			if(outfits.isEmpty()){
				// fallback. Use all available outfits
				OutfitInfo outfit = outfitsRegistry.chooseOutfit();
				return outfit == null ? null : outfit.name;
			}
		}
		
		int[] countByRarity = resolveCountByRarity(outfits);		
		int maxRarity = resolveMaxRarityToUse(countByRarity);
		OutfitInfo chosenOutfit = chooseOutfitByRarity(outfits, maxRarity);
		
		return chosenOutfit.name;
	}

	private List<OutfitInfo> listRelevantOutfits(boolean useGenderAsFilter) {
		AvatarDao avatarDao = AvatarDao.getInstance();
		OutfitsRegistry outfitsRegistry = OutfitsRegistry.getInstance();
		
		String gender = avatarDao.getCurrentGender();
		
		// The predicate checks each outfit's lock state for the current avatar; how it and the
		// other arguments narrow the list is decided by the registry.
		List<OutfitInfo> outfits = outfitsRegistry.listOutfits(gender, false, -1, 
				outfit->avatarDao.isOutfitLocked(outfit.name));
		
		// Without gender filtering, or when gender is unknown or Other, the registry list is
		// returned unchanged.
		if(!useGenderAsFilter || gender==null || "Other".equals(gender)){
			return outfits;
		}
		
		boolean isBoy = "Male".equals(gender);
		List<OutfitInfo> result = new ArrayList<>();
		float preference;
		for (OutfitInfo outfit : outfits) {		
			if(isBoy){
				preference = outfit.preferenceBoys;
			}
			else{
				preference = outfit.preferenceGirls;
			}
			// A preference below 0 or at least 1 always keeps the outfit; otherwise it is kept
			// with that probability, so 0.3 keeps it in about 30% of calls, and two calls can
			// return different lists.
			if(preference < 0 || preference >= 1 || Math.random() <= preference){
				result.add(outfit);
			}
		}
		
		return result;
	}

	private OutfitInfo chooseOutfitByRarity(List<OutfitInfo> outfits, int maxRarity) {
		// count the total number of occasions of all outfits (each outfit is allowed to appear 
		// based on the difference between its rarity and the max allowed rarity)
		// then we will choose a random one based on a random number
		
		List<OutfitInfo> weightedList = new ArrayList<>();
		for (OutfitInfo outfit : outfits) {
			if(outfit.rarity > maxRarity){
				continue;
			}
			
			// Weight is maxRarity minus rarity plus one: with maxRarity 2, a rarity-0 outfit is
			// added three times, rarity 1 twice and rarity 2 once.
			int count = maxRarity-outfit.rarity+1;
			for (int i=0; i<count; i++) {
				weightedList.add(outfit);
			}
		}
		
		OutfitInfo[] outfitsArray = weightedList.toArray(new OutfitInfo[0]);
		// After shuffling, the first element is a draw in proportion to weight; the list is not
		// empty because maxRarity is never below the lowest rarity present.
		RandomUtils.shuffle(outfitsArray);

		return outfitsArray[0];
	}

	private int resolveMaxRarityToUse(int[] countByRarity) {
		final int THRESHOLD = 12;
		
		// allowed maxRarity means that it and any lower rarity counts is at least THRESHOLD  
		int totalNumOfOutfits = 0;
		// Running totals from rarity 0 upward: counts [5, 4, 6] give 5, 9, 15, so the cap is
		// rarity 2; with fewer than 12 outfits overall the highest rarity is used.
		for (int rarityIndex = 0; rarityIndex < countByRarity.length; rarityIndex++) {
			totalNumOfOutfits += countByRarity[rarityIndex];
			if(totalNumOfOutfits >= THRESHOLD){
				return rarityIndex;
			}
		}
		
		// all outfits are too little
		return countByRarity.length-1;
	}

	private int[] resolveCountByRarity(List<OutfitInfo> outfits) {
		// Array length is the highest rarity plus one and rarity values index it directly, so they
		// must not be negative.
		int topRarity = 0;
		for (OutfitInfo outfit : outfits) {
			topRarity = Math.max(topRarity, outfit.rarity);
		}
		
		// the top rarity is the higher rarity among all outfits
		topRarity++;
		
		int[] result = new int[topRarity];
		for (OutfitInfo outfit : outfits) {
			result[outfit.rarity]++;
		}
		
		return result;
	}

	private SlugMetaData resolveSlugMetaData(EpisodeTriggeringInfo triggeringInfo, EpisodeExecutionData computedData) {
		if(!"Main".equals(triggeringInfo.mapId)){
			return null;
		}
		
		if(triggeringInfo.anchorId == null || triggeringInfo.instanceId == null){
			return null;
		}
		
		EpisodeInstanceDao episodeInstanceDao = EpisodeInstanceDao.getInstance();
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		
		// The instance id resolves to a slug, which keys the episode metadata.
		String slug = episodeInstanceDao.getSlugByInstanceId(triggeringInfo.instanceId);
		if(slug == null){
			return null;
		}
		
		return episodeRegistry.getSlugMetaData(slug);
	}
	
	private int resolveRewardCount(SlugMetaData metaData, EpisodeTriggeringInfo triggeringInfo, EpisodeExecutionData computedData) {
		trace("======== Calculating rewards for " + metaData.actualSlug + " ===========");

		EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
		
		// Progress is queried at two scopes: the episode name for the whole episode and the actual
		// slug for this one variant.
		String anchorId = metaData.episodeName; 
		String instanceId = metaData.actualSlug; // use unique per slug
		
		int countInSession = finishedInSession; // how many episodes finished in current session
		
		int countSinceStartOfThisReward = getTotalRewardsInSession(RewardTypes.OUTFIT);// in current session
		int countSinceLastOutfitReward = getStartCountSinceLastReward(RewardTypes.OUTFIT); // since the entire application life 
		int countSinceLastFinish = getFinishCountSinceLastReward(RewardTypes.OUTFIT);
		
		int currentAchievedStars = computedData.getStars();
		
		int currentMaxStarsEpisode = progressDao.getMaxStarsForScope(anchorId);
		int currentMaxStarsSlug = progressDao.getMaxStarsForScope(instanceId);
	
		float averageStarsEpisode = progressDao.getAverageStarsForScope(anchorId);

		int finishCountEpisode = progressDao.getFinishCountForScope(anchorId);		
		int finishCountSlug = progressDao.getFinishCountForScope(instanceId);

		// Stars gained over the previous best; 0 on a first finish of that scope, and negative
		// when this play scored lower.
		int readyToImproveSlug = finishCountSlug == 0 ? 0 : (currentAchievedStars - currentMaxStarsSlug);
		int readyToImproveEpisode = finishCountEpisode == 0 ? 0 : (currentAchievedStars - currentMaxStarsEpisode);

		// impact on count by the reward in the session 
		
		float factor = countInSession <= 0 ? 0.4f: 1;
		trace("Finished in session " + countInSession+" factor: "+factor);

		float impactRewardsInSession = 1.0f;
		if(countSinceStartOfThisReward >= 5){
			trace("Too many rewards in session: " + countSinceStartOfThisReward);
			return 0;
		}
		else{
			// By rewards already given this session: 0 gives 1.3, 1 gives 1.1, 2 gives 1.0, 3
			// gives 0.9, 4 gives 0.5.
			impactRewardsInSession = factorByRange(countSinceStartOfThisReward, 1.3f, 1.1f, 1.0f, 0.9f, 0.5f, 0.2f, 0.1f);
			trace("Rewards in session " + countSinceStartOfThisReward + " factor: "+impactRewardsInSession);
		}
		
		factor *= impactRewardsInSession;

		if(countSinceStartOfThisReward > 0){
			// having at least one reward in session make the amount of play and finished episode to be less significant
			
			float impactFinishCountAfterLastReward = factorByRange(countSinceLastFinish, 0.5f, 0.5f, 1, 1.2f);
			float impactStartsCountSinceLastReward = factorByRange(countSinceLastOutfitReward, 1, 1, 1.1f, 1.2f, 1.4f);
			
			factor *= impactFinishCountAfterLastReward * impactStartsCountSinceLastReward;
			
			trace("Finish since last " + countSinceLastFinish + ", start since last " + countSinceLastOutfitReward + ", factor: "+factor);
		}

		if(averageStarsEpisode >= 4.5){
			factor *= 0.6f;
			trace("Already proficient "+averageStarsEpisode+", factor: "+factor);
		}

		if((finishCountSlug == 0)){
			if(currentAchievedStars <= 3){
				// On a first finish of the slug, 0 to 2 stars multiply by 0.5 and 3 stars by 0.7.
				factor *= factorByRange(currentAchievedStars, 0.5f, 0.5f, 0.5f, 0.7f, 1.0f, 1.0f);
				trace("First play and low stars, factor: "+factor);
			}
		}

		// the current play improved the result
		if(currentMaxStarsSlug == 4 && currentAchievedStars == 5){
			factor *= 1.8f;
			trace("Improved slug from 4 to 5, factor: "+factor);
		}
		else if(readyToImproveSlug > 0){
			// An improvement of 1, 2, or 3 or more stars multiplies by 1.5, 1.6 or 1.7.
			factor *= factorByRange(readyToImproveSlug, 1.5f, 1.6f, 1.7f);
			trace("Improved slug by " + readyToImproveSlug +", factor: "+factor);
		}
		else if(readyToImproveEpisode > 0){
			factor *= factorByRange(readyToImproveEpisode, 1.3f, 1.4f, 1.5f);
			trace("Improved episode by " + readyToImproveEpisode +", factor: "+factor);
		}
		
		// simpleton: the more stars the better :) 
		// what comes out here is reward by probability between 0 and 1 
		factor *= factorByRange(currentAchievedStars, 0.8f, 0.9f, 1.0f, 1.0f, 1.2f, 1.3f);
		trace("Current stars " + currentAchievedStars + ", factor: "+factor);

		double randomFloat = RandomUtils.randomFloat(0, factor);
		
		// Math.round gives 1 or more only for values of at least 0.5, so if the random value stays
		// between 0 and factor, a factor under 0.5 never rewards. Example: first episode of a
		// session, no rewards yet, first finish of episode and slug at 3 stars: 0.4 × 1.3 × 0.7 ×
		// 1.0 = 0.364, so no reward.
		int count = (int)Math.round(randomFloat);
		
		trace("Factor: " + factor + " Random: " + String.format("%.2f", randomFloat) + " count: " + count);		
		
		return Math.min(1, count);//  simplest way:  min between 1 and count (so no more than 1 reward will be calculated)
	}
	
	private float factorByRange(int value, float... factors) {
		// The value is clamped into the list, so negatives use the first factor and values past
		// the end use the last: factorByRange(9, 0.5f, 1, 1.2f) returns 1.2.
		int index = Math.max(0, Math.min(value, factors.length-1));
		return factors[index];
	}

	private int getFinishCountSinceLastReward(String type) {
		StatisticsRecord statistics = getOrCreateStatistics(type);
		
		// Before any reward of this type, the -1000 start value makes this at least 1000, which
		// selects the last factor of any range.
		return finishedInSession - statistics.lastFinishIndex;
	}
	
	private int getStartCountSinceLastReward(String type) {
		EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
		StatisticsRecord statistics = getOrCreateStatistics(type);
		
		// Difference between the progress store's current start index and the one saved at the
		// last reward, with the saved value at -1000 until a reward is recorded.
		return progressDao.getStartIndex() - statistics.lastStartIndex;
	}

	/**
	 * @param type
	 * @return total number of rewards of given type received in current session.
	 */
	private int getTotalRewardsInSession(String type) {
		return getOrCreateStatistics(type).countInSession;
		
	}

	@Override
	public void resetForUser(String username) {
		// A repeat call for the same non-null user keeps the session; a null or different name
		// clears the statistics and the finish count.
		if(username != null && username.equals(this.username)){
			return;
		}
		
		this.username = username;
		statisticsByType.clear();
		finishedInSession = 0;
	}
	
	private void updateReceivedRewards(List<Reward> chosenRewards) {
		EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
		
		// Every reward in the list is stamped with the same start index and the already
		// incremented finish count.
		int startIndex = progressDao.getStartIndex();
		for (Reward reward : chosenRewards) {
			updateReceivedReward(reward, startIndex, finishedInSession);
		}
	}

	private void updateReceivedReward(Reward reward, int startIndex, int finishIndex) {
		StatisticsRecord statistics = getOrCreateStatistics(reward.getType());
		
		statistics.countInSession++;
		statistics.lastFinishIndex = finishIndex;
		statistics.lastStartIndex = startIndex;
	}
	
	private StatisticsRecord getOrCreateStatistics(String type) {
		// Missing types get a fresh record, so callers never receive null.
		StatisticsRecord statistics = statisticsByType.get(type);
		if(statistics == null){
			statistics = new StatisticsRecord(type);
			statisticsByType.put(type, statistics);
		}
		
		return statistics;
	}

	private void trace(String text){
		// Trace output is on by default and can be switched off with setTraceOn.
		if(traceOn){
			Debug.info("REWARDS", text);
		}
	}
	
}
