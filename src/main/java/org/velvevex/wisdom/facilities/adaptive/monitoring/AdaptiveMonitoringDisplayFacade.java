/*
 * A single-method contract for showing adaptive monitoring values to the user.
 */
package org.velvevex.wisdom.facilities.adaptive.monitoring;

public interface AdaptiveMonitoringDisplayFacade {
    void displayInfo(AdaptiveMonitoringInfo info);
}
