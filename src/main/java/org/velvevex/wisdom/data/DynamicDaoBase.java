/*
 * Joins the facility base class with the snapshot contract. A concrete store gets the facility's
 * name, context and optional config through these constructors, yet must still supply the snapshot
 * and reset methods itself.
 */
package org.velvevex.wisdom.data;

import android.content.Context;

import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.updates.UserDataSnapshot;

public abstract class DynamicDaoBase extends WisdomFacility implements DynamicDao {
    public DynamicDaoBase(String name, Context context) {
        super(name, context);
    }

    public DynamicDaoBase(String name, Context context, FacilityConfig config) {
        super(name, context, config);
    }

    @Override
    public abstract void updateSnapshot(UserDataSnapshot snapshot);
    @Override
    public abstract void recoverFromSnapshot(UserDataSnapshot snapshot);
    @Override
    public abstract void reset();
}
