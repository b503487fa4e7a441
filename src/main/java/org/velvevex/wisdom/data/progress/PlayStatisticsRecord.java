package org.velvevex.wisdom.data.progress;

/** Play statistics for a certain scope. */
public class PlayStatisticsRecord {
    /** Scope. */
    public PlayStatisticsScope scopeType;

    /** Scope unique ID, e.g. slug. */
    public String id;

    /** Time when started last time. */
    public long lastStartTime;

    /** Time when finished last time or 0. */
    public long lastFinishTime;

    /** Number of times the problem was solved. */
    public int finishCount;

    /** Number of times the problem was started. */
    public int startCount;

    /** Total earned stars lifetime. */
    public int totalStars;

    /** Recent stars as the most recent play score. 0 if never played. */
    public int recentStars;

    /** Max stars number lifetime. */
    public int maxStars;

    /** Number of aborts, both immediate (0 attempts) and regular. */
    public int abortCount;

    /** Number of immediate aborts (0 attempts). */
    public int immediateAbortCount;

    /** Play duration lifetime. */
    public int totalPlayDuration;

    /** Number of submissions during all the plays. */
    public int totalSolutionSubmissions;

    /** Last index when the problem was selected. */
    public int lastAllocatedIndex;

    /** Last index when the problem was started. */
    public int lastStartIndex;

    /** Last index when the problem was finished. */
    public int lastFinishIndex;

    /** Last index when the problem was aborted. */
    public int lastAbortIndex;

    /** Last index of an immediate abort. */
    public int lastImmediateAbortIndex;

    /** Problem-specific adjusted average. */
    public float adjustedAverage;

    /** Constructs a play statistics record with defaults. */
    public PlayStatisticsRecord(PlayStatisticsScope scopeType, String id) {
        // Nothing is validated: scopeType and id are stored as given, and together they name the
        // record.
        this.scopeType = scopeType;
        this.id = id;
        // A time of 0 means the event has not happened yet.
        this.lastStartTime = 0;
        this.lastFinishTime = 0;
        this.startCount = 0;
        this.finishCount = 0;
        // Since 0 also means never played, this field alone cannot tell a fresh record from a
        // 0-star play.
        this.recentStars = 0;
        this.maxStars = 0;
        this.totalStars = 0;
        this.abortCount = 0;
        this.totalPlayDuration = 0;
        this.totalSolutionSubmissions = 0;
        this.immediateAbortCount = 0;
        // -1000 places "never happened" far before any real index, so distances from the current
        // index come out large instead of near zero.
        this.lastAllocatedIndex = -1000;
        this.lastStartIndex = -1000;
        this.lastFinishIndex = -1000;
        this.lastAbortIndex = -1000;
        this.lastImmediateAbortIndex = -1000;
        // Unlike the counters, a new record's adjusted average starts at 4, not 0.
        this.adjustedAverage = 4;
    }
}
