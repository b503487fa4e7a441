/*
 * Mutable record of one map slug; index holds its registry order, and the engine rewrites its
 * stars in place.
 */
package org.velvevex.wisdom.facilities.adaptive;

class EpisodeRecord {
    public int index;
    public int stars;
    public boolean played;
    public String slug;

    public EpisodeRecord(String slug, int index, int stars, boolean played) {
        this.slug = slug;
        this.index = index;
        this.stars = stars;
        this.played = played;
    }
}
