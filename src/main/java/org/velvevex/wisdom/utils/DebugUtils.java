package org.velvevex.wisdom.utils;

import java.util.List;

public class DebugUtils {
    /**
     * Logs a list of strings with an optional title and limit to the number of items.
     *
     * @param tag   The tag to be used for the log.
     * @param title The title to display before the list of items. If null, no title will be displayed.
     * @param items The list of strings to log.
     * @param limit The maximum number of items to log. If 0 or negative, there's no limit.
     */
    public static void logList(String tag, String title, List<String> items, int limit) {
        if (title != null) {
            Debug.info(tag, "======== " + title + " ========");
        }

        // A null list still prints the title and footer lines.
        if (items != null) {
            int length = items.size();
            // A limit of zero or below prints every item.
            if (limit > 0) {
                length = Math.min(limit, length);
            }

            for (int index = 0; index < length; index++) {
                // Numbering is 1-based, for example "1 first".
                Debug.info(tag, (index + 1) + " " + items.get(index));
            }
        }

        if (title != null) {
            Debug.info(tag, "===============================");
        }
    }
}
