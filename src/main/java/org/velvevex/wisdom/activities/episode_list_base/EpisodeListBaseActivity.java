package org.velvevex.wisdom.activities.episode_list_base;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListHolderBase;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.TimingUtils;

/**
 * The base for all activities showing an episode grid (episode selectors).
 * 
 * A list of episodes or episode instances.
 */
public abstract class EpisodeListBaseActivity<Holder extends EpisodeListHolderBase> extends WisdomActivity {
	
	/* The episode list held within this activity */
	// Declared as protected so that subclasses can use it.
	protected EpisodeListWrapper<Holder> listWrapper;
	
	// Override this method to setup the episode list.
	protected abstract void setupEpisodeList();
	
	/**
	 * Created lazily by the first setEpisodeParameter call; until then it stays null, and that
	 * null is what gets attached to a launched episode.
	 */
	private Map<String, Object> episodeExtraParameters;
	
	protected EpisodeListBaseActivity() {}
	
	protected void setEpisodeParameter(String key, Object value) {
		if ( episodeExtraParameters == null ) {
			episodeExtraParameters = new HashMap<>();
		}
		episodeExtraParameters.put(key, value);
	}
	
	/**
	 * Does nothing if no parameter was ever set.
	 */
	protected void removeEpisodeParameter(String key) {
		if ( episodeExtraParameters != null ) {
			episodeExtraParameters.remove(key);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// listWrapper must already be assigned by setupEpisodeList, or this throws
		// NullPointerException. Auto refresh runs only between onStart and onStop.
		listWrapper.startAutoRefresh();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		listWrapper.stopAutoRefresh();
	}
	
	/**
	 * Handles a request to trigger an episode and launches it.
	 */
	protected void handleEpisodeTriggerRequest(String anchorId, String slug) {
		// Too frequent requests should be ignored. This helps avoid the issue of double clicks,
		// or very frequent clicks by over-enthusiastic pupils.
		if ( TimingUtils.isTooFrequent("TriggerEpisode", 2000) ) return;
		
		// Ignore request if the slug does not resolve to a valid slug meta-data.
		SlugMetaData slugMetaData = EpisodeRegistry.getInstance().getSlugMetaData(slug);
		if ( slugMetaData == null ) {
			Log.e("EPISODE", "Requested to trigger episode " + slug + " but no meta-data was found.");
			return;
		}
		slug = slugMetaData.actualSlug;  // Use the actual slug for launching the episode
		
		Log.i("EPISODE", "Trigger episode request " + slug);
		
		// Before exiting we capture a screenshot from the activity, in order to display
		// it on the envelope. This gives a smooth transition.
		ViewGroup rootView = (ViewGroup)this.findViewById(android.R.id.content);
		// The overlay buttons are hidden only for the capture and shown again right after, so the
		// screenshot shows the list without them.
		ButtonUtils.hideButtons(rootView, R.id.button_back, R.id.button_logout, R.id.button_settings);
		Bitmap screenshot = captureScreenshot();
		ButtonUtils.showButtons(rootView, R.id.button_back, R.id.button_logout, R.id.button_settings);
		storeTransitionScreenshot(screenshot);
		
		// Now we can launch the episode
		EpisodeTriggeringInfo episodeTriggeringInfo = resolveEpisodeTriggeringInfo(anchorId, slug);
		// The same map instance is attached, so this is null when no extra parameter was ever set.
		episodeTriggeringInfo.additionalParameters = episodeExtraParameters;
		EnvelopeController.getInstance().triggerEpisodeLaunch(this, episodeTriggeringInfo);
	}
	
	/**
	 * Handles a request to skip playing an episode, passing the stars and abort state on.
	 */
	protected void handleSkipPlayEpisode(String anchorId, String slug, int stars, boolean aborted) {
		// Unlike a trigger request, skipping has no frequency check, no slug lookup, no screenshot
		// and no extra parameters.
		EpisodeTriggeringInfo episodeTriggeringInfo = resolveEpisodeTriggeringInfo(anchorId, slug);
		EnvelopeController.getInstance().skipPlayEpisode(this, episodeTriggeringInfo, stars, aborted);
	}
	
	/**
	 * Produces an EpisodeTriggeringInfo instance for launching the given episode
	 * (by anchorId or slug).
	 * In this version, the same slug is used as provided.
	 */
	protected EpisodeTriggeringInfo resolveEpisodeTriggeringInfo(String anchorId, String slug) {
		// anchorId is not used here; subclasses may override this to take it into account.
		EpisodeTriggeringInfo episodeTriggeringInfo = new EpisodeTriggeringInfo(RandomUtils.generateRandomId(8), slug);
		return episodeTriggeringInfo;
	}
}
