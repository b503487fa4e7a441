package org.velvevex.wisdom.data.outfits;

import java.util.List;

/** Descriptor for a set of related outfits.
 *
 */
public class OutfitsDescriptor {

    public String descriptorName;

    public String relativePath;

    /**
     * Defaults for every item, applied only to fields an item leaves null or zero.
     */
    public OutfitInfo common;

    public List<OutfitInfo> items;
}
