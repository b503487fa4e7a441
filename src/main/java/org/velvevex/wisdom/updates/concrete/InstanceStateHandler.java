/*
 * Routes an episode progress update to one of five progress store methods by its type string and
 * returns that method's result. Any other type falls through and counts as success. Aborted,
 * completed and started use the instance, map and anchor ids, failure uses only the slug, and
 * status updates use the decoded state.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.updates.DataUpdate;
import org.velvevex.wisdom.updates.DataUpdateHandler;

public class InstanceStateHandler implements DataUpdateHandler {


  @Override
  public boolean handleUpdate(DataUpdate generalUpdate) {

    InstanceStateUpdate update = (InstanceStateUpdate) generalUpdate;

    String instanceId = update.instanceId;
    String mapId = update.mapId;
    String anchorId = update.anchorId;
    // The ordinal is decoded for every type before the switch, so an out-of-range state throws
    // ArrayIndexOutOfBoundsException even for slug-only failure updates.
    EpisodeInstanceState state = EpisodeInstanceState.values()[update.state];

    EpisodeProgressDao instanceDao = EpisodeProgressDao.getInstance();
    int stars = update.stars;
    int duration = update.duration;
    int submissions = update.submissions;

    switch (update.type) {
      case "EpisodeAborted": {
        return instanceDao.updateEpisodeAborted(instanceId, mapId, anchorId, duration, submissions);
      }
      case "EpisodeCompleted": {
        return instanceDao.updateEpisodeFinished(instanceId, mapId, anchorId, stars, duration, submissions);
      }
      case "EpisodeFailure": {
        return instanceDao.updateEpisodeFailure(update.slug);
      }
      case "EpisodeStarted": {
        return instanceDao.updateEpisodeStarted(instanceId, mapId, anchorId);
      }
      case "InstanceStatusUpdate": {
        return instanceDao.updateEpisodeState(instanceId, state);
      }
    }
    return true;
  }

}
