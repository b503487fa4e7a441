/*
 * Keeps avatar state in memory, backed by an avatar catalogue that doSetup reads from a JSON
 * asset. The skin is stored as the outfit on the "Look" attachment, so getSkin, getCurrentGender
 * and getCurrentAvatarIconPath all start from selectedOutfits and then look the skin up in the
 * catalogue by name. recoverFromSnapshot clears the state and then replays the saved outfits
 * through setSelectedOutfit, so the same null rules apply as for live changes. updateSnapshot and
 * createAvatarStateSnapshot write copies of the maps and sets, so a written section does not
 * follow later changes.
 */
package org.velvevex.wisdom.data.avatar;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velvevex.wisdom.data.DynamicDaoBase;
import org.velvevex.wisdom.data.outfits.OutfitsRegistry;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.updates.UserDataSnapshot;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.DataUtils;

public class AvatarDaoDefault
	extends DynamicDaoBase
	implements AvatarDao
{
	/**
	 * setSelectedOutfit ignores a null outfit for these attachments, so once one of them is set it
	 * can only be cleared by reset.
	 */
	private static final Set<String> REQUIRED_ATTACHMENTS =
		DataUtils.<String>set(
			"Look",
			"Shirt",
			"Trousers"
		);

	/**
	 * Filled by doSetup and read both by position, in chooseInitialLook, and by avatar name,
	 * through getByKey.
	 */
	private final AssociativeArray<String,AvatarInfo> availableAvatars;
	private String avatarName;
	private final Map<String,String> selectedOutfits;
	private final Set<String> unlockedOutfits;
	/**
	 * Neither reset nor recoverFromSnapshot changes this counter, and the snapshot sections do not
	 * store it.
	 */
	private int unseenOutfitsCount;
	/**
	 * Stays null until takeSelectionSnapshot runs, and reset does not clear it.
	 */
	private Map<String,String> selectionSnapshot;

	public AvatarDaoDefault(Context context)
	{
		super(FACILITY_NAME, context);
		availableAvatars = new AssociativeArray<String,AvatarInfo>();
		avatarName = null;
		selectedOutfits = new HashMap<String,String>();
		unlockedOutfits = new HashSet<String>();
		unseenOutfitsCount = 0;
	}

	/**
	 * chooseInitialLook does nothing while availableAvatars is still empty, so it depends on this
	 * setup running first.
	 */
	protected void doSetup()
	{
		String path = "config/AvatarsDescriptor.json";
		FileSystemManager fsm = FileSystemManager.getInstance();
		AvatarsDescriptor data =
			fsm.readJsonFromAssets(path, AvatarsDescriptor.class);
		for (AvatarInfo info : data.items)
			availableAvatars.add(info.name, info);
	}

	public void chooseInitialLook(String userName)
	{
			// Choose avatar skin based on hash of user name.
			// This way, across different devices, the same user will get the same skin.
		int skinCount = availableAvatars.size();
		if (skinCount == 0)
			return;
		int skinIndex = DataUtils.knuthHashForRange(userName, skinCount);
		String skin = availableAvatars.get(skinIndex).name;
		setSkin(skin);
	}

	public void setAvatarName(String value){ avatarName = value; }
	public String getAvatarName(){ return avatarName; }

	/**
	 * For an optional attachment a null outfit is stored as a present key with a null value, for
	 * example "Hat" to null, and resolveSelectionDelta then reports that key.
	 */
	public void setSelectedOutfit(String attachment, String outfit)
	{
		if (REQUIRED_ATTACHMENTS.contains(attachment) && outfit == null)
		{
			// A required attachment can't be taken off, so a null outfit is ignored
			return;
		}

		selectedOutfits.put(attachment, outfit);
	}
	public String getSelectedOutfit(String attachment)
	{
		return selectedOutfits.get(attachment);
	}

	public String getSkin(){ return getSelectedOutfit("Look"); }

	public void setSkin(String skin)
	{
		setSelectedOutfit("Look", skin);
	}

	/**
	 * Returns null when no skin is selected or when the skin name is not in the loaded catalogue.
	 */
	public String getCurrentGender()
	{
		String skin = getSkin();
		if (skin == null)
			return null;

		AvatarInfo avatarInfo = availableAvatars.getByKey(skin);
		if (avatarInfo == null)
			return null;

		return avatarInfo.gender;
	}

	public void unlockOutfit(String name){ unlockedOutfits.add(name); }

	/**
	 * An outfit is locked only when the user has not unlocked it and the registry does not unlock
	 * it by default; the registry is asked only when the name is missing from unlockedOutfits.
	 */
	public boolean isOutfitLocked(String name)
	{
		return
			!unlockedOutfits.contains(name)
				&& !OutfitsRegistry.getInstance().isUnlockedByDefault(name);
	}

	public String getAvatarIconPath(String avatarName)
	{
		AvatarInfo avatarInfo = availableAvatars.getByKey(avatarName);
		if (avatarInfo == null)
			return null;

		return avatarInfo.iconResource;
	}

	public String getCurrentAvatarIconPath()
	{
		String skin = getSkin();
		if (skin == null)
			return null;

		return getAvatarIconPath(skin);
	}

	/**
	 * The map is copied so that later setSelectedOutfit calls do not change the baseline.
	 */
	public void takeSelectionSnapshot(){ selectionSnapshot = new HashMap<String,String>(selectedOutfits); }

	/**
	 * Without a saved selection, the whole current selection is returned as a copy. Otherwise keys
	 * from both maps are checked: with saved {Look:a, Hat:h, Cap:c} and current {Look:b, Hat:h,
	 * Scarf:null}, the delta is {Look:b, Scarf:null, Cap:null}. An attachment that has been
	 * removed shows up as null.
	 */
	public Map<String,String> resolveSelectionDelta()
	{
		if(selectionSnapshot == null)
			return new HashMap<String,String>(selectedOutfits);

		Map<String,String> delta = new HashMap<String,String>();

		Set<String> attachments = new HashSet<String>(selectedOutfits.keySet());
		attachments.addAll(selectionSnapshot.keySet());

		for(String attachment: attachments)
		{
			String oldOutfit = selectionSnapshot.get(attachment);
			String newOutfit = selectedOutfits.get(attachment);

			// Only unchanged non-null outfits are left out of the delta
			if(newOutfit == null || !newOutfit.equals(oldOutfit))
				delta.put(attachment, newOutfit);
		}

		return delta;
	}

	public int getUnseenOutfitsCount(){ return unseenOutfitsCount; }

	public void setUnseenOutfitsCount(int value){ unseenOutfitsCount = value; }

	/**
	 * Returns the counter after adding, and a negative delta lowers it.
	 */
	public int increaseUnseenOutfitsCount(int delta){ return unseenOutfitsCount += delta; }

	public void resetUnseenOutfitsCount(){ unseenOutfitsCount = 0; }

	/**
	 * Leaves unseenOutfitsCount and selectionSnapshot as they are.
	 */
	public void reset()
	{
		avatarName = null;
		selectedOutfits.clear();
		unlockedOutfits.clear();
	}

	public void recoverFromSnapshot(UserDataSnapshot dataSnapshot)
	{
		// Clearing first stops outfits and unlocks from earlier state mixing with the recovered
		// ones.
		reset();

		AvatarPayloadSection section = dataSnapshot.avatar;
		if (section == null)
			return;

		avatarName = section.avatarName;

		Map<String,String> map = section.outfitByAttachment;
		if (map != null)
		{
			Set<String> attachments = map.keySet();
			for (String key : attachments)
				setSelectedOutfit(key, map.get(key));
		}

		if (section.unlocked != null)
			unlockedOutfits.addAll(section.unlocked);
	}

	public void updateSnapshot(UserDataSnapshot dataSnapshot)
	{
		dataSnapshot.avatar = createAvatarStateSnapshot();
	}

	public AvatarPayloadSection createAvatarStateSnapshot()
	{
		AvatarPayloadSection section = new AvatarPayloadSection();
		section.avatarName = avatarName;
		// A copy of the map is stored, so later outfit changes don't show through this section.
		section.outfitByAttachment = new HashMap<String,String>(selectedOutfits);
		// The list order follows the HashSet's iteration order, not the order in which outfits
		// were unlocked.
		section.unlocked = new ArrayList<String>(unlockedOutfits);
		return section;
	}
}
