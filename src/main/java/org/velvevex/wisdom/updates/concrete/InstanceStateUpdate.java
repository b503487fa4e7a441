/*
 * Carries one episode progress event whose type string tells the state handler how to apply it.
 * The factories fill the fields each type needs: createForInstanceInMap builds on
 * createForInstance, createForSlug sets only the slug, and stars, duration and submissions come
 * afterward through the setters.
 */
package org.velvevex.wisdom.updates.concrete;

import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.updates.DataUpdate;

public class InstanceStateUpdate extends DataUpdate {

  public String slug;
  public String instanceId;
  public String mapId;
  public String anchorId;
  public int state;
  public int stars;
  public int duration;
  public int submissions;

  public static InstanceStateUpdate createForInstance(String updateType, String instanceId, EpisodeInstanceState state) {
    InstanceStateUpdate update = new InstanceStateUpdate();
    update.type = updateType;
    update.instanceId = instanceId;
    // The enum is stored as its ordinal, so the first constant becomes 0, and the handler maps it
    // back with values(). Reordering the enum constants would change what stored numbers mean.
    update.state = state.ordinal();
    return update;
  }

  public static InstanceStateUpdate createForInstanceInMap(String updateType, String instanceId, String mapId, String anchorId, EpisodeInstanceState state) {
    InstanceStateUpdate update = createForInstance(updateType, instanceId, state);
    update.mapId = mapId;
    update.anchorId = anchorId;
    return update;
  }

  public static InstanceStateUpdate createForSlug(String updateType, String slug) {
    InstanceStateUpdate update = new InstanceStateUpdate();
    update.type = updateType;
    update.slug = slug;
    return update;
  }

  public void setStars(int stars) {
    this.stars = stars;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setSubmissions(int submissions) {
    this.submissions = submissions;
  }
}
