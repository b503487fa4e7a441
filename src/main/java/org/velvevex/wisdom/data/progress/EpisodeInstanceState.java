package org.velvevex.wisdom.data.progress;

/** User-specific states for daily episode tiles. */
public enum EpisodeInstanceState {
    /** Hidden. */
    HIDDEN, // 0

    /** Locked. */
    LOCKED, // 1

    /** Dark but is ready to be opened. */
    READY_COVERED, // 2

    /** Revealed but not opened yet. */
    READY_UNCOVERED, // 3

    /** Opened on the episode screen. */
    REVEALED, // 4

    /** Viewed the game screen. */
    VIEWED, // 5

    /** Played it at least once. */
    PLAYED, // 6

    /** Got max stars at least once. */
    COMPLETED, // 7
}
