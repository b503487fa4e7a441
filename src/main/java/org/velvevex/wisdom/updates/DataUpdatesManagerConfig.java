/*
 * Empty subclass of FacilityConfig that adds no fields or behavior.
 */
package org.velvevex.wisdom.updates;

import org.velvevex.wisdom.facilities.FacilityConfig;

public class DataUpdatesManagerConfig extends FacilityConfig {
}
