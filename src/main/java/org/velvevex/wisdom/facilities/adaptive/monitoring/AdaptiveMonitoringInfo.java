/*
 * A plain mutable holder, with a score and a level index, passed to the monitoring display.
 */
package org.velvevex.wisdom.facilities.adaptive.monitoring;

public class AdaptiveMonitoringInfo {
    public float studentGeneralScore;
    public int levelIndex;
}
