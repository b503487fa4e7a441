/*
 * Fills a grid with the slugs of one grade, keeping only downloaded episodes with ready slugs, and
 * adds a best-stars banner to each cell. The base adapter does the shared cell binding through
 * updateHolder and asks this class for the slug count, slug by index and anchor ids. Those answers
 * all come from one EpisodeListDataSource. setGrade changes that source's grade and rebinds the
 * whole grid.
 */
package org.velvevex.wisdom.ui.episode_list_grid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListDataSource;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListViewAdapterBase;
import org.velvevex.wisdom.ui.episode_list_base.ThumbnailRendering;

public final class EpisodeGridAdapter extends EpisodeListViewAdapterBase<EpisodeGridHolder> {

    /**
     * Holds the filters and the grade. The item count, slug lookup and index-by-slug all read it,
     * so they stay consistent.
     */
    private final EpisodeListDataSource dataSource = new EpisodeListDataSource();

    public EpisodeGridAdapter(Activity activity) {
        super(activity);

        // Both filters are set once here and never changed, so the grid only ever shows
        // downloaded, ready content.
        dataSource.setShowOnlyDownloadedEpisodes(true);
        dataSource.setShowOnlyReadySlugs(true);
    }

    @Override
    public void setGrade(int grade) {
        dataSource.setGrade(grade);
        // A full refresh is needed because the new grade can change how many cells there are.
        notifyDataSetChanged();
    }

    @Override
    public EpisodeGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_episode_grid, parent, false);
        return new EpisodeGridHolder(view);
    }

    @Override
    protected void updateHolder(EpisodeGridHolder holder, int position, EpisodeInfo episodeInfo, SlugInfo slugInfo) {
        super.updateHolder(holder, position, episodeInfo, slugInfo);

        updateStars(holder, slugInfo);
    }

    @Override
    public int getItemCount() {
        // There is exactly one cell per slug in the filtered source.
        return getSlugCount();
    }

    @Override
    protected int getSlugCount() {
        return dataSource.getItemCount();
    }

    @Override
    protected String getSlugAt(int index) {
        return dataSource.getItemAt(index);
    }

    @Override
    protected String getAnchorIdAt(int index) {
        // The anchor is the position as text, e.g. index 7 gives "7", so it moves when a new grade
        // or filter shifts positions.
        return "" + index;
    }

    @Override
    public int getIndexBySlug(String slug) {
        return dataSource.getIndexBySlug(slug);
    }

    private void updateStars(EpisodeGridHolder holder, SlugInfo slugInfo) {
        // The slug's best stars over all its plays; the banner is optional in the cell layout.
        if (holder.starsBanner == null) return;
        int stars = EpisodeProgressDao.getInstance().getMaxStarsForScope(slugInfo.name);
        // The second argument is true only when there is at least one star, e.g. 0 stars passes
        // false.
        holder.starsBanner.setImageResource(ThumbnailRendering.getStarBannerResourceByStars(stars, stars > 0));
    }
}
