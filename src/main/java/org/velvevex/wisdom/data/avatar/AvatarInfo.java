/*
 * One catalogue entry from the avatars descriptor, looked up by name.
 */
package org.velvevex.wisdom.data.avatar;

public class AvatarInfo
{
	public String name;
	public String gender;
	public String iconResource;
}
