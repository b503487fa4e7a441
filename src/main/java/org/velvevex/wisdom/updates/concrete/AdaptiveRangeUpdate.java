/*
 * Carries a level index and the counts of consecutive advances and retreats, which the adaptive
 * range handler copies into stored state.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.updates.DataUpdate;

public class AdaptiveRangeUpdate extends DataUpdate {

  public int levelIndex;
  public int advancedInARow;
  public int retreatedInARow;

  /**
   * Leaves type unset, unlike the three-argument constructor.
   */
  public AdaptiveRangeUpdate() {
  }

  public AdaptiveRangeUpdate(int levelIndex, int advancedInARow, int retreatedInARow) {
    this.type = "AdaptiveRangeUpdate";
    this.levelIndex = levelIndex;
    this.advancedInARow = advancedInARow;
    this.retreatedInARow = retreatedInARow;
  }
}
