/*
 * Plain data holder for a user-state snapshot: an update id alongside map, instance, avatar,
 * progress and adaptive-state sections, all as public fields with no logic.
 */
package org.velvevex.wisdom.updates;

import org.velvevex.wisdom.data.adaptive.AdaptiveStateDaoSnapshot;
import org.velvevex.wisdom.data.avatar.AvatarPayloadSection;
import org.velvevex.wisdom.data.instance.EpisodeInstanceSnapshotRecord;
import org.velvevex.wisdom.data.maps.MapSnapshot;
import org.velvevex.wisdom.data.progress.ProgressDaoSnapshot;

public class UserDataSnapshot {
    public int lastUpdateId;
    public MapSnapshot[] maps;
    public EpisodeInstanceSnapshotRecord[] instances;
    public AvatarPayloadSection avatar;
    public ProgressDaoSnapshot progress;
    public AdaptiveStateDaoSnapshot adaptive;
}
