/*
 * Places an existing episode instance onto an anchor of a map chosen by the map store, after
 * checking that the instance has a slug and that the slug is registered. On success the anchor id
 * is written back into the update. If either check fails, it logs an error and returns false
 * without touching the map.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;
import org.velvevex.wisdom.utils.Debug;

public class InstanceAssignmentHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    EpisodeRegistry registry = EpisodeRegistry.getInstance();
    EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();
    MapDao mapDao = MapDao.getInstance();
    DownloadDao.getInstance();

    InstanceAssignmentUpdate update = (InstanceAssignmentUpdate) generalUpdate;

    String instanceId = update.instanceId;
    String slug = instanceDao.getSlugByInstanceId(instanceId);
    if (slug == null) {
      Debug.error("UPDATE", "Requested to create an anchor for an instance '"+instanceId+"' but this instance doesn't have a slug associated with it.");
      return false;
    } else {

      // Both checks run before the map store is called, so a rejected update never consumes an
      // anchor.
      if (registry.getSlugMetaData(slug) == null) {
        Debug.error("UPDATE", "Requested to create an anchor for an instance '"+instanceId+"' but the slug '"+slug+"' the instance refers to is not registered.");
        return false;
      } else {
        // The anchor id is stored on the update object itself, so whoever holds the update can
        // read where the instance was placed.
        update.anchorId = mapDao.assignInstanceToNextAnchor(update.mapId, instanceId);
        return true;
      }
    }
  }
}
