/*
 * Top-level shape of the schools JSON asset: a list of school records.
 */
package org.velvevex.wisdom.data.schools;

import java.util.List;

import org.velvevex.wisdom.data.DataDescriptor;

public class SchoolsDescriptor extends DataDescriptor
{
    public List<SchoolInfo> items;
}
