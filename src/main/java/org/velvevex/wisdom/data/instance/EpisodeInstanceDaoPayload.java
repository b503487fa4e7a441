/*
 * Carries the episode instance records of one DAO snapshot.
 */
package org.velvevex.wisdom.data.instance;

/**
 * Serialized data class.
 */
public class EpisodeInstanceDaoPayload {
    public EpisodeInstanceSnapshotRecord[] instances;
}
