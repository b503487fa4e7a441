/*
 * Immutable pair of a school code and a grade, with a combined string key.
 */
package org.velvevex.wisdom.data.users;

public class SchoolGradePair {
    private final String schoolCode;
    private final String grade;

    public SchoolGradePair(String schoolCode, String grade) {
        this.schoolCode = schoolCode;
        this.grade = grade;
    }

    public String getSchoolCode() { return schoolCode; }
    public String getGrade() { return grade; }

    /**
     * For example, "abc" and "G2" give "abc_G2"; a null part appears as "null".
     */
    public String getKey() {
        return schoolCode + "_" + grade;
    }
}
