/*
 * Copies the level index and the counts of consecutive advances and retreats from an adaptive
 * range update into the shared adaptive state store, and always reports success.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;

public class AdaptiveRangeHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    // The cast throws ClassCastException if any other update type is routed here.
    AdaptiveRangeUpdate update = (AdaptiveRangeUpdate) generalUpdate;
    AdaptiveStateDao adaptiveState = AdaptiveStateDao.getInstance();
    adaptiveState.setLevelIndex(update.levelIndex);
    adaptiveState.setAdvancedInARow(update.advancedInARow);
    adaptiveState.setRetreatedInARow(update.retreatedInARow);

    return true;
  }
}
