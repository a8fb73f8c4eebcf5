package com.dallevex.sylavio.web;

import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The application sets Picasso's process-wide instance in onCreate, and Robolectric creates the
 * application anew for each test in the same process: the instance is dropped before each test
 * class (another class may have left one) and after each test.
 */
final class Picassos {
    private Picassos() {
    }

    static void forget() throws Exception {
        if (Looper.getMainLooper() == null) {
            // no test has run in this sandbox yet, so no instance was set (and Picasso's class
            // cannot be initialised before a main looper exists)
            return;
        }
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
