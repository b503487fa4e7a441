package org.velvevex.wisdom.data.instance;

/**
 * Episode instance data to include into a snapshot payload.
 */
public class EpisodeInstanceSnapshotRecord {
    public String instanceId,
        slug;

    public EpisodeInstanceSnapshotRecord(String instanceId, String slug) {
        this.instanceId = instanceId;
        this.slug = slug;
    }

    /**
     * Leaves both fields null; they are expected to be assigned after construction.
     */
    public EpisodeInstanceSnapshotRecord() {
        this(null, null);
    }
}
