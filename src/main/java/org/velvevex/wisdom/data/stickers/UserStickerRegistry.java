/*
 * Lookup contract for stickers, reached via the facility registry; stickers are found by any name
 * or username, or by index.
 */
package org.velvevex.wisdom.data.stickers;

import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;

public interface UserStickerRegistry
{
    String FACILITY_NAME = "UserStickerRegistry";

    UserStickerInfo getInfo(String nameOrUsername);

    int getStickerCount();

    UserStickerInfo getInfoAt(int stickerIndex);

    String getResourceByUsername(String username);

    List<String> getShownUsernames();

    boolean isStickerUsername(String username);

    /**
     * Casts the facility registered under FACILITY_NAME, so a different type registered there
     * throws ClassCastException.
     */
    static UserStickerRegistry getInstance()
    {
        return (UserStickerRegistry) Facilities.getFacility(FACILITY_NAME);
    }
}
