package org.velvevex.wisdom.data.progress;

/** Various domains for storing play statistics. */
public enum PlayStatisticsScope {
    /** Per-problem data. */
    SLUG,

    /** Per-episode data. */
    EPISODE,

    /** Per-skill data. */
    SKILL,

    /** Per-topic data. */
    TOPIC,

    /** Statistics for all episodes combined. */
    GENERAL,

    /** Statistics for worksheets. */
    WORKSHEETS,

    /** Statistics for special challenges. */
    SPECIAL_CHALLENGES,

    /** Statistics for extra practice. */
    EXTRA_PRACTICE,
}
