/*
 * Loads the region list from a bundled JSON asset during setup, indexes each region, and then
 * picks the current region. doSetup fills the tables first. resolveCurrentRegion then reads the
 * configured name from GeneralConfigManager, falls back to the first region flagged isDefault, and
 * passes that region's language code to SystemUtils. The codes and names lists keep descriptor
 * order, while infoByKey maps up to four keys per region to the same RegionInfo. Every lookup
 * tries the key as given and then upper-cased.
 */
package org.velvevex.wisdom.data.regions;

import android.content.Context;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.utils.SystemUtils;

public class RegionRegistryDefault extends WisdomFacility implements RegionRegistry
{
    public RegionRegistryDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    protected void doSetup() {
        RegionsDescriptor descriptor = FileSystemManager.getInstance().readJsonFromAssets(
                "content/episodes/RegionsDescriptor.json", RegionsDescriptor.class);
        resetRegions(descriptor);
        // Must run after resetRegions, since both the known-region check and the default search
        // read the freshly filled tables.
        resolveCurrentRegion();
    }

    private void resolveCurrentRegion() {
        GeneralConfigManager config = GeneralConfigManager.getInstance();
        String name = config.getRegionName();

        // A configured value that matches no stored name or code, even after upper-casing, is
        // replaced by the default.
        if (name == null || !isKnownRegion(name)) {
            name = findDefaultRegionName();
        }

        // Stays null when nothing valid is configured and no region is flagged default; the
        // language step then does nothing.
        currentRegion = name == null ? null : getRegionInfo(name);
        applyInterfaceLanguageFromCurrentRegion();
    }

    private void applyInterfaceLanguageFromCurrentRegion() {
        if (currentRegion == null || currentRegion.languageCode == null)
            return;

        SystemUtils.setInterfaceLanguage(currentRegion.languageCode);
    }

    /**
     * Scans names in descriptor order, so when several regions are flagged default the first one
     * listed wins.
     */
    private String findDefaultRegionName() {
        for (String name : names) {
            RegionInfo info = getRegionInfo(name);
            if (info != null && info.isDefault)
                return name;
        }
        return null;
    }

    /**
     * Clears all three tables before appending, so only the new descriptor's regions remain; a
     * null descriptor leaves them empty and returns false. currentRegion is not recomputed here.
     */
    public boolean resetRegions(RegionsDescriptor descriptor) {
        codes.clear();
        names.clear();
        infoByKey.clear();
        return appendRegions(descriptor);
    }

    /**
     * Adds to what is already stored; a repeated name or code overwrites the earlier map entry
     * while both lists keep the duplicate. Each item needs a non-null name and regionCode, or
     * toUpperCase throws.
     */
    public boolean appendRegions(RegionsDescriptor descriptor) {
        if (descriptor == null || descriptor.items == null) {
            return false;
        }

        for (RegionInfo item: descriptor.items) {
            codes.add(item.regionCode);
            names.add(item.name);

            final String name = item.name;
            // Example: name "Kenya" with code "ke" stores the keys "Kenya", "KENYA", "ke" and
            // "KE".
            infoByKey.put(name, item);
            infoByKey.put(name.toUpperCase(), item);
            final String code = item.regionCode;
            infoByKey.put(code, item);
            infoByKey.put(code.toUpperCase(), item);
        }

        return true;
    }

    @Override
    public RegionInfo getCurrentRegion() {
        return currentRegion;
    }

    @Override
    public RegionInfo getRegionInfo(String nameOrCode) {
        // Exact key first, then upper case, so "ke", "Ke" and "KE" all find code "ke", and "kenya"
        // finds "Kenya" through "KENYA". A null argument throws from toUpperCase once the exact
        // lookup misses.
        RegionInfo result = infoByKey.get(nameOrCode);
        if (result == null) {
            result = infoByKey.get(nameOrCode.toUpperCase());
        }
        return result;
    }

    @Override
    public boolean isKnownRegion(String nameOrCode) {
        return getRegionInfo(nameOrCode) != null;
    }

    @Override
    public String getRegionCode(String nameOrCode) {
        RegionInfo info = getRegionInfo(nameOrCode);
        return info == null ? null : info.regionCode;
    }

    @Override
    public String getRegionName(String codeOrName) {
        RegionInfo info = getRegionInfo(codeOrName);
        return info == null ? null : info.name;
    }

    @Override
    public List<String> getRegionNames() {
        // Read-only view over the live list, so later appendRegions calls show through to callers
        // that hold it.
        return Collections.unmodifiableList(names);
    }

    @Override
    public List<String> getRegionCodes() {
        return Collections.unmodifiableList(codes);
    }

    private final List<String> codes = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * Keys from different regions can collide, and the region loaded later wins.
     */
    private final Map<String, RegionInfo> infoByKey = new HashMap<>();
    private RegionInfo currentRegion;
}
