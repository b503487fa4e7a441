package org.velvevex.wisdom.data.outfits;

/**
 * Static information about an outfit.
 *
 */
public class OutfitInfo {

    // properties read from outfits descriptor files

    /** base name of the outfit used in other places */
    public String name;

    /** category of the outfit e.g., 'hat', 'shirt', etc. */
    public String category;

    /** icon image name, without the path and the .png extension */
    public String iconResource;

    /** gender of the outfit */
    public String gender;

    /** path of the outfit image, built from the descriptor's relative path and the icon resource */
    public String resourcePath;

    /** preference by boys */
    public float preferenceBoys;

    /** preference by girls */
    public float preferenceGirls;

    /** rarity value */
    public int rarity;

    /** true if the outfit is initially locked */
    public boolean initiallyLocked;
}
