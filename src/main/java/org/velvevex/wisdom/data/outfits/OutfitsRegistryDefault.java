package org.velvevex.wisdom.data.outfits;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.RandomUtils;

/** Default outfits registry implementation.
 *
 */
public class OutfitsRegistryDefault extends WisdomFacility implements OutfitsRegistry {

    /** Path to outfit descriptors. */
    private static final String OUTFITS_DATA_PATH = "outfits/data";

    /** Registered outfits indexed by the name. */
    private final AssociativeArray<String, OutfitInfo> outfitsByName = new AssociativeArray<>();

    /** Names of outfits unlocked by default. */
    private final Set<String> unlockedByDefault = new HashSet<>();

    /** Creates the facility.
     * @param context Android context.
     */
    public OutfitsRegistryDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    /** Implementation of WisdomFacility's method. */
    @Override
    public void doSetup() {
        // Outfits are loaded only here, so before setup every lookup sees an empty registry.
        registerDescriptorsUnderPath(OUTFITS_DATA_PATH);
    }

    /** Reads outfit descriptors from all JSON files in the path, puts the outfits into the map.
     * @param assetPath path to the directory in assets, assuming no leading or trailing slash.
     */
    private void registerDescriptorsUnderPath(String assetPath) {
        FileSystemManager fs = FileSystemManager.getInstance();
        for (String filename : discoverOutfitDescriptors(assetPath)) {
            // assetPath has no trailing slash, so one separator is added, e.g. "outfits/data" and
            // "hats.json" give "outfits/data/hats.json".
            String descriptorPath = assetPath + "/" + filename;
            OutfitsDescriptor descriptor = fs.readJsonFromAssets(descriptorPath, OutfitsDescriptor.class);
            // A null result or a missing items list skips only this file, and later files still
            // load.
            if (descriptor != null && descriptor.items != null) {
                registerOutfits(descriptor);
            }
        }
    }

    /** Returns descriptor filenames in the specified assets directory. */
    private List<String> discoverOutfitDescriptors(String assetPath) {
        List<String> result = new ArrayList<>();
        try {
            // Only direct children whose names end exactly in lowercase ".json" are used, and
            // subdirectories are not searched.
            String[] children = getApplicationContext().getAssets().list(assetPath);
            if (children != null) {
                for (String filename : children) {
                    if (filename.endsWith(".json")) {
                        result.add(filename);
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure leaves the registry empty rather than failing setup.
            Debug.error(FACILITY_NAME, "Failed to list outfit descriptors", e);
        }
        return result;
    }

    /** Processes the items read from a descriptor, puts them into the internal map.
     * @param descriptor descriptor read from a JSON descriptor file.
     */
    private void registerOutfits(OutfitsDescriptor descriptor) {
        String relativePath = descriptor.relativePath;
        OutfitInfo common = descriptor.common;
        // Without relativePath no resourcePath can be built, so the whole descriptor is dropped,
        // not just single items.
        if (relativePath == null) {
            Debug.error("No relativePath in descriptor " + descriptor.descriptorName, null);
            return;
        }
        for (OutfitInfo outfit : descriptor.items) {
            String iconResource = outfit.iconResource;
            // An item without an icon is skipped before merging and never reaches the registry.
            if (iconResource == null) {
                Debug.error("Missing iconResource in descriptor " + descriptor.descriptorName, null);
                continue;
            }

            // Must run before the unlockedByDefault check below, because merging can set
            // initiallyLocked from common.
            mergeCommonProperties(common, outfit);

            // Example: relativePath "outfits/hats" and iconResource "cap" give
            // "outfits/hats/cap.png".
            outfit.resourcePath = relativePath + "/" + iconResource + ".png";

            outfitsByName.add(outfit.name, outfit);

            // The unlocked set is filled once at load, so later changes to initiallyLocked on the
            // stored object do not affect it.
            if (!outfit.initiallyLocked) {
                unlockedByDefault.add(outfit.name);
            }
        }
    }

    /** Merges ('inherits') common and default properties into the item.
     * @param common common properties, can be null.
     * @param item target item.
     */
    private void mergeCommonProperties(OutfitInfo common, OutfitInfo item) {
        // With no common block the item keeps all its own values, including its own
        // initiallyLocked.
        if (common == null) {
            return;
        }

        // Null and zero mean unset here, so an item cannot override a common value with null or 0,
        // and a preference of 0.0 falls back to common.
        item.category = item.category != null ? item.category : common.category;
        item.gender = item.gender != null ? item.gender : common.gender;
        item.rarity = item.rarity != 0 ? item.rarity : common.rarity;
        item.preferenceBoys = item.preferenceBoys != 0 ? item.preferenceBoys : common.preferenceBoys;
        item.preferenceGirls = item.preferenceGirls != 0 ? item.preferenceGirls : common.preferenceGirls;

        // False means unset for initiallyLocked, so an item's own lock is kept.
        item.initiallyLocked = item.initiallyLocked || common.initiallyLocked;
    }

    /** {@inheritDoc} */
    @Override
    public OutfitInfo getOutfitInfo(String outfitName) {
        return outfitsByName.getByKey(outfitName);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isKnownOutfit(String outfitName) {
        return outfitsByName.containsKey(outfitName);
    }

    /** {@inheritDoc} */
    @Override
    public List<OutfitInfo> getAllOutfits() {
        // The list is new, but the OutfitInfo objects in it are the registry's own, so changing
        // them changes registered data.
        return new ArrayList<>(outfitsByName.values());
    }

    /** {@inheritDoc} */
    @Override
    public int getOutfitCount() {
        return outfitsByName.size();
    }

    /** {@inheritDoc} */
    @Override
    public OutfitInfo chooseOutfit() {
        int index = RandomUtils.randomInt(0, outfitsByName.size() - 1);
        return outfitsByName.get(index);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUnlockedByDefault(String outfitName) {
        return unlockedByDefault.contains(outfitName);
    }

    /** {@inheritDoc} */
    @Override
    public List<OutfitInfo> listOutfits(String gender, boolean includeDefault, int maxRarity,
                        Predicate<OutfitInfo> predicate) {
        // Requests for "Unisex" or "Other" turn off gender filtering and return outfits of every
        // gender.
        if ("Unisex".equals(gender) || "Other".equals(gender)) {
            gender = null;
        }

        int outfitCount = outfitsByName.size();
        List<OutfitInfo> list = new ArrayList<>();
        for (int index = 0; index < outfitCount; index++) {
            // Index-based access keeps the order in which outfits were registered.
            OutfitInfo outfit = outfitsByName.get(index);
            String outfitName = outfit.name;

            if (!includeDefault && unlockedByDefault.contains(outfitName)) {
                continue;
            }

            // Unisex outfits match any requested gender, while an outfit with null gender passes
            // only when no gender is requested.
            if (gender != null && !"Unisex".equals(outfit.gender) && !gender.equals(outfit.gender)) {
                continue;
            }

            // A negative maxRarity means no limit, and 0 keeps only outfits with rarity 0 or
            // below.
            if (maxRarity >= 0 && outfit.rarity > maxRarity) {
                continue;
            }

            // The predicate runs last, only on outfits that passed every other filter.
            if (predicate != null && !predicate.test(outfit)) {
                continue;
            }

            list.add(outfit);
        }
        return list;
    }
}
