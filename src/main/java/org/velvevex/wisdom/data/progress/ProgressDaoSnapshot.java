package org.velvevex.wisdom.data.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Minimal snapshot of user progress. */
public class ProgressDaoSnapshot {
    /** Current start index. */
    public int startIndex;

    /** Play statistics records. */
    public List<PlayStatisticsRecord> playStatisticsRecords = new ArrayList<>();

    /** Head play statistics records. */
    public List<PlayStatisticsRecord> playStatisticsRecordsHead = new ArrayList<>();

    /** User state for each episode slot identified by instance ID. */
    public Map<String, Integer> instanceStateById = new HashMap<>();

    /** Max stars the user achieved for each episode instance. */
    public Map<String, Integer> maxStarsByInstanceId = new HashMap<>();

    /** List of problem slugs that had a failure. */
    public List<String> failedSlugs = new ArrayList<>();

    /** The list of episodes that had a failure. */
    public List<String> failedEpisodes = new ArrayList<>();
}
