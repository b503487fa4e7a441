package org.velvevex.wisdom.data.instance;

import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.updates.UserDataSnapshot;

/**
 * A repository of dynamic episode instances.
 */
public interface EpisodeInstanceDao extends DynamicDao {
    /**
     * Name of the facility to get an instance of this DAO.
     */
    String FACILITY_NAME = "EpisodeInstanceDao";

    /**
     * Gets same instance of the DAO throughout the app.
     *
     * @return instance
     */
    static EpisodeInstanceDao getInstance() {
        // The facility registered under FACILITY_NAME must implement this interface, or the cast
        // throws ClassCastException. Every call looks the facility up again through Facilities, so
        // callers need not hold on to the result.
        return (EpisodeInstanceDao) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Adds an instance of episode.
     *
     * @param slug reference to episode
     * @param instanceId unique instance id
     * @return instance id
     */
    String addInstance(String slug, String instanceId);

    /**
     * Returns a slug associated with given instance id.
     *
     * @param instanceId instance id
     * @return associated slug or {@code null} if no instance id exists
     */
    String getSlugByInstanceId(String instanceId);

    /**
     * Creates snapshot of the DAO.
     *
     * @return data payload snapshot
     */
    EpisodeInstanceDaoPayload createPayload();

    /**
     * Updates current snapshot.
     *
     * @param userData snapshot
     */
    @Override
    void updateSnapshot(UserDataSnapshot userData);
}
