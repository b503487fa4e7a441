/*
 * Static shortcuts to the cheat facility. isMode returns false when no facility is registered,
 * while setMode assumes one exists.
 */
package org.velvevex.wisdom.facilities.cheats;

public class Cheats {

    public static boolean isMode(String mode)
    {
        CheatManager manager = CheatManager.getInstance();
        return manager != null && manager.isMode(mode);
    }

    public static void setMode(String mode, boolean enabled)
    {
        CheatManager manager = CheatManager.getInstance();
        manager.setMode(mode, enabled);
    }
}
