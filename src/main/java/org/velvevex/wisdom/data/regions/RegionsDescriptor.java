/*
 * Top-level shape of the regions JSON asset: a list of region records.
 */
package org.velvevex.wisdom.data.regions;

import java.util.List;

import org.velvevex.wisdom.data.DataDescriptor;

public class RegionsDescriptor extends DataDescriptor
{
    public List<RegionInfo> items;
}
