/*
 * Turns what a user types on the card form into login credentials. Inputs are cleaned to lowercase
 * letters and digits; a registered sticker name with a sticker password and a known school becomes
 * a unique username schoolcode_gN_sticker, and every other case submits the cleaned username.
 * Passwords are only cleaned.
 */
package org.velvevex.wisdom.activities.login;

import java.util.Set;

import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.stickers.UserStickerRegistry;
import org.velvevex.wisdom.utils.CollectionUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class UsernameScheme {

    /**
     * A sticker password may end with one of these suffixes; getSpecialPasswordSuffix reports
     * which one was used.
     */
    public static final String CLEAN_LOGIN_PASSWORD_SUFFIX = "777";
    public static final String SHADOW_LOGIN_PASSWORD_SUFFIX = "999";

    private static final int MINIMUM_PASSWORD_FOR_SUFFIX = 5;
    private static final int SPECIAL_SUFFIX_LENGTH = 3;
    private static final int STICKER_PASSWORD_LENGTH = 5;

    private static final Set<String> specialPasswordSuffixes = CollectionUtils.set(
            CLEAN_LOGIN_PASSWORD_SUFFIX,
            SHADOW_LOGIN_PASSWORD_SUFFIX
    );

    /**
     * Accepts a registered sticker name, or a name with three underscore-separated parts whose
     * last part is one, e.g. sc_g4_lion when lion is registered.
     */
    public static boolean isStickerUsername(String username) {
        if (TextUtils.isBlank(username)) { return false; }

        // Common sticker.
        UserStickerRegistry registry = UserStickerRegistry.getInstance();
        if (registry.isStickerUsername(username)) { return true; }

        // Unique sticker.
        String[] split = username.split("_");
        if (split.length == 3) { 
            return registry.isStickerUsername(split[2]); 
        }

        return false;
    }

    /**
     * Needs at least eight characters, five plus the suffix: 12345999 returns 999, while 12345 or
     * 12345123 return null. Digits are not checked here.
     */
    public static String getSpecialPasswordSuffix(String password) {
        if (password == null) { return null; }
        int length = password.length();
        if (length < (STICKER_PASSWORD_LENGTH + SPECIAL_SUFFIX_LENGTH)) { 
            return null; 
        }
        int start = length - SPECIAL_SUFFIX_LENGTH;
        String suffix = password.substring(start);
        if (specialPasswordSuffixes.contains(suffix)) { 
            return suffix; 
        }
        return null;
    }


    public String resolveUsername(String enteredSchool, String enteredUsername, String enteredPassword) {
        UserStickerRegistry registry = UserStickerRegistry.getInstance();

        String normalizedUsername = clean(enteredUsername);
        String normalizedPassword = clean(enteredPassword);
        String schoolCode = resolveSchoolCode(enteredSchool);

        // Only a non-blank username with a sticker password, a registered sticker name and a
        // resolvable school code is rewritten.
        if (!TextUtils.isBlank(normalizedUsername)) {
            if (isValidStickerPassword(normalizedPassword)) {
                if (registry.isStickerUsername(normalizedUsername) && schoolCode != null) {
                    normalizedUsername = resolveStickerUsername(normalizedUsername, normalizedPassword, schoolCode);
                }
            }
        }

        return normalizedUsername;
    }

    public String resolvePassword(String enteredSchool, String enteredUsername, String enteredPassword) {
        return clean(enteredPassword);
    }

    private static String resolveStickerUsername(String clearUsername, String clearPassword, String schoolCode) {
        // The unique username is: <SchoolCode>_<Relation>_<CommonSticker>
        String uniqueRelation = "g" + clearPassword.substring(3,4);
        String resolvedUsername = schoolCode + "_" + uniqueRelation + "_" + clearUsername;
        return resolvedUsername;
    }

    /**
     * Valid are exactly five digits, or eight digits ending in 777 or 999: 12345 and 12345777
     * pass, 1234 and 123456 fail.
     */
    private static boolean isValidStickerPassword(String password) {
        if (password == null) { return false; }
        if (password.length() < MINIMUM_PASSWORD_FOR_SUFFIX) { return false; }
        if (!password.matches("\\d+")) { return false; }

        int length = password.length();
        if (length == STICKER_PASSWORD_LENGTH) { return true; }
        if (length != (STICKER_PASSWORD_LENGTH + SPECIAL_SUFFIX_LENGTH)) { return false; }

        int start = length - SPECIAL_SUFFIX_LENGTH;
        String suffix = password.substring(start);
        return specialPasswordSuffixes.contains(suffix);
    }

    /**
     * Tries the name as entered, then its cleaned form; blank or "None" input and unknown schools
     * yield null.
     */
    private String resolveSchoolCode(String school) {
        SchoolDao schoolDao = SchoolDao.getInstance();
        
        if (TextUtils.isBlankOrNone(school)) { return null; }

        String schoolCode = schoolDao.getSchoolCode(school);

        if (schoolCode != null) { return schoolCode; }
        
        school = clean(school);
        schoolCode = schoolDao.getSchoolCode(school);

        return schoolCode;
    }

    /**
     * Lowercases, trims and drops everything but ASCII letters and digits, so underscores and
     * spaces vanish; null becomes empty.
     */
    public String clean(String text) {
        if (text == null) { return ""; }
        text = text.toLowerCase().trim();
        text = text.replaceAll("[^A-Za-z0-9]", "");
        return text;
    }

 }
