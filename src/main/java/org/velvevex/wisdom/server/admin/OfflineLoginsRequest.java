/*
 * Authorized request that carries a school code and grade alongside the user id and token that the
 * parent class keeps.
 */
package org.velvevex.wisdom.server.admin;

import org.velvevex.wisdom.server.AuthorizedRequest;

public class OfflineLoginsRequest extends AuthorizedRequest {

    private String schoolCode;
    private String grade;

    /**
     * Leaves the school code and grade null until the setters are called.
     */
    public OfflineLoginsRequest() {
    }

    public OfflineLoginsRequest(String userId, String authenticationToken,
                                String schoolCode, String grade) {
        super(userId, authenticationToken);
        this.schoolCode = schoolCode;
        this.grade = grade;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getGrade() {
        return grade;
    }
}
