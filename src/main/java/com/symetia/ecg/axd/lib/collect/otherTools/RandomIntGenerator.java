/*
 * Hands out pseudo-random ints over the whole int range, negative values included, from one lazily
 * created shared Random.
 */
package com.symetia.ecg.axd.lib.collect.otherTools;

import java.util.Random;

public class RandomIntGenerator {
    private static RandomIntGenerator sInstance;
    private final Random mRandom = new Random();

    public static synchronized RandomIntGenerator getInstance() {
        if (sInstance == null) {
            sInstance = new RandomIntGenerator();
        }
        return sInstance;
    }

    public int nextInt() {
        return mRandom.nextInt();
    }
}
