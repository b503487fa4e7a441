/*
 * Plain holder pairing an episode instance id with its slug.
 */
package org.velvevex.wisdom.data.instance;

public class EpisodeInstance {
    public String id;
    public String slug;

    public EpisodeInstance() {
    }

    public EpisodeInstance(String id, String slug) {
        this.id = id;
        this.slug = slug;
    }
}
