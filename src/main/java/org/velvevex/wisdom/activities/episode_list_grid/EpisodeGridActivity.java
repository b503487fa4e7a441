package org.velvevex.wisdom.activities.episode_list_grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListBaseActivity;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListParameters;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.ui.episode_list.EpisodeListWrapper;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeTriggeringListener;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridAdapter;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridHolder;

/**
 * Shows the episodes in a grid.
 */
public final class EpisodeGridActivity extends EpisodeListBaseActivity<EpisodeGridHolder> {
	
	/* The adapter linked to the episode list */
	private EpisodeGridAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupEpisodeList looks up the recycler view.
		setContentView(R.layout.activity_episode_grid);
		// This creates listWrapper, which resolveCallingIntent and onStart both use, so it must
		// run before them.
		setupEpisodeList();
		addBackButtonIfNeeded();
		resolveCallingIntent();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the adapter's cached images once the grid is no longer visible; the null check
		// covers an adapter that was never created.
		if ( adapter != null ) adapter.clearImageCache();
	}

	/**
	 * Inspect the calling intent and resolve the parameters so that the parameters are matched.
	 */
	private void resolveCallingIntent() {
		Intent intent = this.getIntent();
		String gradeName = intent.getStringExtra(EpisodeListParameters.GRADE_PARAMETER);
		int grade = Grades.getGradeIndexByName(gradeName);
		// Negative indexes are ignored, leaving the list's initial grade in place.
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
				// The index is not used; only anchorId and slug are passed on.
				handleEpisodeTriggerRequest(anchorId, slug);
			}
			// Skip requests are ignored in the grid; only trigger requests are handled.
			@Override
			public void onSkipPlayEpisode(String anchorId, String slug, int stars, boolean aborted) {}
		});
	}
}
