/*
 * Typed settings for the adaptive engine: a downloaded-episodes flag.
 */
package org.velvevex.wisdom.facilities.adaptive;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class AdaptiveEngineConfig extends FacilityConfig {
    public boolean assignOnlyDownloadedEpisodes;
}
