package org.velvevex.wisdom.activities.episode_list_base;

/**
 * A set of constants that serve as the parameter names
 * for accessing the intent when launching an episode list.
 */
public class EpisodeListParameters {
	
	/**
	 * Used with the grade's name. This is to override the initial grade.
	 */
	public static final String GRADE_PARAMETER = "grade";
}
