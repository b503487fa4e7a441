/*
 * Sticker record; setup overwrites the last four fields, deriving them from the two names.
 */
package org.velvevex.wisdom.data.stickers;

public class UserStickerInfo
{
    public String englishName;
    public String swahiliName;
    public String fullName;
    public String shownUsername;
    public String username;
    public String resourceName;
}
