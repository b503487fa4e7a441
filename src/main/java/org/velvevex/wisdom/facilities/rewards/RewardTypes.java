/*
 * Holds the type names that tag rewards; outfit rewards use OUTFIT.
 */
package org.velvevex.wisdom.facilities.rewards;

public class RewardTypes {
	public static final String OUTFIT = "Outfit";
}
