/*
 * Holds the cheat facility's settings: development credentials and grade, plus the set of enabled
 * mode names, which starts empty.
 */
package org.velvevex.wisdom.facilities.cheats;

import java.util.HashSet;
import java.util.Set;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class CheatManagerConfig extends FacilityConfig {
    public String developmentUsername;
    public String developmentPassword;
    public String developmentGrade;
    public Set<String> modes;

    public CheatManagerConfig()
    {
        modes = new HashSet<>();
    }
}
