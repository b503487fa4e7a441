/*
 * Lookup contract for regions, reached through the facility registry under FACILITY_NAME; its
 * lookups take either a region name or a region code.
 */
package org.velvevex.wisdom.data.regions;

import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;

public interface RegionRegistry
{
    String FACILITY_NAME = "RegionRegistry";

    /**
     * Casts whatever facility is registered under this name, so a different type registered there
     * throws ClassCastException.
     */
    static RegionRegistry getInstance()
    {
        return (RegionRegistry) Facilities.getFacility(FACILITY_NAME);
    }

    RegionInfo getCurrentRegion();

    RegionInfo getRegionInfo(String nameOrCode);

    boolean isKnownRegion(String nameOrCode);

    String getRegionCode(String nameOrCode);

    String getRegionName(String codeOrName);

    List<String>getRegionNames();

    List<String>getRegionCodes();
}
