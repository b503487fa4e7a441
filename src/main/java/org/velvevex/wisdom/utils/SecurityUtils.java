package org.velvevex.wisdom.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes (PBKDF2), stored as "iterations:salt:hash" with Base64 salt and hash.
 */
public class SecurityUtils {

    /** PBKDF2WithHmacSHA256 needs API 26; SHA1 is available on every supported API level. */
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    /**
     * Hashes with a new random salt, so hashing the same password twice gives different strings.
     * Null for a null password or when hashing fails.
     */
    public static String hashPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_BYTES];
            new SecureRandom().nextBytes(salt);
            byte[] hash = pbkdf2(password, salt, ITERATIONS, HASH_BITS);
            return ITERATIONS + ":" + encode(salt) + ":" + encode(hash);
        } catch (Exception e) {
            Debug.error("LOGIN", "Failed to hash password", e);
            return null;
        }
    }

    /**
     * True when password hashes to storedHash with the salt and iterations stored in it. False for
     * a null password or hash, or a malformed hash.
     */
    public static boolean verifyPassword(String password, String storedHash) {
        if (password == null || storedHash == null) {
            return false;
        }
        try {
            String[] parts = storedHash.split(":");
            if (parts.length != 3) {
                return false;
            }
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
            byte[] actual = pbkdf2(password, salt, iterations, expected.length * 8);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            Debug.error("LOGIN", "Failed to verify password", e);
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bits) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
