/*
 * Asks the adaptive engine for up to "count" new episode slugs (default 1) and assigns each one
 * through the envelope controller. Slugs linked to the last three anchors of the "Main" map are
 * avoided, and so is every slug already suggested in this run. If no slug at all is suggested, a
 * message is shown and nothing is assigned.
 */
package org.velvevex.wisdom.actions.concrete.content;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;

/**
 * Allocates new episodes suggested by the adaptive engine.
 */
public class AllocateNextEpisodeAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * Name of action.
	 */
	public static final String ACTION_NAME = "AllocateNextEpisode";

	/**
	 * How many times to allocate.
	 */
	public static final String COUNT_PARAMETER = "count";

	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public AllocateNextEpisodeAction() {
		super(ACTION_NAME);

		setConfig(new JsonObject());
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		//
		// Determine what to suggest
		//

		AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();
		EnvelopeController envelopeController = EnvelopeController.getInstance();
		// A mutable set, because the loop below adds each new suggestion to it.
		Set<String> avoidSlugs = resolveAvoidSlugs();
		int count = getIntParameter(COUNT_PARAMETER, 1);
		List<String> suggestedSlugs = new ArrayList<>();

		// Example: with count 3, if the engine returns A and then null, only A is assigned. A
		// count of 0 or less suggests nothing and leads to the failure message.
		for ( int i = 0; i < count; i++ ) {
			String nextSlug = adaptiveEngine.suggestNextSlug(avoidSlugs, true);
			if ( nextSlug == null ) {
				break;
			}
			suggestedSlugs.add(nextSlug);
			// Avoiding each slug as soon as it is suggested keeps one run from assigning the same
			// episode twice.
			avoidSlugs.add(nextSlug);
		}

		//
		// Assign
		//

		if ( !suggestedSlugs.isEmpty() ) {
			for (String suggestedSlug : suggestedSlugs) {
				envelopeController.assignNewEpisode(activity, suggestedSlug);
			}
		} else {
			showMessage(activity, "Failed to suggest a new activity.");
		}
	}

	//
	// Helper methods
	//

	private Set<String> resolveAvoidSlugs() {
		MapDao mapDao = MapDao.getInstance();
		EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();

		Set<String> res = new HashSet<>();
		int anchorCount = mapDao.getAnchorCount("Main");
		// Walks from the last anchor back over at most three: with 5 anchors it checks indexes 4,
		// 3 and 2; with 2 anchors it checks 1 and 0; with none the loop does not run.
		for ( int i = anchorCount - 1; i >= Math.max(0, anchorCount - 3); i-- ) {
			String anchorInstanceId = mapDao.getInstanceId("Main", mapDao.getAnchorId("Main", i));
			String anchorSlug = instanceDao.getSlugByInstanceId(anchorInstanceId);
			// Anchors whose instance has no slug add nothing to the set.
			if ( anchorSlug != null ) {
				res.add(anchorSlug);
			}
		}

		return res;
	}
}
