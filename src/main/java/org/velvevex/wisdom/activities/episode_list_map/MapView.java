package org.velvevex.wisdom.activities.episode_list_map;

// This is a common UI interface for map view.
public interface MapView {
	/**
	 * Anchor-level updates identify items by anchor id, not by list index.
	 */
	void presentEpisodeStars(String anchorId);
	void updateSuggestedAnchor(boolean forceScrollToFist);
	void presentNewAssignment(String anchorId);
	String getMapId();
}
