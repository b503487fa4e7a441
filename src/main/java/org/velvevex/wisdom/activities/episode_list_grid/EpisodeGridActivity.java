/*
 * Shows episodes in a recycler grid and plays a chosen one in a player laid over the grid inside
 * the same activity. onCreate builds the grid and its list wrapper, then applies an optional grade
 * from the launching intent. A tap on a tile goes through the base class's trigger handling, and
 * launchEpisode later shows the player on top. The player is created once and hidden again when
 * its episode fails to load, finishes or is aborted, so the grid stays underneath the whole time.
 */
package org.velvevex.wisdom.activities.episode_list_grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListBaseActivity;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListParameters;
import org.velvevex.wisdom.container.EpisodeLaunchingUtils;
import org.velvevex.wisdom.container.EpisodePlayerView;
import org.velvevex.wisdom.container.SupportsEpisodeLaunching;
import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.control.EpisodeTriggeringInfo;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridAdapter;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridHolder;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.UiUtils;
import org.json.JSONObject;

/**
 * Shows the episodes in a grid.
 */
public final class EpisodeGridActivity extends EpisodeListBaseActivity<EpisodeGridHolder> implements SupportsEpisodeLaunching {
	
	/* The adapter linked to the episode list */
	private EpisodeGridAdapter adapter;

	/* The player laid over the grid, made at the first launch */
	private EpisodePlayerView episodeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_episode_grid);
		// Must run before resolveCallingIntent, which calls setGrade on the listWrapper created
		// here; the base onStart also uses listWrapper, so it has to exist once onCreate returns.
		setupEpisodeList();
		addBackButtonIfNeeded();
		resolveCallingIntent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The base onStop has already stopped the list's auto refresh; dropping the adapter's
		// cached images frees memory while the screen is not visible, and the null check covers an
		// adapter that was never set up.
		if ( adapter != null ) adapter.clearImageCache();
	}

	/**
	 * Inspect the calling intent and resolve the parameters so that the parameters are matched.
	 */
	private void resolveCallingIntent() {
		Intent intent = this.getIntent();
		String gradeName = intent.getStringExtra(EpisodeListParameters.GRADE_PARAMETER);
		// getGradeIndexByName answers 0 (K) for a missing name, so only a known name gives an index.
		int grade = Grades.isKnownGrade(gradeName) ? Grades.getGradeIndexByName(gradeName) : -1;
		// A missing or unknown grade name gives -1, so the list keeps the grade it started with.
		if ( grade >= 0 ) {
			listWrapper.setGrade(grade);
		}
	}

	@Override
	protected void setupEpisodeList() {
		RecyclerView recyclerView = (RecyclerView)this.findViewById(R.id.episode_grid_recycler_view);
		final int orientation = this.getResources().getConfiguration().orientation;
		// Four columns in landscape, two in portrait
		int spanCount = ( orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2 );
		GridLayoutManager manager = new GridLayoutManager(this, spanCount);							
		recyclerView.setLayoutManager(manager);
		adapter = new EpisodeGridAdapter(this);
		listWrapper = new EpisodeListWrapper<EpisodeGridHolder>(recyclerView, adapter, null);
		listWrapper.setListListener(new EpisodeTriggeringListener() {
			@Override
			public void onEpisodeTriggered(String anchorId, String slug, int index) {
				// Taps are passed to the base class, which throttles them, resolves the slug and
				// hands the launch to the envelope controller.
				handleEpisodeTriggerRequest(anchorId, slug);
			}
			@Override
			public void onSkipPlayEpisode(String anchorId, String slug, int stars, boolean aborted) {}
		});
	}

	/**
	 * Plays the episode in a player over the grid; the player hides again when the episode ends.
	 */
	@Override
	public void launchEpisode(EpisodeTriggeringInfo info) {
		Map<String, Object> params = EpisodeLaunchingUtils.resolveLaunchingParameters(info);
		// Without launching parameters the player is neither created nor shown.
		if ( params == null ) {
			Debug.error("EPISODE", "Failed to resolve launching parameters for episode");
			return;
		}
		if ( episodeView == null ) {
			episodeView = new EpisodePlayerView(this, "GridEpisodeRunner");
			// Added full screen on top of the existing content, so the grid remains below while an
			// episode plays.
			addContentView(episodeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			episodeView.setListener(new EpisodeRunnerEmptyListener() {
				@Override
				public void onEpisodeLoadingFailed(String caller, EpisodeExecutionData data, EpisodeRunningErrors type, String error) {
					UiUtils.setVisibility(episodeView, false);
				}

				@Override
				public void onEpisodeFinished(String caller, EpisodeExecutionData data, JSONObject result) {
					UiUtils.setVisibility(episodeView, false);
				}

				@Override
				public void onEpisodeAborted(String caller, EpisodeExecutionData data, JSONObject result) {
					UiUtils.setVisibility(episodeView, false);
				}
			});
		}
		boolean launched = episodeView.launchEpisode(info.episodeSessionId, info.slug, params, info.payloadBySection);
		// The player is shown only if the launch call reports success; otherwise it stays or
		// becomes hidden.
		UiUtils.setVisibility(episodeView, launched);
	}
}
