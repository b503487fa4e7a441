/*
 * Declares the facility contract for avatar state: the chosen look, the outfit on each attachment,
 * the set of unlocked outfits, a counter of unseen outfits, and a saved selection that later
 * changes are compared against. getInstance looks the implementation up in Facilities by
 * FACILITY_NAME and casts it, so anything else registered under that name fails with a
 * ClassCastException. In AvatarDaoDefault, resolveSelectionDelta compares against the copy made by
 * the last takeSelectionSnapshot call.
 */
package org.velvevex.wisdom.data.avatar;

import java.util.Map;

import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.facilities.Facilities;

public interface AvatarDao
	extends DynamicDao
{
	 String FACILITY_NAME = "AvatarDao";

	 static AvatarDao getInstance()
	{
		return (AvatarDao)Facilities.getFacility(FACILITY_NAME);
	}

	void chooseInitialLook(String name);
	void setAvatarName(String name);
	String getAvatarName();
	void setSelectedOutfit(String attachment, String avatarName);
	String getSelectedOutfit(String attachment);
	String getSkin();
	String getCurrentGender();
	void unlockOutfit(String avatarName);
	boolean isOutfitLocked(String avatarName);
	String getAvatarIconPath(String avatarName);
	String getCurrentAvatarIconPath();
	void takeSelectionSnapshot();
	Map<String,String> resolveSelectionDelta();
	int getUnseenOutfitsCount();
	void setUnseenOutfitsCount(int count);
	int increaseUnseenOutfitsCount(int delta);
	void resetUnseenOutfitsCount();

	// Builds a payload section holding the current avatar state
	AvatarPayloadSection createAvatarStateSnapshot();
}
