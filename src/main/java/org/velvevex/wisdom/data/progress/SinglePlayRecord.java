package org.velvevex.wisdom.data.progress;

/** Represents a single play record. */
class SinglePlayRecord {
    /** Problem or worksheet name. */
    public String slug;

    /** True if the problem was solved (not aborted). */
    public boolean finished;

    /** Stars earned in the play. */
    public int stars;

    /** Constructs the play record.
     * @param slug Problem or worksheet name.
     * @param finished True if the problem was solved (not aborted).
     * @param stars Stars earned in the play.
     */
    public SinglePlayRecord(String slug, boolean finished, int stars) {
        this.slug = slug;
        this.finished = finished;
        // An aborted play (finished false) may still carry stars, since nothing here forces them
        // to 0.
        this.stars = stars;
    }
}
