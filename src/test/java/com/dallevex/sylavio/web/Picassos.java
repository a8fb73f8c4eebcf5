package com.dallevex.sylavio.web;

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
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
