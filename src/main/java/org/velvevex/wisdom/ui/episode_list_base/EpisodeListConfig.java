/*
 * Holds plain mutable list settings. EpisodeListWrapper replaces a zero refreshInterval with its
 * 1000 ms default.
 */
package org.velvevex.wisdom.ui.episode_list_base;

public class EpisodeListConfig {
    // True if auto-refresh is on
    public  boolean autoRefresh;
    public  int refreshInterval;
    public  boolean enableDownloadUi;
    public  boolean enableUpdateReadinessStatusUi;
    public  boolean enableOrderingUi;
    public  boolean showOnlyReadySlugs;
    public  boolean showOnlyDownloadedEpisodes;
    public  int initialGrade;
}
