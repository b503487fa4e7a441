/*
 * Presents the anchors of one map as a list: positions are anchor indexes in MapDao, and each item
 * is the episode slug of the instance bound to that anchor. Every lookup uses the map id last
 * given to setMapId.
 */
package org.velvevex.wisdom.activities.episode_list_map;

import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.ui.episode_list_base.ListDataSource;

/**
 * A data source for the map mode.
 *
 */
public class MapDataSource implements ListDataSource<String> {
	
	private String mapId;

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }
    
    public String getMapId() {
    	return mapId;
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
    	MapDao mapDao = MapDao.getInstance();
    	EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();
    	// An index becomes a slug in three steps: the anchor id at the index, the instance id
    	// placed at that anchor, then that instance's slug.
    	String anchorId = mapDao.getAnchorId(mapId, index);
    	String instanceId = mapDao.getInstanceId(mapId, anchorId);
    	return instanceDao.getSlugByInstanceId(instanceId);
    }
    
    /**
     * Finds the index of the item given by the id.
     * @param targetAnchorId
     * @return The index or {@code -1} if not found.
     */
    public int findIndexByAnchorId(String targetAnchorId) {
    	// A null target would fail in equals below, so it is reported as not found; otherwise the
    	// anchors are scanned in order and the first matching index wins.
    	if ( targetAnchorId == null ) return -1;
    	
    	String mapId = getMapId();
		MapDao mapDao = MapDao.getInstance();
		int count = mapDao.getAnchorCount(mapId);
		for(int i=0; i<count; i++) {
			String anchorId = mapDao.getAnchorId(mapId, i);
			if ( targetAnchorId.equals(anchorId) ) {
				return i;
			}
		}
		
		return -1;
    }
}
