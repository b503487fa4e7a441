/*
 * Shape of the stickers JSON asset; unlike the other descriptors, it extends no base class.
 */
package org.velvevex.wisdom.data.stickers;

import java.util.List;

public class StickersDescriptor
{
    public List<UserStickerInfo> items;
}
