package com.sylavio.util;

public final class R {
    public static final class drawable {
        public static final int one_pixel = 2130838072;
    }
    
}
