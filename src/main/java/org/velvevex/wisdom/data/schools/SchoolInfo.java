/*
 * Plain record for one school from the schools descriptor; effectiveGrades is read by one-based
 * grade position.
 */
package org.velvevex.wisdom.data.schools;

public class SchoolInfo
{
    public String code;
    public String name;
    public String tutorCode;
    public boolean isTest;
    public String[] effectiveGrades;
    public String[] enableModes;
}
