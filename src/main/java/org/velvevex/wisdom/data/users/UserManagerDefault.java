/*
 * Keeps an in-memory registry of users loaded from folders named "users/user_<name>". Each entry
 * holds the user's stored JSON info, the highest committed snapshot id and whether update files
 * are waiting. doInitialize scans those folders, validates each info file and registers it in two
 * maps, one by username and one by user id, which registerUser fills together. Login code then
 * creates users or refreshes their tokens from a server LoginResponse, hashes passwords for
 * offline login and writes the JSON back. A single current user with logged-in and offline flags
 * sits alongside, and the role and test-school checks read through it.
 */
package org.velvevex.wisdom.data.users;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.schools.SchoolInfo;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.CheatManager;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.initialization.LoginInitializationOutcome;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DumpingUtils;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.SecurityUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class UserManagerDefault extends WisdomFacility implements UserManager {

    /**
     * Runtime records keyed by username; every lookup by name or by id ends here.
     */
    private final AssociativeArray<String, UserRuntimeRecord> users;
    /**
     * Reverse index from user id to username, filled only by registerUser, so that
     * getUserInfoByUserId can go through users.
     */
    private final Map<String, String> usernameById;

    /**
     * Current session identity; setCurrentUser sets both fields together and resetCurrentUser
     * clears both together.
     */
    private String currentUsername;
    private String currentUserId;
    /**
     * Raw login flag; isLoggedIn also requires a current username, so a true value left after
     * resetCurrentUser still reads as not logged in.
     */
    private boolean loggedIn;
    private boolean offlineLogin;

    public UserManagerDefault(Context androidContext) {
        super(FACILITY_NAME, androidContext);
        users = new AssociativeArray<>();
        usernameById = new HashMap<>();
        currentUsername = null;
        currentUserId = null;
        loggedIn = false;
        offlineLogin = false;
    }

    /**
     * Runs the base initialization first, then registers each folder under "users" whose name
     * starts with "user_". A folder that fails validation is logged and skipped, so one bad user
     * does not stop the others from loading.
     */
    @Override
    protected void doInitialize() throws Exception {
        super.doInitialize();
        FileSystemManager fileSystemManager = FileSystemManager.getInstance();

        List<File> userFolders = fileSystemManager.findFoldersByPrefix("users", "user_");

        Debug.info("SETUP", "UserManager Initialization: reading stored users.");
        for (File userFolder : userFolders) {
            initializeUser(userFolder);
        }
    }

    /**
     * For folder "user_alice" the username is "alice" and the info file is "user_alice.json"
     * inside it; a null from removePrefix marks a folder that is not a user folder. Validation
     * runs before resolveUserInfo fills defaults. The snapshot and update scans run before
     * registerUser, so the record starts from what is on disk.
     */
    private void initializeUser(File userFolder) {
        String username = TextUtils.removePrefix(userFolder.getName(), "user_");
        if (username == null) {
            Debug.error("USERS", "Folder under users folder is not a user folder: " + userFolder);
            return;
        }
        String userInfoFilename = "user_" + username + ".json";
        File userInfoFile = new File(userFolder, userInfoFilename);
        UserInfo userInfo = FileUtils.readJsonOrNull(userInfoFile, UserInfo.class);
        if (!validateNewUserInfo(username, userInfoFilename, userInfo)) {
            return;
        }
        resolveUserInfo(userInfo);
        int lastCommittedUpdateId = resolveLastCommittedChange(username);
        boolean hasUncommittedChanges = resolveHasUncommittedChanges(username);
        registerUser(userInfo, lastCommittedUpdateId, hasUncommittedChanges);


        String message = new StringBuilder()
                .append("UserManager read user '").append(username)
                .append(" userId: ").append(userInfo.userId)
                .append(" grade: ").append(userInfo.grade)
                .append(" hasToken: ").append(userInfo.sessionToken != null)
                .append(" lastCommittedUpdateId: ").append(lastCommittedUpdateId)
                .append(" hasUncommittedChanges: ").append(hasUncommittedChanges)
                .toString();
        Debug.info("SETUP", message);
    }

    /**
     * Fills a missing grade or school code from usernames shaped school_grade_rest: "abc_g2_7"
     * gives school "abc" and grade "G2", but only when both values are known. Both fields are
     * overwritten together, even when only one was missing. Afterwards a blank grade or "K"
     * becomes "G1".
     */
    private void resolveUserInfo(UserInfo userInfo) {
        String username = userInfo.username;

        if (userInfo.grade == null || userInfo.schoolCode == null) {
            try {
                // Exactly three parts are required, so "abc_g2" and "a_b_c_d" are left as they
                // are.
                String[] parts = username.split("_");
                if (parts.length == 3) {
                    String schoolCode = parts[0];
                    String grade = parts[1].toUpperCase();
                    if (SchoolDao.getInstance().isKnownSchool(schoolCode) &&
                            Grades.isKnownGrade(grade)) {
                        userInfo.schoolCode = schoolCode;
                        userInfo.grade = grade;
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including one from the school lookup, is rethrown unchecked and
                // propagates through initializeUser out of doInitialize.
                throw new RuntimeException(e);
            }
        }

        if (TextUtils.isBlank(userInfo.grade) || "K".equalsIgnoreCase(userInfo.grade)) {
            userInfo.grade = "G1";
        }
    }

    /**
     * Adds the record to both maps without checking for duplicates. On the loading path,
     * initializeUser has already rejected a repeated username or user id through
     * validateNewUserInfo.
     */
    private void registerUser(UserInfo userInfo, int lastCommitedUpdateId, boolean hasUncomittedUpdates) {
        String userName = userInfo.username;

        UserRuntimeRecord userRuntimeRecord = new UserRuntimeRecord();
        userRuntimeRecord.info = userInfo;
        userRuntimeRecord.lastCommittedUpdateId = lastCommitedUpdateId;
        userRuntimeRecord.hasUncommittedUpdates = hasUncomittedUpdates;
        users.add(userName, userRuntimeRecord);
        usernameById.put(userInfo.userId, userName);
    }

    /**
     * Returns the highest numeric id among the snapshots/snapshot_<id>.json files, or -1 for a
     * blank username, no files or no parseable ids. For example, snapshot_3.json, snapshot_12.json
     * and snapshot_x.json give 12.
     */
    private int resolveLastCommittedChange(String username) {
        if (TextUtils.isBlank(username)) {
            Debug.error("USERS", "Requested to resolveLastCommittedChange for username '" + username + "', but the username was not specified");
            return -1;
        }
        File snapshotsFolder = getOrCreateUserFolder(username, "snapshots");
        List<File> snapshotFiles = FileUtils.listFilesByExtensionAndPrefix(snapshotsFolder, ".json", "snapshot_");

        if (snapshotFiles.isEmpty()) {
            return -1;
        }

        int result = -1;
        for (File file : snapshotFiles) {
            String fileNameRemainder = TextUtils.removePrefixAndSuffix(file.getName(), "snapshot_", ".json");
            try {
                int id = Integer.parseInt(fileNameRemainder);
                result = Math.max(id, result);
            } catch (NumberFormatException e) {
                // ignore outliers
            }
        }
        return result;
    }

    /**
     * True when the user's updates folder holds at least one update_*.json file; a blank username
     * logs and returns false. Unlike hasUncommittedChanges, which returns the flag cached at
     * registration, this scans the folder on every call.
     */
    @Override
    public boolean resolveHasUncommittedChanges(String username) {
        if (TextUtils.isBlank(username)) {
            Debug.error("USERS", "UserManager Was called to resolveHasUncommittedChanges but username is null or blank");
            return false;
        }
        File updatesFolder = getOrCreateUserFolder(username, "updates");
        List<File> updateFiles = FileUtils.listFilesByExtensionAndPrefix(updatesFolder, ".json", "update_");
        return !updateFiles.isEmpty();
    }

    /**
     * Logs a reason and rejects a missing or unreadable file, a stored username that differs from
     * the folder name, a blank user id, and a username or user id already registered, so the two
     * maps stay one-to-one.
     */
    private boolean validateNewUserInfo(String username, String userInfoFilename, UserInfo userInfo) {
        if (userInfo == null) {
            Debug.error("SETUP", "Failed to find or read user info file " + userInfoFilename + " of user " + username + ", skipping.");
            return false;
        }

        if (!username.equals(userInfo.username)) {
            Debug.error("SETUP", "Username '" + username + "' doesn't match username is info - " + userInfo.username);
            return false;
        }

        if (userInfo.userId == null || userInfo.userId.isBlank()) {
            Debug.error("SETUP", "User id for '" + username + "' is blank");
            return false;
        }

        if (users.containsKey(username)) {
            Debug.error("SETUP", "Duplicate username '" + username + "', skipping.");
            return false;
        }

        if (usernameById.containsKey(userInfo.userId)) {
            Debug.error("SETUP", "Duplicate user-id when reading '" + username + "', skipping.");
            return false;
        }
        return true;
    }

    /**
     * Grade falls back to G1 only when it is null; a blank grade is kept. Development usernames
     * are registered without writing a file, so they exist only for this run. The user is
     * registered with update id -1 and no uncommitted updates, without scanning folders. Returns
     * null, and registers nothing, when the save fails.
     */
    @Override
    public UserInfo createNewUser(String username, LoginResponse loginResponse) {
        UserInfo userInfo = new UserInfo();
        userInfo.username = username;
        // This id becomes the usernameById key in registerUser.
        userInfo.userId = loginResponse.userId;
        userInfo.grade = loginResponse.grade == null ? "G1" : loginResponse.grade;
        userInfo.schoolCode = loginResponse.schoolCode;
        userInfo.sessionToken = loginResponse.sessionToken;

        boolean success = CheatManager.getInstance().isDevelopmentUsername(username) || saveUserData(userInfo);
        if (success) {
            registerUser(userInfo, -1, false);
        }

        return success ? userInfo : null;
    }

    /**
     * Copies grade, school code and role from the response onto the given object only when they
     * are non-blank, so a sparse response never erases stored values. Nothing is registered or
     * saved here.
     */
    @Override
    public UserInfo updateUserInfo(String username, UserInfo userInfo, LoginResponse loginResponse) {
        if (!TextUtils.isBlank(loginResponse.grade)) {
            userInfo.grade = loginResponse.grade;
        }
        if (!TextUtils.isBlank(loginResponse.schoolCode)) {
            userInfo.schoolCode = loginResponse.schoolCode;
        }
        if (!TextUtils.isBlank(loginResponse.role)) {
            userInfo.role = loginResponse.role;
        }
        return userInfo;
    }

    @Override
    public UserInfo getUserInfoByUsername(String username) {
        UserRuntimeRecord record = users.getByKey(username);
        return record != null ? record.info : null;
    }

    /**
     * Resolves through the id index and then the username map; returns null if either step misses.
     */
    @Override
    public UserInfo getUserInfoByUserId(String userId) {
        String username = usernameById.get(userId);
        if (username != null) {
            return getUserInfoByUsername(username);
        }
        return null;
    }

    /**
     * An unknown user gives -1, the same value as a user with no snapshots.
     */
    @Override
    public int getLastCommittedUpdateId(String username) {
        UserRuntimeRecord record = users.getByKey(username);
        return record != null ? record.lastCommittedUpdateId : -1;
    }

    /**
     * Returns the flag cached at registration; false for an unknown user.
     */
    @Override
    public boolean hasUncommittedChanges(String username) {
        UserRuntimeRecord record = users.getByKey(username);
        return record != null && record.hasUncommittedUpdates;
    }

    /**
     * Kept only in memory on the runtime record; ignored without notice for an unregistered
     * username.
     */
    @Override
    public void setLastLoginOutcome(String username, LoginInitializationOutcome outcome) {
        UserRuntimeRecord record = users.getByKey(username);
        if (record != null) {
            record.lastLoginOutcome = outcome;
        }
    }

    @Override
    public LoginInitializationOutcome getLastLoginOutcome(String username) {
        UserRuntimeRecord record = users.getByKey(username);
        return record != null ? record.lastLoginOutcome : null;
    }

    /**
     * Requires both a non-blank password hash and a non-blank session token; expiry is checked
     * only in supportsOfflineLogin.
     */
    @Override
    public boolean hasOfflineLoginData(String username) {
        UserInfo userInfo = getUserInfoByUsername(username);
        if (userInfo == null) {
            return false;
        }
        String passwordHash = userInfo.passwordHash;
        String sessionToken = userInfo.sessionToken;
        return passwordHash != null && !passwordHash.isBlank() && sessionToken != null && !sessionToken.isBlank();
    }

    @Override
    public boolean supportsOfflineLogin(String username) {
        if (!hasOfflineLoginData(username)) {
            return false;
        }
        UserInfo userInfo = getUserInfoByUsername(username);
        // Combined with the 600000 ms already cut in doUpdateUserSessionToken, a 3600 s token gets
        // expiration allocation+3,000,000, so offline login is allowed only for the first
        // 2,400,000 ms (40 minutes) after allocation.
        long expirationDate = userInfo.tokenExpirationDate;

        // Give a little safety, don't allow offline login close past to expiration time
        return System.currentTimeMillis() < expirationDate - 600000L;
    }

    /**
     * 0, the long field's default, means no token date was ever stored and is reported as -1.
     */
    @Override
    public long getTokenAllocationDate(String username) {
        UserInfo userInfo = getUserInfoByUsername(username);
        if (userInfo != null && userInfo.tokenAllocationDate != 0) {
            return userInfo.tokenAllocationDate;
        }
        return -1;
    }

    @Override
    public List<String> getRegisteredUsers() {
        return users.orderedKeys();
    }

    /**
     * A null for either argument throws. Selecting a user also clears both login flags, so
     * markedLoggedIn has to be called after this, not before.
     */
    @Override
    public void setCurrentUser(String username, String userId) {
        if (username == null || userId == null) {
            throw new RuntimeException("UserManager.setCurrentUser called with null username or userId");
        }
        currentUsername = username;
        currentUserId = userId;
        // These should be already false, but for good measure...
        loggedIn = false;
        offlineLogin = false;
    }

    /**
     * Clears only the identity. The login flags keep their values, but isLoggedIn reports false
     * while there is no current username.
     */
    @Override
    public void resetCurrentUser() {
        currentUsername = null;
        currentUserId = null;
    }

    /**
     * Sets both flags exactly as given, with no check that a current user is set.
     */
    @Override
    public void markedLoggedIn(boolean loggedIn, boolean offlineLogin) {
        this.loggedIn = loggedIn;
        this.offlineLogin = offlineLogin;
    }

    @Override
    public boolean isLoggedIn() {
        return currentUsername != null && loggedIn;
    }

    @Override
    public boolean hasCurrentUser() {
        return currentUsername != null;
    }

    /**
     * Returns the raw flag, without the current-user check that isLoggedIn applies.
     */
    @Override
    public boolean isOfflineLogin() {
        return offlineLogin;
    }

    /**
     * Changes only the in-memory token; nothing is saved and the token dates are not touched. The
     * current user must be registered, because a null lookup result fails on the assignment.
     */
    @Override
    public void setSessionToken(String sessionToken) {
        UserInfo userInfo = getUserInfoByUsername(currentUsername);
        userInfo.sessionToken = sessionToken;
    }

    @Override
    public String getCurrentUsername() {
        return currentUsername;
    }

    @Override
    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Returns null when there is no registered current user.
     */
    @Override
    public String getCurrentUserToken() {
        UserInfo userInfo = getUserInfoByUsername(currentUsername);
        return userInfo == null ? null : userInfo.sessionToken;
    }

    /**
     * Falls back to STUDENT when not logged in or when no role is stored. An unrecognised role
     * string also yields STUDENT through UserRole.getByName.
     */
    @Override
    public UserRole getCurrentRole() {
        if (!isLoggedIn()) {
            return UserRole.STUDENT; // DEFAULT
        }
        String username = getCurrentUsername();
        if (username == null) {
            return UserRole.STUDENT; // DEFAULT
        }
        UserInfo userInfo = getUserInfoByUsername(username);
        if (userInfo != null && !TextUtils.isBlank(userInfo.role)) {
            return UserRole.getByName(userInfo.role);
        }
        return UserRole.STUDENT; // default
    }

    /**
     * True only for a logged-in current user whose school code maps to a school flagged as a test
     * school; a missing or unknown school code gives false.
     */
    @Override
    public boolean isTestSchoolUser() {
        if (!isLoggedIn()) {
            return false;
        }
        String username = getCurrentUsername();
        if (username == null) {
            return false;
        }
        UserInfo userInfo = getUserInfoByUsername(username);
        String schoolCode = userInfo.schoolCode;
        if (schoolCode == null) {
            return false;
        }

        SchoolInfo schoolInfo = SchoolDao.getInstance().getByCode(schoolCode);
        return schoolInfo != null && schoolInfo.isTest;
    }

    /**
     * Returns the stored session token when offline login is allowed and the password matches the
     * stored hash. Otherwise it returns null, without saying which check failed.
     */
    @Override
    public String performOfflineAuthentication(String username, String password) {
        if (!supportsOfflineLogin(username)) {
            return null;
        }
        UserInfo userInfo = getUserInfoByUsername(username);
        boolean authenticated = SecurityUtils.verifyPassword(password, userInfo.passwordHash);
        if (authenticated) {
            return userInfo.sessionToken;
        }
        return null;
    }

    /**
     * Creates and saves the local user first if it is absent, then hashes the password, refreshes
     * the token and its dates, and saves again. If hashing fails, the method returns false even
     * though a newly created user stays registered.
     */
    @Override
    public boolean storeUserCredentials(String username, String password, LoginResponse response) {
        UserInfo userInfo = getUserInfoByUsername(username);
        if (userInfo == null) {
            Debug.info("LOGIN", "User never logged-in from this device, creating new local user.");
            userInfo = createNewUser(username, response);
            if (userInfo == null) {
                Debug.error("LOGIN", "Failed to store user credentials, because failed to create local user.");
                return false;
            }
        }
        String passwordHash = SecurityUtils.hashPassword(password);
        if (passwordHash == null) {
            Debug.error("LOGIN", "Failed to hash password for user '" + username + "'");
            return false;
        }
        userInfo.passwordHash = passwordHash;
        doUpdateUserSessionToken(userInfo, response);
        return saveUserData(username);
    }

    /**
     * Stores the response's token as given and stamps the allocation with the current time.
     */
    private void doUpdateUserSessionToken(UserInfo userInfo, LoginResponse response) {
        long allocationDate = System.currentTimeMillis();
        // Default token lifetime of one week when the server gives none
        int expirationSeconds = response.expiresInSeconds == 0 ? 604800 : response.expiresInSeconds;
        userInfo.sessionToken = response.sessionToken;
        userInfo.tokenAllocationDate = allocationDate;
        // Expiration is allocation plus lifetime minus 10 minutes; a lifetime of 604800 s gives
        // allocation+604,200,000 ms. The 1000L keeps the product in long, so large lifetimes
        // cannot overflow int.
        userInfo.tokenExpirationDate = allocationDate + (expirationSeconds * 1000L - 600000L);
    }

    /**
     * Works only for registered users; with saveUserInfo false, the refreshed token stays in
     * memory until a later save.
     */
    @Override
    public boolean updateUserSessionToken(String username, LoginResponse response, boolean saveUserInfo) {
        UserInfo userInfo = getUserInfoByUsername(username);
        if (userInfo == null) {
            return false;
        }
        doUpdateUserSessionToken(userInfo, response);
        if (saveUserInfo) {
            return saveUserData(userInfo);
        }
        return true;
    }

    /**
     * Saves only registered users; development usernames report success without writing.
     */
    @Override
    public boolean saveUserData(String username) {
        UserRuntimeRecord record = users.getByKey(username);
        if (record == null) {
            Debug.error("LOGIN", "Failed to save user '" + username + "' data, user is not registered.");
            return false;
        }
        boolean developmentUsername = CheatManager.getInstance().isDevelopmentUsername(username);
        return developmentUsername || saveUserData(record.info);
    }

    /**
     * Writes the info as JSON to users/user_<name>/user_<name>.json, the same path initializeUser
     * reads back, and returns false if the write fails.
     */
    private boolean saveUserData(UserInfo userInfo) {
        String username = userInfo.username;
        if (TextUtils.isBlank(username)) {
            Debug.error("USERS", "UserManager requested to saveUserData, but username is blank or null");
            return false;
        }
        // Rejects the literal text "null", which would otherwise create a user_null folder.
        if (username.equals("null")) {
            Debug.error("USERS", "UserManager requested to saveUserData with username 'null'");
            Debug.howDidIGetHere("Username null");
            return false;
        }
        File userFolder = getOrCreateUserFolder(username, null);
        String userInfoFilename = "user_" + username + ".json";
        File userInfoFile = new File(userFolder, userInfoFilename);

        try {
            FileUtils.writeJson(userInfoFile, userInfo);
            return true;
        } catch (IOException e) {
            Debug.error("LOGIN", "Failed to write user data '" + username + "'");
            return false;
        }
    }

    /**
     * A null username throws. A null subfolder gives the user folder itself; otherwise the
     * subfolder is appended after "/".
     */
    @Override
    public File getOrCreateUserFolder(String username, String subfolder) {
        if (username == null) {
            Debug.error("USERS", "Requested to return folder " + subfolder + " for user null!");
            throw new RuntimeException("Requested to get folder for user null!");
        }

        FileSystemManager fileSystemManager = FileSystemManager.getInstance();

        String folderPath = "users/user_" + username;
        if (subfolder != null) {
            folderPath += "/" + TextUtils.removePrefix(subfolder, "/");
        }

        return fileSystemManager.getOrCreateDataFolder(folderPath);
    }

    /**
     * Prints every registered user as a table sorted by username ignoring case, with "+offline"
     * where supportsOfflineLogin holds.
     */
    @Override
    public void dumpState(PrintWriter writer) {
        List<UserRuntimeRecord> values = users.orderedValues();
        Collections.sort(values, (u1, u2) -> {
            String one = u1.info.username;
            String two = u2.info.username;
            return String.CASE_INSENSITIVE_ORDER.compare(one, two);
        });

        String[] headers = {"school", "grade", "username", "role", "offline?"};
        List<String[]> rows = new ArrayList<>();

        for (UserRuntimeRecord record : values) {
            UserInfo user = record.info;
            boolean supportsOffline = supportsOfflineLogin(user.username);
            String school = user.schoolCode;
            String grade = user.grade;
            String username = user.username;
            String role = user.role;
            String offlineData = supportsOffline ? "+offline" : "";
            rows.add(new String[]{school, grade, username, role, offlineData});
        }
        DumpingUtils.printTable(writer, headers, rows);
        writer.println();
    }


}
