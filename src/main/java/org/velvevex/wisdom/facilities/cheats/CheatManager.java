/*
 * Declares the cheat facility, found through the facility registry. It provides config access, a
 * development-username check, a digit-by-digit unlock, and named boolean modes that can be read,
 * toggled and listed.
 */
package org.velvevex.wisdom.facilities.cheats;

import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;

public interface CheatManager {
   static final String FACILITY_NAME = "CheatManager";

   static CheatManager getInstance()
   {
      return (CheatManager) Facilities.getFacility(FACILITY_NAME);
   }

   CheatManagerConfig getConfig();

   boolean isDevelopmentUsername(String username);

   boolean attemptUnlockCheat(int attempt);

   boolean isMode(String mode);
   void setMode(String mode, boolean enabled);

   List<String> getCheatModeNames();
}
