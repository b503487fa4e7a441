package org.velvevex.wisdom.utils;

import java.util.List;
import java.util.Random;

public class RandomUtils {

    private static final String ID_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static final Random random = new Random();

    /**
     * Returns length characters drawn from digits and lowercase letters, e.g. "k3x09qaz" for 8.
     */
    public static String generateRandomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            sb.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Returns a uniformly chosen element, or null for a null or empty list.
     */
    public static <T> T chooseFromList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(random.nextInt(list.size()));
    }

    /**
     * Returns a uniform value between min and max, both inclusive.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * True with the given probability: 0 never, 1 (or more) always.
     */
    public static boolean toss(double probability) {
        return random.nextDouble() < probability;
    }

    /**
     * Shuffles the array in place (Fisher-Yates).
     */
    public static <T> void shuffle(T[] array) {
        for (int i = array.length - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * Returns a uniform value in [min..max).
     */
    public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
}
