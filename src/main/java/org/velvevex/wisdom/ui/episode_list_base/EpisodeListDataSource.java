package org.velvevex.wisdom.ui.episode_list_base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.Debug;

/**
 * Provides the data source for ordering.
 */
public class EpisodeListDataSource implements ListDataSource<String> {
    private int            grade =                 -1; // This means all
    private List<String>   slugs;

    // Filter flags. Only showOnlyReadySlugs currently narrows the slugs,
    // keeping just the downloaded ones.
    private boolean        showOnlyReadySlugs =                   false;
    private boolean        showOnlyDownloadedEpisodes =           false;
    private boolean        hideExcludedSlugs;

    public EpisodeListDataSource() {
        resolveSlugs();
        // Starts at grade -1, so the first load holds every slug, titles included.
        Debug.info("ORDER", "Original order with " + slugs.size());
    }

    /**
     * Rebuilds from the registry, dropping any order made by swapIndexes or
     * insertIndexesAfterIndex; every setter below does the same.
     */
    public void refresh() {
        resolveSlugs();
    }

    ////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Data source methods
    @Override
    public int getItemCount() {
        return slugs.size();
    }


    @Override
    public String getItemAt(int index) {
        return slugs.get(index);
    }


    public int getIndexBySlug(String slug) {
        // Returns -1 when the slug is absent.
        return slugs.indexOf(slug);
    }


    /**
     * Returns the live internal list, so changes made by the caller change this source.
     */
    public List<String> getSlugs() {
        return this.slugs;
    }


    // Set this source to the particular grade
    public void setGrade(int grade) {
        this.grade = grade;
        resolveSlugs();
    }

    public void setAllGrades() {
        setGrade(-1);
    }

    public void setShowOnlyDownloadedEpisodes(boolean yes) {
        showOnlyDownloadedEpisodes = yes;
        resolveSlugs();
    }

    // Whether to keep only the downloaded slugs.
    public void setShowOnlyReadySlugs(boolean yes) {
        showOnlyReadySlugs = yes;
        resolveSlugs();
    }

    public void setHideExcludedSlugs(boolean hide) {
        hideExcludedSlugs = hide;
        resolveSlugs();
    }


    // Ordering helper.
    public void swapIndexes(int index1, int index2) {
        Collections.swap(slugs, index1, index2);
    }

    /**
     * Example: [a,b,c,d,e] with indexes {3,0} and target 1 gives [b,a,d,c,e]. Moved slugs keep
     * their original order, and duplicate indexes collapse. If the target is among them, nothing
     * changes. The caller's array is sorted in place.
     */
    public void insertIndexesAfterIndex(
            int[] indexes,
            int targetIndex
    ) {
        int originalCount = slugs.size();
        Arrays.sort(indexes);

        // slugs biggest fear: duplicates. we HATE duplicates.
        /// We keep track to avoid double addition
        List<String> newList = new ArrayList<>();
        String targetSlug = slugs.get(targetIndex);
        Set<String> toMoveSlugs = new LinkedHashSet<>();

        // Pre-parse to let computation be more efficient.
        for (int index : indexes) {
            String slug = slugs.get(index);
            if (targetSlug.equals(slug)) {
                // Cannot add items after it, because it's an invalid state.
                return;
            }
            toMoveSlugs.add(slug);
        }

        for (int i = 0; i < originalCount; i++) {
            String slug = slugs.get(i);
            if (toMoveSlugs.contains(slug))
                continue;
            if (targetSlug.equals(slug)) {
                newList.add(slug);
                newList.addAll(toMoveSlugs);
            } else {
                newList.add(slug);
            }
        }
        slugs = newList;
    }


    private void resolveSlugs() {
        EpisodeRegistry er = EpisodeRegistry.getInstance();
        // Any negative grade, not only -1, selects every slug.
        if (this.grade < 0)
            slugs = er.getSlugsIncludingTitles();
        else
            slugs = er.getSlugsByGrade(this.grade);

        if (showOnlyReadySlugs) {
            slugs = er.filterSlugsKeepDownloaded(slugs);
        }

        // Copied so that swaps and reorders never write into the list the registry returned.
        slugs = new ArrayList<>(slugs);
    }
}
