package org.velvevex.wisdom.facilities.rewards;

/**
 * A reward of a type (see RewardTypes) naming what is given, e.g. type "Outfit" and an outfit name.
 * Its text form is "type/name", as RewardsUpdate stores it.
 */
public class Reward {
	
	private final String type;
	private final String name;
	
	public Reward(String type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Parses "type/name", splitting at the first slash, so the name may hold further slashes.
	 * Null for null text, text without a slash, or an empty type or name.
	 */
	public static Reward fromString(String text) {
		if (text == null) {
			return null;
		}
		int separator = text.indexOf('/');
		if (separator <= 0 || separator == text.length() - 1) {
			return null;
		}
		return new Reward(text.substring(0, separator), text.substring(separator + 1));
	}
}
