/*
 * Part of the stand-in for Firebase Realtime Database (not a class of the real library): the keys
 * push() hands out. Each is 20 characters from an alphabet whose characters sort in the order of
 * their values: 8 for the time in milliseconds, then 12 random ones. Within the same millisecond
 * (or if the clock goes back) the previous key's random part is counted up by one instead, so keys
 * of this process always increase in string order.
 */
package com.google.firebase.database;

import java.security.SecureRandom;

final class PushKeys {

    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static long lastTime = -1;
    private static final int[] suffix = new int[12];

    private PushKeys() {}

    static synchronized String next() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            for (int i = 0; i < suffix.length; i++) suffix[i] = RANDOM.nextInt(64);
        } else if (!countUp()) {
            // The random part ran over, which takes 64^12 keys in one millisecond: move the time on.
            lastTime++;
            for (int i = 0; i < suffix.length; i++) suffix[i] = RANDOM.nextInt(64);
        }
        char[] key = new char[20];
        long time = lastTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = ALPHABET.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < suffix.length; i++) key[8 + i] = ALPHABET.charAt(suffix[i]);
        return new String(key);
    }

    /** Adds one to the random part; false when it was already all at the top digit. */
    private static boolean countUp() {
        for (int i = suffix.length - 1; i >= 0; i--) {
            if (suffix[i] < 63) {
                suffix[i]++;
                return true;
            }
            suffix[i] = 0;
        }
        return false;
    }
}
