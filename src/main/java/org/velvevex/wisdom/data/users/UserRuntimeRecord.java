/*
 * Mutable per-user runtime state: the stored info plus update and login status.
 */
package org.velvevex.wisdom.data.users;

import org.velvevex.wisdom.initialization.LoginInitializationOutcome;

class UserRuntimeRecord {
    UserInfo info;
    int lastCommittedUpdateId;
    boolean hasUncommittedUpdates;
    LoginInitializationOutcome lastLoginOutcome;
}
