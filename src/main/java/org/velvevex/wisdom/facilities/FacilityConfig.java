/*
 * Empty base for typed facility settings; subclasses add fields.
 */
package org.velvevex.wisdom.facilities;

public class FacilityConfig {
}
