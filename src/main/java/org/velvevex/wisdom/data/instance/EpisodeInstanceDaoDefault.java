/*
 * Maps episode instance ids to slugs in memory. addInstance records an entry under either a given
 * or a freshly generated id. createPayload and updateSnapshot copy the entries out in creation
 * order. recoverFromSnapshot replaces all entries with those of a snapshot.
 */
package org.velvevex.wisdom.data.instance;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velvevex.wisdom.data.DynamicDaoBase;
import org.velvevex.wisdom.updates.UserDataSnapshot;
import org.velvevex.wisdom.utils.RandomUtils;

/**
 * EpisodeInstanceDao implementation keeping the instance id to slug mapping in memory.
 */
public class EpisodeInstanceDaoDefault extends DynamicDaoBase implements EpisodeInstanceDao {

    private static final int INSTANCE_ID_LENGTH = 8;

    /**
     * Insertion ordered, so snapshots list instances in the order they were created.
     */
    private final Map<String, String> slugByInstanceId = new LinkedHashMap<>();

    public EpisodeInstanceDaoDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    public String addInstance(String slug, String instanceId) {
        // A given id is kept, since replayed updates carry the id they were created with.
        if (instanceId == null) {
            // The loop redraws until the id is unused, so a generated id cannot overwrite an
            // existing entry.
            do {
                instanceId = RandomUtils.generateRandomId(INSTANCE_ID_LENGTH);
            } while (slugByInstanceId.containsKey(instanceId));
        }
        // A caller-given id that is already present has its slug replaced here.
        slugByInstanceId.put(instanceId, slug);
        return instanceId;
    }

    @Override
    public String getSlugByInstanceId(String instanceId) {
        // Unknown or null ids give null.
        return slugByInstanceId.get(instanceId);
    }

    @Override
    public EpisodeInstanceDaoPayload createPayload() {
        // The array is sized to the map and filled in its iteration order, which is creation
        // order.
        EpisodeInstanceSnapshotRecord[] records = new EpisodeInstanceSnapshotRecord[slugByInstanceId.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : slugByInstanceId.entrySet()) {
            records[i++] = new EpisodeInstanceSnapshotRecord(entry.getKey(), entry.getValue());
        }
        EpisodeInstanceDaoPayload payload = new EpisodeInstanceDaoPayload();
        payload.instances = records;
        return payload;
    }

    @Override
    public void updateSnapshot(UserDataSnapshot userData) {
        userData.instances = createPayload().instances;
    }

    @Override
    public void recoverFromSnapshot(UserDataSnapshot snapshot) {
        // Clearing first makes recovery replace the contents rather than merge them, and a
        // snapshot with null instances leaves this empty.
        reset();
        EpisodeInstanceSnapshotRecord[] records = snapshot.instances;
        if (records == null) {
            return;
        }
        for (EpisodeInstanceSnapshotRecord record : records) {
            // A duplicate id in the records keeps its first position but takes the later slug.
            slugByInstanceId.put(record.instanceId, record.slug);
        }
    }

    @Override
    public void reset() {
        slugByInstanceId.clear();
    }
}
