/*
 * Static accessors over two private SharedPreferences files. One file holds the video download and
 * playback definitions, the SD-storage flag and the auto-play flag. The other holds VIP timing
 * values. Each getter returns the caller's default when the context is null or the key is absent,
 * and each setter does nothing when the context is null. Writes use commit(), which blocks the
 * calling thread until the write finishes.
 */
package com.sylavio.util;

import android.content.Context;

public class Preferences {
    public static class VideoPrefs {
        public static String getDownloadDefinition(Context context, String defVal) {
            // A setter and its getter must use the same file name and key. "sp_video_definition"
            // also holds the boolean flags below.
            return context != null ? context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).getString("download_definition", defVal) : defVal;
        }

        public static void setDownloadDefinition(Context context, String value) {
            if (context != null) {
                context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).edit().putString("download_definition", value).commit();
            }
        }

        public static String getPlayDefinition(Context context, String defVal) {
            return context != null ? context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).getString("play_definition", defVal) : defVal;
        }

        public static void setPlayDefinition(Context context, String value) {
            if (context != null) {
                context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).edit().putString("play_definition", value).commit();
            }
        }

        public static boolean isVideoStoreSd(Context context, boolean defVal) {
            return context != null ? context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).getBoolean("video_store_sd", defVal) : defVal;
        }

        public static void setVideoStoreSd(Context context, boolean value) {
            if (context != null) {
                context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).edit().putBoolean("video_store_sd", value).commit();
            }
        }

        public static boolean isAutoPlay(Context context, boolean defVal) {
            return context != null ? context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).getBoolean("auto_play", defVal) : defVal;
        }

        public static void setAutoPlay(Context context, boolean value) {
            if (context != null) {
                context.getSharedPreferences("sp_video_definition", Context.MODE_PRIVATE).edit().putBoolean("auto_play", value).commit();
            }
        }
    }

    public static class VipPrefs {
        /**
         * The value is stored as a plain int of seconds, as passed. Code that reads it needs the
         * file "sp_vip_definition", this key and getInt.
         */
        public static void saveExpiredTime(Context context, int second) {
            if (context != null) {
                context.getSharedPreferences("sp_vip_definition", Context.MODE_PRIVATE).edit().putInt("vip_check_expired_time", second).commit();
            }
        }

        public static void saveInfoRefreshTime(Context context, int second) {
            if (context != null) {
                context.getSharedPreferences("sp_vip_definition", Context.MODE_PRIVATE).edit().putInt("vip_info_refresh_time", second).commit();
            }
        }
    }
}
