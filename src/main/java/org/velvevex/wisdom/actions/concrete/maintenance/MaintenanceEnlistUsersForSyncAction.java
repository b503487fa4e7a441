/*
 * Finds the distinct school and grade pairs of the users that the UserManager reports as
 * registered, and publishes one MaintenanceUpdateOfflineSessionsAction per pair as a derived
 * action. collectSchoolGradePairs looks up each username, drops unknown users, blank values and
 * repeats, and keeps the pairs in the order first seen. doExecute stops early with a log line when
 * no pair is left.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.users.SchoolGradePair;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.utils.TextUtils;

/**
 * This action enlists the classes/grades of the registered users
 * for syncing with the server, one derived action per class.
 *
 */
public class MaintenanceEnlistUsersForSyncAction extends WisdomAction {

    public MaintenanceEnlistUsersForSyncAction() {
        // Auto-finish is turned on here, and doExecute contains no notifyEnded call, unlike the
        // other maintenance actions, which turn it off.
        super("MaintenanceEnlistUsersForSync");
        setAutoFinish(true);
    }

    @Override
    protected void doExecute(WisdomActivity source, ActionParameters parameters) throws Exception {

        info("Checking for users that require syncing their progress with the server...");

        UserManager userManager = UserManager.getInstance();
        List<String> onlineUsers = userManager.getRegisteredUsers();

        List<SchoolGradePair> schoolGradePairs = collectSchoolGradePairs(onlineUsers);
        // The list is empty when there are no registered users, or when none has info with both a
        // school code and a grade.
        if (schoolGradePairs.isEmpty()) {
            info("No users to sync.");
            return;
        }

        //
        // Time to enlist all the classes that need an update,
        // each one handled by its own derived action.
        //
        for (SchoolGradePair sgp : schoolGradePairs) {
            String schoolCode = sgp.getSchoolCode();
            String schoolGrade = sgp.getGrade();
            // Each pair becomes its own derived action, so every class is synced separately.
            MaintenanceUpdateOfflineSessionsAction action = new MaintenanceUpdateOfflineSessionsAction(schoolCode, schoolGrade);
            this.publishDerivedAction(action);
        }

        info("Enlisting " + schoolGradePairs.size() + " classes for sync.");
    }

    private List<SchoolGradePair> collectSchoolGradePairs(List<String> onlineUsers) {

        UserManager userManager = UserManager.getInstance();
        List<SchoolGradePair> schoolGradePairs = new ArrayList<>();

        //
        // Collect all the schools and grades of the
        // registered users, avoiding duplicates
        //
        Set<String> collectedCodeGradePairs = new HashSet<>();
        for (String username : onlineUsers) {

            UserInfo userInfo = userManager.getUserInfoByUsername(username);
            if (userInfo == null) {
                continue;
            }

            String schoolCode = userInfo.schoolCode;
            String grade = userInfo.grade;

            // The key joins code and grade with an underscore, e.g. school "S1" and grade "3" give
            // "S1_3", so a second user of the same class is skipped.
            String codeAndGrade = schoolCode + "_" + grade;
            // The check runs before logging and adding, so each class is logged and listed once,
            // and users lacking a school code or a grade are left out.
            if (collectedCodeGradePairs.contains(codeAndGrade) || TextUtils.isBlank(schoolCode) || TextUtils.isBlank(grade)) {
                continue;
            }

            // The school DAO is used only to put the school's name in the log line.
            SchoolDao schoolDao = SchoolDao.getInstance();
            info("Enlisting " + schoolDao.getSchoolName(schoolCode) + " " + grade);

            collectedCodeGradePairs.add(codeAndGrade);

            SchoolGradePair schoolGradePair = new SchoolGradePair(schoolCode, grade);
            schoolGradePairs.add(schoolGradePair);
        }

        return schoolGradePairs;
    }

}
