/*
 * Root object of the avatars JSON asset; doSetup walks its items.
 */
package org.velvevex.wisdom.data.avatar;

import java.util.List;

public class AvatarsDescriptor
{
	public List<AvatarInfo> items;
}
