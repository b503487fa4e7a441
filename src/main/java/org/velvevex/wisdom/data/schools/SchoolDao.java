/*
 * Lookup contract for schools, reached through the facility registry: loading from a descriptor,
 * lookup by code or name, index-based access, and per-school grade mapping.
 */
package org.velvevex.wisdom.data.schools;

import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;

public interface SchoolDao
{
    String FACILITY_NAME = "SchoolDao";

    static SchoolDao getInstance() {
        return (SchoolDao) Facilities.getFacility(FACILITY_NAME);
    }

    boolean resetSchools(SchoolsDescriptor descriptor);

    boolean appendSchools(SchoolsDescriptor descriptor);

    SchoolInfo getByCodeOrName(String codeOrName);

    SchoolInfo getByName(String name);

    SchoolInfo getByCode(String code);

    boolean isKnownSchool(String name);

    String getSchoolCode(String name);

    String getSchoolName(String code);

    List<String> getSchoolNames();

    int getSchoolCount();

    /**
     * Index follows school load order, from zero to getSchoolCount() minus one.
     */
    SchoolInfo getInfoAt(int index);

    String getEffectiveGrade(String school, String grade);
}
