/*
 * A lazily created singleton with no instance state, plus a mutable static image path shared
 * across the app that starts empty.
 */
package com.taltador.android.qis.app;

public class CacheHouse {
    public static final String TAG = CacheHouse.class.getSimpleName();

    private static CacheHouse instance;
    public static String HOLE_IMAGE_PATH = "";

    private CacheHouse() {
    }

    public static CacheHouse getInstance() {
        if (instance == null) {
            instance = new CacheHouse();
        }
        return instance;
    }

}
