package org.velvevex.wisdom.actions.concrete.monitoring;

import java.util.List;

/**
 * Represents a chart payload section of a given envelope.
 */
public class ChartPayloadSection {
    /**
     * Each inner list is one chart series of raw samples, in sampling order.
     */
    public List<List<Long>> series;
}
