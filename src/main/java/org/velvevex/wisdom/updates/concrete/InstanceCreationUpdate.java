/*
 * Requests a new instance of a slug; instanceId may be preset and is overwritten with the id the
 * creation handler returns.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.updates.DataUpdate;

public class InstanceCreationUpdate extends DataUpdate {

  public String slug;

  public String instanceId;

  public InstanceCreationUpdate() {
    this.type = "InstanceCreated";
  }

  public InstanceCreationUpdate(String slug) {
    this.type = "InstanceCreated";
    this.slug = slug;
}
}
