/*
 * Loads schools from a bundled JSON asset into one map keyed by code, exact name and lower-cased
 * name, plus a list of codes in load order. Every lookup, whether by code or by name, reads that
 * same map, so codes and names work as interchangeable keys. Counting and index access go through
 * the code list, and getSchoolNames maps each code back to its name. getEffectiveGrade swaps a
 * grade for the entry at its position in the school's effectiveGrades table.
 */
package org.velvevex.wisdom.data.schools;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.metadata.episodes.Grades;

public class SchoolDaoDefault extends WisdomFacility implements SchoolDao
{
    public SchoolDaoDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    protected void doSetup() {
        SchoolsDescriptor descriptor = FileSystemManager.getInstance().readJsonFromAssets(
                "content/episodes/SchoolsDescriptor.json", SchoolsDescriptor.class);
        resetSchools(descriptor);
    }

    @Override
    public boolean resetSchools(SchoolsDescriptor descriptor) {
        // Clearing both keeps the list and the map in step before appendSchools refills them.
        codes.clear();
        infosByCode.clear();
        return appendSchools(descriptor);
    }

    @Override
    public boolean appendSchools(SchoolsDescriptor descriptor) {
        // A missing descriptor or item list leaves existing data untouched and reports false.
        if (descriptor == null|| descriptor.items == null)
            return false;

        for (SchoolInfo item: descriptor.items) {
            codes.add(item.code);

            final String name = item.name;
            infosByCode.put(name, item);
            // Lookups use the key as given, so only an all-lower-case query reaches this entry;
            // name must be non-null.
            infosByCode.put(name.toLowerCase(), item);
            final String code = item.code;
            infosByCode.put(code, item);
        }

        return true;
    }

    @Override
    public SchoolInfo getByCodeOrName(String codeOrName) {
        return infosByCode.get(codeOrName);
    }

    @Override
    public SchoolInfo getByName(String name) {
        return infosByCode.get(name);
    }

    @Override
    public SchoolInfo getByCode(String code) {
        return infosByCode.get(code);
    }

    /**
     * The value is looked up in the shared map, so a school name also counts as known.
     */
    @Override
    public boolean isKnownSchool(String code) {
        return getByCode(code) != null;
    }

    @Override
    public String getSchoolCode(String name) {
        SchoolInfo info = infosByCode.get(name);
        return info == null ? null : info.code;
    }

    @Override
    public String getSchoolName(String code) {
        SchoolInfo info = infosByCode.get(code);
        return info == null ? null : info.name;
    }

    @Override
    public List<String> getSchoolNames() {
        // Builds a fresh list on each call, in load order.
        List<String> names = new ArrayList<>();
        for (String code: codes) {
            names.add(getSchoolName(code));
        }
        return names;
    }

    @Override
    public int getSchoolCount() {
        return codes.size();
    }

    @Override
    public SchoolInfo getInfoAt(int index) {
        // Throws IndexOutOfBoundsException outside zero to getSchoolCount() minus one.
        String code = codes.get(index);
        return infosByCode.get(code);
    }

    @Override
    public String getEffectiveGrade(String school, String grade) {
        // A null school with a null grade gives "G1"; a null school with a grade returns that
        // grade unchanged.
        if (school == null) {
            if (grade == null)
                return "G1";
        } else {
            SchoolInfo info = infosByCode.get(school);
            if (info != null && info.effectiveGrades != null) {
                int index = Grades.getGradeIndexByName(grade);
                String[] effectiveGrades = info.effectiveGrades;
                // Only one-based positions from 1 to the table length are mapped; any other index
                // leaves grade unchanged.
                if (index >= 1 && index <= effectiveGrades.length) {
                    // Result is the table entry when Grades knows it; otherwise it is the original
                    // grade if known, else "G1". Example: table {"G1","G1","G2"} and a grade at
                    // index 3 give "G2".
                    if (!Grades.isKnownGrade(grade))
                        grade = "G1";
                    String effectiveGrade = effectiveGrades[index - 1];
                    if (Grades.isKnownGrade(effectiveGrade))
                        grade = effectiveGrade;
                }
            }
        }
        return grade;
    }

    private final List<String> codes = new ArrayList<>();
    /**
     * Also keyed by school name and lower-cased name; a key shared by two schools keeps the later
     * one.
     */
    private final Map<String, SchoolInfo> infosByCode = new HashMap<>();
}
