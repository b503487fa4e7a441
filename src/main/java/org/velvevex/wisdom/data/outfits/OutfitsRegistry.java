package org.velvevex.wisdom.data.outfits;

import java.util.List;
import java.util.function.Predicate;

import org.velvevex.wisdom.facilities.Facilities;

/** Outfits registry interface.
 *
 */
public interface OutfitsRegistry {
    /** Facility name. */
    String FACILITY_NAME = "OutfitsRegistry";

    /** Returns the generic instance. */
    static OutfitsRegistry getInstance() {
        // The cast is unchecked: the facility registered under FACILITY_NAME must implement
        // OutfitsRegistry, otherwise this throws ClassCastException.
        return (OutfitsRegistry)Facilities.getFacility(FACILITY_NAME);
    }

    /** Returns the properties for the specified outfit, null if not found. */
    OutfitInfo getOutfitInfo(String name);

    /** Returns true if the specified outfit is registered. */
    boolean isKnownOutfit(String outfit);

    /** Returns true if the outfit is unlocked by default. */
    boolean isUnlockedByDefault(String outfit);

    /** Returns all the outfits in the game. */
    List<OutfitInfo> getAllOutfits();

    /** Returns the total number of outfits known. */
    int getOutfitCount();

    /** Returns a randomly chosen outfit. */
    OutfitInfo chooseOutfit();

    /** Returns a list of the outfits satisfying the specified conditions.
     * @param gender can be null, if not then unisex outfits are still listed.
     * @param includeDefault if true then initially unlocked outfits are included.
     * @param maxRarity the max rarity level of the included outfits, negative for no limit.
     * @param predicate if not null applied to each outfit info to test additional conditions.
     */
    List<OutfitInfo> listOutfits(String gender, boolean includeDefault, int maxRarity, Predicate<OutfitInfo> predicate);
}
