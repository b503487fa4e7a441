package org.velvevex.wisdom;

/**
 * The episode date pattern has a two-digit year and 24-hour time, with no seconds or zone.
 */
public class WisdomConstants
{
    // Format of timestamp (in string form) stored in episode data files.
    public static final String EPISODES_RELEASE_DATE_FORMAT = "dd-MM-yy HH:mm";

    // Value used for various strings (as opposed to null).
    public static final String NONE = "None";
}
