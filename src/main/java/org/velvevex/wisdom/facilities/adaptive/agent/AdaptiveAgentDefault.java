/*
 * Counts down a budget of automatic episode plays and, while any remain, hands the next eligible
 * episode on the "Main" map to EnvelopeController to be played as skipped with a fixed star
 * outcome. addPlays raises the budget. Each considerPlayEpisode call that finds a target index
 * through GameLogicHelper spends one play.
 */
package org.velvevex.wisdom.facilities.adaptive.agent;

import android.app.Activity;
import android.content.Context;

import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.control.GameLogicHelper;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.utils.RandomUtils;

public class AdaptiveAgentDefault extends WisdomFacility implements AdaptiveAgent {

    /**
     * Remaining automatic plays. Zero or negative means none, so a negative addPlays count blocks
     * play until enough is added back.
     */
    private int left = 0;

    public AdaptiveAgentDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    public boolean considerPlayEpisode(Activity activity) {
        if (left <= 0) return false;

        // The search runs before the decrement, so a call that finds no eligible episode does not
        // spend a play.
        if (GameLogicHelper.findIndexByStateUp("Main", EpisodeInstanceState.REVEALED, EpisodeInstanceState.VIEWED, 0) < 0) return false;

        left--;
        playNextEpisodeWithOutcome(activity, true, 4);

        return true;
    }

    @Override
    public void addPlays(int count) {
        left += count;
    }

    private void playNextEpisodeWithOutcome(Activity activity, boolean forward, int stars) {
        MapDao mapDao = MapDao.getInstance();
        EpisodeInstanceDao episodeInstanceDao = EpisodeInstanceDao.getInstance();
        String mapId = "Main";

        // This repeats the search from considerPlayEpisode to get the actual index of the episode
        // to play.
        int targetIndex = GameLogicHelper.findIndexByStateUp(mapId, EpisodeInstanceState.REVEALED, EpisodeInstanceState.VIEWED, 0);
        if (targetIndex < 0) return;

        String batchId = RandomUtils.generateRandomId(8);
        // The index is resolved to an anchor, the anchor to an instance, and the instance to its
        // slug. All of these go into the triggering info.
        String anchorId = mapDao.getAnchorId(mapId, targetIndex);
        String instanceId = mapDao.getInstanceId(mapId, anchorId);
        String slug = episodeInstanceDao.getSlugByInstanceId(instanceId);

        EpisodeTriggeringInfo triggeringInfo = new EpisodeTriggeringInfo(batchId, mapId, anchorId, instanceId, slug);

        EnvelopeController ec = EnvelopeController.getInstance();
        // The only caller passes forward as true, so the last argument here is false and stars is
        // 4.
        ec.skipPlayEpisode(activity, triggeringInfo, stars, !forward);
    }

}
