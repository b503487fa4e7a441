/*
 * Carries the instance and map for an assignment request, with anchorId left null until the
 * assignment handler fills it in. Both constructors tag the update "InstanceAssigned".
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.updates.DataUpdate;

public class InstanceAssignmentUpdate extends DataUpdate {

  public String instanceId;
  public String mapId;

  public String anchorId;

  public InstanceAssignmentUpdate() {
    this.type = "InstanceAssigned";
  }

  public InstanceAssignmentUpdate(String instanceId, String mapId) {
    this.type = "InstanceAssigned";
    this.instanceId = instanceId;
    this.mapId = mapId;
  }
}
