package org.velvevex.wisdom.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collection of utility functions to provide basic text matching capabilities.
 */
public class TextMatching {

    //==================================================================================================
    //  Matching
    //==================================================================================================

    /**
     * Finds the first item from the options set that matches the given prefix, starting at {@code startIndex}.
     * If {@code ignoreCase} is true, then both prefix and options are matched as case-insensitive.
     * If {@code cyclic} is true, then the search will continue from the beginning of the options set, if no match is
     * found until the end.
     * -1 is returned, if there is no match.
     */
    public static int findIndexByPrefix(List<String> options, String prefix, boolean ignoreCase, int startIndex, boolean cyclic) {
        // A negative start is clamped to 0. A start at or beyond the list size skips the first
        // pass; when cyclic, the search then covers the whole list.
        startIndex = Math.max(0, startIndex);
        // Search starting from startIndex until end of list.
        int listSize = options.size();
        String loweredPrefix = prefix.toLowerCase();
        for (int i = startIndex; i < listSize; i++) {
            String candidate = options.get(i);
            // With ignoreCase both sides are lower-cased, so prefix "Ab" matches both "abc" and
            // "ABC".
            if (ignoreCase ? candidate.toLowerCase().startsWith(loweredPrefix) : candidate.startsWith(prefix)) {
                return i;
            }
        }
        // If cyclic, then try matching from the beginning of the options set.
        if (cyclic && startIndex > 0) {
            // The wrapped pass is non-cyclic, so the recursion stops after one wrap. -1 means no
            // option matched anywhere.
            return findIndexByPrefix(options, prefix, ignoreCase, 0, false /*cyclic*/);
        }
        // No match found.
        return -1;
    }

    /**
     * An option matches only if it contains every keyword. The option is lower-cased but the
     * keywords are used as given, so they match only in lower case. An empty keyword array matches
     * the first option searched.
     */
    public static int findIndexByKeywords(List<String> options, String[] keywords, int startIndex, boolean cyclic) {
        return findIndexByCondition(options, startIndex, cyclic, (option) -> {
            option = option.toLowerCase();
            for (String keyword : keywords) {
                if (!option.contains(keyword)) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Same start clamping and single wrap-around as findIndexByPrefix, with the match decided by
     * condition.
     */
    public static int findIndexByCondition(List<String> options, int startIndex, boolean cyclic, Predicate<String> condition) {
        startIndex = Math.max(0, startIndex);
        // Search starting from startIndex until end of list.
        int listSize = options.size();
        for (int i = startIndex; i < listSize; i++) {
            String candidate = options.get(i);
            if (condition.test(candidate)) {
                return i;
            }
        }
        // If cyclic, then try matching from the beginning of the options set.
        if (cyclic && startIndex > 0) {
            return findIndexByCondition(options, 0, false /*cyclic*/, condition);
        }
        // No match found.
        return -1;
    }

    private static List<String> split(String text) {
        List<String> words = new ArrayList<>();
        for (String part : text.split("[ \t,;]")) {
            words.addAll(TextUtils.splitAtCamelCase(part.trim()));
        }
        return words;
    }

}
