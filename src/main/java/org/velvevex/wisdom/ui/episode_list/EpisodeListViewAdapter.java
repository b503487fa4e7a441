/*
 * Shows the ordered slugs of an EpisodeListDataSource as RecyclerView rows, asking EpisodeRegistry
 * for each slug's record type, metadata and episode info. Title, grade and comment records become
 * title rows coloured by grade or as comments; every other slug becomes a striped episode row with
 * a selection checkbox. Selection is a set of row positions, so anything that moves rows either
 * carries the marks along (swaps) or clears them (refresh, insert, grade change). Reordering is
 * done with swaps, each reported to the RecyclerView as a move plus rebinds. Checkbox binding
 * requires a listener set through setListener.
 */
package org.velvevex.wisdom.ui.episode_list;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.metadata.episodes.SlugType;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListDataSource;
import org.velvevex.wisdom.ui.episode_list_base.EpisodeListViewAdapterBase;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Debug;

/**
 * Adapter for displaying a list of episodes in a RecyclerView.
 * Takes various episode info from EpisodeRegistry.
 */
public class EpisodeListViewAdapter extends EpisodeListViewAdapterBase<EpisodeListHolder> {

    private static final int EPISODE_ROW = 0;         // View type for episode rows
    private static final int TITLE_ROW = 1;           // View type for title, grade and comment records

    // ========== Constants ==========
    private final static int EVEN_ROW_COLOR = Color.parseColor("#E6F2FF"); // Lightest blue
    private final static int ODD_ROW_COLOR = Color.parseColor("#E0E0E0"); // Lightest gray

    // ========== Instance Variables ==========
    private final EpisodeListDataSource dataSource;
    // slug indexes of selected slugs
    private final TreeSet<Integer> selectedIndexes;

    public EpisodeListViewAdapter(Activity activity) {
        super(activity);
        this.dataSource = new EpisodeListDataSource();
        this.selectedIndexes = new TreeSet<>();
    }

    public void setListener(EpisodeListListener listener) {
        this.listener = listener;
    }

    public void refreshDataSource() {
        dataSource.refresh();
        // After a refresh the same positions may point at other slugs, so the old marks are
        // dropped.
        selectedIndexes.clear();
        refreshAll();
    }

    public List<String> getSlugs() {
        return dataSource.getSlugs();
    }

    @Override
    public int getItemViewType(int position) {
        // Must classify slugs the same way onBindViewHolder does, since the bind step casts
        // title-row holders on that basis.
        String slug = getSlugAt(position);
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        SlugType recordType = registry.getRecordType(slug);

        switch (recordType) {
            case TITLE:
            case GRADE:
            case COMMENT:
                return TITLE_ROW;
            default:
                return EPISODE_ROW;
        }
    }

    @NonNull
    @Override
    public EpisodeListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than EPISODE_ROW gets the title row layout and holder.
        if (viewType == EPISODE_ROW) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_row, parent, false);
            return new EpisodeListHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_list_title_row, parent, false);
            return new EpisodeListTitleRowHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeListHolder holder, int position) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        String slug = getSlugAt(position);
        if (slug == null) {
            return;
        }
        SlugMetaData metaData = registry.getSlugMetaData(slug);
        // Slug info is looked up by the metadata's actualSlug rather than by the listed slug
        // string.
        SlugInfo slugInfo = registry.getSlugInfo(metaData.actualSlug);
        SlugType recordType = metaData.recordType;

        // Title, grade and comment records are bound as title rows
        if (recordType == SlugType.TITLE || recordType == SlugType.GRADE || recordType == SlugType.COMMENT) {
            // The cast relies on getItemViewType having given these record types the title row
            // view type, whose holders are EpisodeListTitleRowHolder.
            updateTitleRow((EpisodeListTitleRowHolder) holder, position, metaData);
            return;
        }

        // Only episode rows need slug info; a missing entry is logged and the row keeps whatever a
        // recycled holder last showed.
        if (slugInfo == null) {
            Debug.error("LIST", "No info for slug '" + slug + "'");
            return;
        }

        if (holder.title != null) {
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.title.setTypeface(null, Typeface.BOLD);
        }

        // Bind the data to the new holder
        String episodeName = slugInfo.episodeName;
        EpisodeInfo episodeInfo = registry.getEpisodeInfo(episodeName);
        updateHolder(holder, position, episodeInfo, slugInfo);
    }

    /**
     * Binds the base row data and, for rows with a thumbnail, the episode row styling.
     */
    @Override
    protected void updateHolder(EpisodeListHolder holder, int position,
                                EpisodeInfo episodeInfo, SlugInfo slugInfo) {
        super.updateHolder(holder, position, episodeInfo, slugInfo);
        // Only layouts that contain a thumbnail view get the stripe colour and checkbox binding.
        if (holder.thumbnail != null) {
            updateEpisodeRow(holder, position, episodeInfo, slugInfo);
        }
    }

    private void updateTitleRow(EpisodeListTitleRowHolder holder, int position, SlugMetaData metaData) {
        if (metaData.title != null && holder.title != null) {
            // Display text for the title row
            holder.title.setText(metaData.title);
        }

        int backgroundColorId;
        String slug = metaData.slug;
        // Title rows are recycled between comments and titles, so text size and style are set on
        // both branches: comments small and normal, titles and grades large and bold.
        if (metaData.recordType == SlugType.COMMENT) {
            backgroundColorId = R.color.title_background_comment;
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.title.setTypeface(null, Typeface.NORMAL);
        } else {
            EpisodeRegistry registry = EpisodeRegistry.getInstance();
            int grade = registry.getSlugGrade(slug);
            // Grades 0 to 6 index GRADE_COLORS, so grade 3 uses GRADE_COLORS[3]; anything else,
            // such as -1 or 7, gets the unknown-grade colour.
            if (grade < 0 || grade > 6) {
                backgroundColorId = R.color.title_background_grade_unknown;
            } else {
                backgroundColorId = Grades.GRADE_COLORS[grade];
            }
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.title.setTypeface(null, Typeface.BOLD);
        }
        int backgroundColor = ContextCompat.getColor(activity, backgroundColorId);

        // The title row layout's background must be a GradientDrawable. Recoloring a mutated copy
        // keeps its shape and leaves the other rows' colours alone.
        GradientDrawable gradient = (GradientDrawable) holder.itemView.getBackground().mutate();
        gradient.setColor(backgroundColor);

        updateSelectionAndTarget(holder, position, slug);
    }

    private void updateEpisodeRow(
            EpisodeListHolder holder, int position, EpisodeInfo episodeInfo, SlugInfo slugInfo) {
        // First call super
        super.updateHolder(holder, position, episodeInfo, slugInfo);

        // Then update fields that were not changed by super
        String slugName = slugInfo.name;
        // Stripes follow the position: row 0 light blue, row 1 light gray, row 2 blue again, so
        // rows that move must be rebound to repaint.
        int color = position % 2 == 0 ? EVEN_ROW_COLOR : ODD_ROW_COLOR;
        holder.itemView.setBackgroundColor(color);

        updateSelectionAndTarget(holder, position, slugName);
    }

    private void updateSelectionAndTarget(EpisodeListHolder holder, int position, String slugName) {
        EpisodeListListener listener = (EpisodeListListener) this.listener;
        // Without a listener the checkbox is neither updated nor given a click handler.
        if (listener == null) {
            return;
        }

        int checkBoxImageId = selectedIndexes.contains(position) ? R.drawable.icon_checkbox_filled : R.drawable.icon_checkbox_blank;
        holder.checkBox.setImageResource(checkBoxImageId);

        // The handler captures this bind's position and slug, so after rows move it only becomes
        // correct again once the row is rebound.
        ButtonUtils.setOnClickListenerWithBounce(holder.checkBox, view -> {
            toggleSelection(position, slugName);
        });
    }

    private void toggleSelection(int atIndex, String slugName) {
        // Deselecting leaves the last selected slug stored in the config unchanged; only selecting
        // updates it.
        if (selectedIndexes.contains(atIndex)) {
            selectedIndexes.remove(atIndex);
        } else {
            selectedIndexes.add(atIndex);

            GeneralConfigManager manager = GeneralConfigManager.getInstance();
            manager.setLastSelectedSlug(slugName);
        }
        // This is used to change the checkbox image
        this.notifyItemChanged(atIndex);
    }

    public List<String> getSelectedSlugs() {
        List<String> slugs = new ArrayList<>();
        // Iterates in ascending position order.
        for (int i : selectedIndexes) {
            String slug = getSlugAt(i);
            slugs.add(slug);
        }

        return slugs;
    }

    /**
     * Moves the item at index1 to index2 with one direct swap followed by adjacent swaps that
     * shift the rows in between. Example: in [a,b,c,d,e,f], moving 5 to 2 first swaps to
     * [a,b,f,d,e,c], then swaps 5 with 4 and 4 with 3, giving [a,b,f,c,d,e]. Out-of-range or equal
     * indexes do nothing.
     */
    public void insertIndexInstead(int index1, int index2) {
        int slugCount = getItemCount();
        if (index1 < 0 || index1 >= slugCount) return;
        if (index2 < 0 || index2 >= slugCount) return; // target index should be valid
        if (index1 == index2) {
            // No-op
            return;
        }

        swapIndexes(index1, index2);

        // If the indexes are more than one apart, shift the elements in between
        // one step at a time.
        if (Math.abs(index2 - index1) > 1) {
            if (index2 < index1) {
                // Walks the displaced item from index1 down to index2 + 1, just after the moved
                // item.
                for(int i = index1; i > index2 + 1; i--) {
                    swapIndexes(i, i - 1);
                }
            } else {
                // index2 > index1
                for(int i = index1; i < index2 - 1; i++) {
                    swapIndexes(i, i + 1);
                }
            }
        }
    }

    public void insertIndexesAfterIndex(int[] newEpisodeIndexes, int targetIndex) {
        dataSource.insertIndexesAfterIndex(newEpisodeIndexes, targetIndex);
        // Inserted rows shift every later position, so the selection is cleared and the whole list
        // is rebound.
        selectedIndexes.clear();
        this.notifyDataSetChanged();
    }

    private void swapIndexes(int index1, int index2) {
        dataSource.swapIndexes(index1, index2);

        // Selection follows the swapped rows
        boolean selected1 = selectedIndexes.contains(index1);
        boolean selected2 = selectedIndexes.contains(index2);
        // When both rows or neither row is selected the set is already right; only a single mark
        // has to move.
        if (selected1 != selected2) {
            if (selected1) {
                selectedIndexes.remove(index1);
                selectedIndexes.add(index2);
            } else {
                selectedIndexes.remove(index2);
                selectedIndexes.add(index1);
            }
        }

        // The move animates the exchange, and the rebinds refresh stripe colours, checkbox icons
        // and the positions captured by click handlers.
        this.notifyItemMoved(index1, index2);
        // Rebind both rows so their contents are refreshed
        this.notifyItemChanged(index1);
        this.notifyItemChanged(index2);
    }

    public void setShowOnlyDownloadedEpisodes(boolean showOnlyDownloadedEpisodes) {
        // Only forwards the flag; no notify or selection reset happens here.
        dataSource.setShowOnlyDownloadedEpisodes(showOnlyDownloadedEpisodes);
    }

    public void setHideExcludedSlugs(boolean hideExcludedSlugs) {
        dataSource.setHideExcludedSlugs(hideExcludedSlugs);
    }

    @Override
    public void setGrade(int grade) {
        dataSource.setGrade(grade);
        // Selection is cleared and every row is rebound, as after an insert.
        selectedIndexes.clear();
        this.notifyDataSetChanged();
    }

    // ========== Getters ==========
    @Override
    public int getItemCount() {
        return getSlugCount();
    }

    @Override
    protected int getSlugCount() { return dataSource.getItemCount(); }

    @Override
    protected String getSlugAt(int originalIndex) {
        return dataSource.getItemAt(originalIndex);
    }

    @Override
    protected String getAnchorIdAt(int originalIndex) {
        // The anchor id is the position written as text, so position 7 becomes "7".
        return originalIndex + "";
    }

    @Override
    public int getIndexBySlug(String slugName) {
        return dataSource.getIndexBySlug(slugName);
    }
}
