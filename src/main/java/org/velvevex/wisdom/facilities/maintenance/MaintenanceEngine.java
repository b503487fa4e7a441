/*
 * Contract for the maintenance facility, looked up by name from Facilities. start runs a routine
 * that reports to a logger, and stop ends it.
 */
package org.velvevex.wisdom.facilities.maintenance;

import java.util.function.Consumer;

import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.utils.LogMessage;

public interface MaintenanceEngine {
  String FACILITY_NAME = "MaintenanceEngine";

  static MaintenanceEngine getInstance() {
    return (MaintenanceEngine) Facilities.getFacility(FACILITY_NAME);
  }

  void start(MaintenanceParameters parameters, Consumer<LogMessage> logger);

  void stop();
}
