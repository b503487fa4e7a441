/*
 * Creates an episode instance for the update's slug through the instance store and writes the
 * returned id back onto the update. It reports success only when that id is non-null.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;

public class InstanceCreationHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();

    InstanceCreationUpdate update = (InstanceCreationUpdate) generalUpdate;

    update.instanceId = instanceDao.addInstance(update.slug, update.instanceId);

    return (update.instanceId != null);
  }
}
