/*
 * Holds Android resource id constants, grouped by resource kind, that code uses to reference
 * drawables, strings and styles.
 */
package com.sylavio.netapi;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020129;
        public static final int one_pixel = 0x7f020221;
        public static final int relationship = 0x7f020275;
    }
    public static final class string {
        public static final int app_name = 0x7f07005f;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0a000b;
        public static final int AppTheme = 0x7f0a008f;
    }
}
