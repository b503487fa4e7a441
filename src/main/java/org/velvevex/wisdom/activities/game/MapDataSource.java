/*
 * Presents one map's anchors as a list of episode slugs, querying MapDao and EpisodeInstanceDao on
 * every call with no caching. setMapId must be called before any lookup. Each item index is
 * resolved from index to anchor id, then to instance id, then to slug.
 */
package org.velvevex.wisdom.activities.game;

import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.ui.episode_list_base.ListDataSource;

/**
 * 从数据库中读取一个 {@code mapId} 对应的节目列表.
 */
public class MapDataSource implements ListDataSource<String> {
    private String mapId;

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getMapId() {
        return this.mapId;
    }

    @Override
    public int getItemCount() {
        return MapDao.getInstance().getAnchorCount(mapId);
    }

    public String getAnchorIdAt(int index) {
        return MapDao.getInstance().getAnchorId(mapId, index);
    }

    @Override
    public String getItemAt(int index) {
        var mapDao = MapDao.getInstance();
        var instanceDao = EpisodeInstanceDao.getInstance();

        String anchorId = mapDao.getAnchorId(mapId, index);
        String instanceId = mapDao.getInstanceId(mapId, anchorId);
        return instanceDao.getSlugByInstanceId(instanceId);
    }

    public int findIndexByAnchorId(String anchorId) {
        // Scans the anchors linearly and returns the first match, or -1 for a null id or no match.
        if (anchorId == null) return -1;

        String mapId = getMapId();
        var mapDao = MapDao.getInstance();
        int size = mapDao.getAnchorCount(mapId);
        for (int i = 0; i < size; i++) {
            String idCur = mapDao.getAnchorId(mapId, i);
            if (anchorId.equals(idCur)) {
                return i;
            }
        }
        return -1;
    }
}
