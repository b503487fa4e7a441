/*
 * Avatar state as written into UserDataSnapshot, with every field public.
 */
package org.velvevex.wisdom.data.avatar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarPayloadSection
{
	public String avatarName;
	public Map<String,String> outfitByAttachment;
	public List<String> unlocked;

	/**
	 * Containers start out empty rather than null, but the fields can still be set to null, which
	 * recoverFromSnapshot checks for.
	 */
	public AvatarPayloadSection()
	{
		this.avatarName = null;
		this.outfitByAttachment = new HashMap<String,String>();
		this.unlocked = new ArrayList<String>();
	}
}
