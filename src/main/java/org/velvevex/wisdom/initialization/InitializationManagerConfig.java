/*
 * Facility configuration that adds one setting, the initial assignment count, to FacilityConfig.
 */
package org.velvevex.wisdom.initialization;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class InitializationManagerConfig extends FacilityConfig
{
  public int initialAssignmentCount;
}
