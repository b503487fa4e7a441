/*
 * Declares how a store writes into and restores from a user data snapshot, and how it resets.
 */
package org.velvevex.wisdom.data;

import org.velvevex.wisdom.updates.UserDataSnapshot;

public interface DynamicDao {
    public void updateSnapshot(UserDataSnapshot snapshot);
    public void recoverFromSnapshot(UserDataSnapshot snapshot);
    public void reset();
}
