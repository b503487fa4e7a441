package org.velvevex.wisdom.utils;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    private static final String DIGITS_REGEX = "\\d+";
    private static final String INTEGER_REGEX = "[+-]?\\d+";


    //==================================================================================================

    /**
     * Returns whether the given string is <code>null</code> or whitespaces only.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        // Whitespace here is what String.trim removes, which is every character up to U+0020.
        return str.trim().isEmpty();
    }

    /**
     * Returns whether the given string is <code>null</code>, whitespaces only, or is "None" (case-insensitive).
     */
    public static boolean isBlankOrNone(String str) {
        // isBlank runs first, so str.trim() is never reached with null.
        return isBlank(str) || "None".equalsIgnoreCase(str.trim());
    }

    //==================================================================================================
    // Text Replacement
    //==================================================================================================

    /**
     * Returns the text resulting from replacing all occurrences of the string {@param find} with the string {@param replace}.
     * No regex replacement, just plain simple string replacement.
     * There is also the option of providing pairs of additional find/replacement strings as arguments after the first 2, which
     * are to be replaced after the first find/replace pair has been replaced.
     */
    public static String replace(String text, String find, String replace, String... alternating) {
        // Plain indexOf loop, so find is taken literally and regex characters have no special
        // meaning. Example: replace("a.b.c", ".", "-") gives "a-b-c".
        StringBuilder sb = new StringBuilder();
        int F = find.length();
        while (true) {
            int j = text.indexOf(find);
            if (j < 0) {
                break;
            }
            sb.append(text.substring(0, j));
            sb.append(replace);
            text = text.substring(j + F);
        }
        text = sb.append(text).toString();
        // Extra pairs run in order on the previous result, so a later pair also sees text inserted
        // by an earlier one. A trailing unpaired element is ignored.
        if (alternating != null && alternating.length > 0) {
            for (int i = 1; i < alternating.length; i += 2) {
                text = replace(text, alternating[i-1], alternating[i]);
            }
        }
        return text;
    }

    public static String removePrefixAndSuffix(String text, String prefix, String suffix) {
        // Null or empty text is returned unchanged. Example: ("[x]", "[", "]") gives "x".
        if (text != null && !text.isEmpty()) {
            // Remove a prefix, if exists. If text is exactly the prefix, return an empty string.
            if (prefix != null && text.startsWith(prefix)) {
                // Returning here also skips the suffix check, so text equal to the prefix always
                // yields an empty string.
                if (text.equals(prefix)) {
                    return "";
                }
                text = text.substring(prefix.length());
            }
            if (suffix != null && text.endsWith(suffix)) {
                text = text.substring(0, text.length() - suffix.length());
            }
        }
        return text;
    }

    public static String ensurePrefixAndSuffix(String text, String prefix, String suffix) {
        // Null or empty text is returned unchanged, so nothing is added to it.
        if (text != null && !text.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Make sure that the string has the given prefix.
            if (prefix != null && !text.startsWith(prefix)) {
                sb.append(prefix);
            }
            sb.append(text);
            // Make sure that the string has the given suffix.
            if (suffix != null && !text.endsWith(suffix)) {
                sb.append(suffix);
            }
            text = sb.toString();
        }
        return text;
    }


    /**
     * Returns the given string with the given prefix removed. If the prefix is null or the string does not start with
     * the prefix, then the original string is returned.
     */
    public static String removePrefix(String str, String prefix) {
        return removePrefixAndSuffix(str, prefix, null);
    }

    public static String removeSuffix(String str, String suffix) {
        return removePrefixAndSuffix(str, null, suffix);
    }

    /**
     * Returns the given string with the given prefix added. If the string already begins with this prefix, then the
     * original string is returned.
     */
    public static String ensurePrefix(String str, String prefix) {
        return ensurePrefixAndSuffix(str, prefix, null);
    }

    public static String ensureSuffix(String str, String suffix) {
        return ensurePrefixAndSuffix(str, null, suffix);
    }

    /**
     * Returns a file path by combining the given path fragments.
     */
    public static String combinePath(String... parts) {
        // Example: ("/a/", "/b", "c") gives "/a/b/c". The first part keeps its leading slash;
        // later parts drop theirs when no separator is pending.
        StringBuilder sb = new StringBuilder();
        // We want to avoid double '/' separators where they are not needed; only the first part may keep a leading separator.
        boolean appendSlash = false;
        boolean firstPart = true;
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (appendSlash) {
                if (!part.startsWith("/")) {
                    sb.append("/");
                }
            }
            else if (part.startsWith("/") && !firstPart) {
                part = removePrefix(part, "/");
            }
            sb.append(part);
            // A part ending in '/' already supplies the separator for the next part.
            appendSlash = !part.endsWith("/");
            firstPart = false;
        }
        return sb.toString();
    }

    /**
     * n of zero or less gives an empty string.
     */
    public static String duplicate(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Never truncates: text longer than length is returned whole. Null is padded starting from
     * empty.
     */
    public static String padRight(String text, char padChar, int length) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            sb.append(text);
        }
        int delta = length - sb.length();
        for (int i = 0; i < delta; i++) {
            sb.append(padChar);
        }
        return sb.toString();
    }

    //==================================================================================================

    /**
     * Returns whether the given string is a non-empty sequence of digits only.
     */
    public static boolean isDigitsString(String str) {
        // A sign is not accepted, so "+1" gives false.
        return (str != null && str.matches(DIGITS_REGEX));
    }

    /**
     * Returns whether the given string is a non-empty integer number as string.
     * Supports also negative numbers and numbers with leading +/- signs.
     */
    public static boolean isIntegerString(String str) {
        // The regex rejects lone signs and embedded spaces. parseInt then rejects values outside
        // int range, e.g. "2147483648".
        if (str == null || !str.matches(INTEGER_REGEX)) {
            return false;
        }
        try {
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null entries count as width 0; an empty array gives 0.
     */
    public static int maxWidth(String[] texts) {
        int width = 0;
        for (String text: texts) {
            width = Math.max(width, text == null ? 0 : text.length());
        }
        return width;
    }

    //==================================================================================================
    // Parsing of Camel-Case Text
    //==================================================================================================

    public static String camelCaseSeparatedToUnderscoreSeparated(String camelCased) {
        return separateCamelCase(camelCased, "_", true /*toLowerCase*/, false /*switchOnNumbers*/);
    }

    /**
     * A separator goes before each upper-case letter except the first character. Example:
     * ("myHTTPValue2", "_", true, false) gives "my_h_t_t_p_value2". With switchOnNumbers a
     * separator also goes before each run of digits, giving "value_2".
     */
    public static String separateCamelCase(String text, String separator, boolean toLowerCase, boolean switchOnNumbers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char chr = text.charAt(i);
            if (i > 0) {
                if (Character.isUpperCase(chr)) {
                    sb.append(separator);
                }
                if (switchOnNumbers) {
                    if (Character.isDigit(chr) && !Character.isDigit(text.charAt(i - 1))) {
                        sb.append(separator);
                    }
                }
            }
            if (toLowerCase) {
                chr = Character.toLowerCase(chr);
            }
            sb.append(chr);
        }
        return sb.toString();
    }


    /**
     * Cuts before each upper-case letter after index 0 and keeps case, so "fooBarBaz" gives [foo,
     * Bar, Baz]. Empty text gives a list holding one empty string, never an empty list.
     */
    public static List<String> splitAtCamelCase(String text) {
        List<String> parts = new ArrayList<>();
        int j = 0;
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isUpperCase(c)) {
                parts.add(text.substring(j, i));
                j = i;
            }
        }
        parts.add(text.substring(j));
        return parts;
    }

}
