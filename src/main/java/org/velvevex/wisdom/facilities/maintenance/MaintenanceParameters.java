/*
 * Settings for one maintenance run; the default engine replaces zero delays and a null role with
 * defaults.
 */
package org.velvevex.wisdom.facilities.maintenance;

import org.velvevex.wisdom.data.users.UserRole;

public class MaintenanceParameters {
  public long initialDelay;
  public long delayBetweenTasks;
  public boolean reportProgress;
  public UserRole role;
}
