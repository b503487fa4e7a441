/*
 * Shows memory usage by launching the "MemoryUsageMain" episode in a game activity as an envelope
 * episode with a chart payload. doExecute resolves the triggering info, marks it as an envelope
 * and puts the chart under the "Chart" section key before launching. resolvePayload builds the
 * chart from MemoryMonitoringManager's total and used sample arrays, which getSamples converts
 * into lists.
 */
package org.velvevex.wisdom.actions.concrete.monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.facilities.monitoring.MemoryMonitoringManager;

public class ShowMemoryUsageAction extends WisdomAction {

    public ShowMemoryUsageAction() {
        super("ShowMemoryUsage");
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters actionParameters) throws Exception {

        // The activity must be a GameActivity, and any other kind fails this cast with a
        // ClassCastException.
        GameActivity gameActivity = (GameActivity) activity;

        EpisodeTriggeringInfo triggeringInfo = gameActivity.resolveEpisodeTriggeringInfo(
            null, "MemoryUsageMain");
        triggeringInfo.isEnvelopeEpisode = true;

        ChartPayloadSection payloadSection = resolvePayload();
        Map<String, Object> payload = new HashMap<>();
        payload.put("Chart", payloadSection);
        triggeringInfo.payloadBySection = payload;

        gameActivity.launchEpisode(triggeringInfo);
    }

    /**
     * Series order is fixed: index 0 holds total-memory samples and index 1 holds used-memory
     * samples.
     */
    private ChartPayloadSection resolvePayload() {

        ChartPayloadSection payloadSection = new ChartPayloadSection();

        MemoryMonitoringManager memoryMonitoringManager = MemoryMonitoringManager.getInstance();
        List<Long> totalSamples = getSamples(memoryMonitoringManager.getTotalMemorySamples());
        List<Long> usedSamples = getSamples(memoryMonitoringManager.getUsedMemorySamples());

        payloadSection.series = new ArrayList<>();
        payloadSection.series.add(totalSamples);
        payloadSection.series.add(usedSamples);

        return payloadSection;
    }

    /**
     * Boxes each sample in array order, so {5, 7} becomes [5, 7] and an empty array gives an empty
     * list.
     */
    private List<Long> getSamples(long[] rawSamples) {
        List<Long> result = new ArrayList<>();
        for (long rawSample : rawSamples) {
            result.add(rawSample);
        }
        return result;
    }
}
