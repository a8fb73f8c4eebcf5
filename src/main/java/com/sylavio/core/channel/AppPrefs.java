/*
 * Static helpers that read and write app settings through SharedPreferences, keyed by fixed
 * strings or by the static key fields below. Most values live in the default preferences file, the
 * value written by setMctoolsValue lives in a file named "mctools", and the sync and counts
 * timestamps live in one named "message.xml". Several setters also reset a matching static int to
 * -1, its starting value, or set a state code, so the static field no longer holds the old
 * setting. The channel is resolved once and then served from a static cache. Some writes use
 * commit, which blocks until the disk write finishes, and others use apply, which updates memory
 * at once and writes in the background.
 */
package com.sylavio.core.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mcxiaoke.packer.helper.PackerNg;

public class AppPrefs {
    public static boolean initialized = false;
    public static String cachedAppsRecommend = null;
    public static String cachedRecommendChannel = null;
    public static String cachedRecommendChannelNew = null;
    public static String cachedRecommendExtra = null;
    /**
     * Used as the preference key by setMctoolsValue, which writes under whatever this holds at the
     * time of the call.
     */
    public static String mctoolsKey = null;
    /**
     * Int caches start at -1; setAppsRecommendChannel, setAppsRecommendChannelNew,
     * setMctoolsValue, setNaikuaiOption and setGameboxOption put their matching field back to -1
     * after writing.
     */
    public static int cachedMctoolsValue = -1;
    public static int cachedGameboxOption = -1;
    public static int cachedInstalledFlag = -1;
    public static int cachedNaikuaiOption = -1;
    /**
     * These key fields are mutable, so reassigning one changes where later calls to
     * setNaikuaiOption or setGameboxOption write.
     */
    public static String naikuaiOptionKey = "naikuai_option_key_new";
    public static String gameboxOptionKey = "gamebox_option_key_new";
    public static String v4v5OptionKey = "v4v5_option_key";
    public static int cachedRecommendChannelValue = -1;
    public static int cachedRecommendChannelNewValue = -1;
    public static String cachedChannel = null;
    public static int cachedNewsFlag = -1;
    /**
     * Stays -1 until setZixunNewsPoint runs, which sets it to 1 for true and 0 for false.
     */
    public static int zixunNewsPoint = -1;
    public static int cachedCodemaoFlag = -1;
    public static String cachedStringA = null;
    public static String cachedStringB = null;
    public static int cachedIntV = -1;
    public static int cachedIntW = -1;
    public static int cachedIntX = -1;
    public static int cachedIntY = -1;
    public static int cachedIntZ = -1;
    /**
     * Stays -1 until setShowNewsOption runs, which sets it to 1 for shown and 2 for hidden.
     */
    public static int showNewsOptionState = -1;
    public static int cachedIntB = -1;


    /**
     * Stores the string under "AppsRecommend" with commit, so the call returns only after the
     * write finishes.
     */
    public static void setAppsRecommend(Context context, String appConf) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPreferences.edit().putString("AppsRecommend", appConf).commit();
    }

    /**
     * Asks PackerNg for the market once and caches it; a null or empty result becomes "official".
     * Later calls return the cached string without asking again, so the value is fixed for the
     * rest of the process.
     */
    public static String getChannel(Context context) {
        if (cachedChannel == null) {
            cachedChannel = PackerNg.getMarket(context);
            if (TextUtils.isEmpty(cachedChannel)) {
                cachedChannel = "official";
            }
        }
        return cachedChannel;
    }

    public static void setAppsRecommendChannel(Context context, String appConf) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("AppsRecommendChannel", appConf).commit();
        // Putting the cached value back to -1 after the write means the static field no longer
        // reflects the previous setting.
        cachedRecommendChannelValue = -1;
    }

    /**
     * Builds the key "<variant>_installed" and stores true. For example, variant "pro" gives
     * "pro_installed". A null context or variant makes the call do nothing.
     */
    public static void markInstalled(Context context, String variant) {
        if (context ==null || variant == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format("%s_installed", variant);
        sharedPreferences.edit().putBoolean(key, true).commit();
    }

    /**
     * Uses the same key format as markInstalled; returns false for null arguments or for a variant
     * that was never marked.
     */
    public static boolean isInstalled(Context context, String variant) {
        if (context ==null || variant == null) {
            return false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format("%s_installed", variant);
        return sharedPreferences.getBoolean(key, false);
    }

    public static void setAppReportOpen(Context context, int option) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("kkcAppReportOpen", option).commit();
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    public static int getAppReportOpen(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("kkcAppReportOpen", 0);
    }

    public static void setAppInstalledCounts(Context context, int counts) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("kkcAppInstalledCounts", counts).commit();
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    public static int getAppInstalledCounts(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("kkcAppInstalledCounts", 0);
    }

    public static void setAppsRecommendChannelNew(Context context, String appConf) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("AppsRecommendChannelNew", appConf).commit();
        cachedRecommendChannelNewValue = -1;
    }

    /**
     * Writes to the separate "mctools" file, not the default preferences, so readers of this value
     * must open that same file.
     */
    public static void setMctoolsValue(Context context, String variant) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("mctools", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(mctoolsKey, variant).commit();
        cachedMctoolsValue = -1;

    }

    public static void setNaikuaiOption(Context context, String option) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(naikuaiOptionKey, option).commit();
        cachedNaikuaiOption = -1;
    }

    public static void setGameboxOption(Context context, String option) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(gameboxOptionKey, option).commit();
        cachedGameboxOption = -1;
    }

    /**
     * Persists the flag and mirrors it in showNewsOptionState: true gives 1 and false gives 2.
     */
    public static void setShowNewsOption(Context context, boolean isShow) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("show_news_option", isShow).commit();
        if (isShow) {
            showNewsOptionState = 1;
        } else {
            showNewsOptionState = 2;
        }
    }

    public static void setNoRemapText(Context context, boolean isNoRemapText) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("no_remap_text", isNoRemapText).commit();
    }

    /**
     * Returns 0 for a missing key; SharedPreferences throws ClassCastException if the key holds a
     * non-int value.
     */
    public static int getIntPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(key, 0);
    }

    public static void setLongPref(Context context, String key, long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(key, value).commit();
    }

    /**
     * Returns 0 for a missing key.
     */
    public static long getLongPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(key, 0);
    }

    public static void setZixunLastUpdateTime(Context context, String time) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("ZixunLastUpdateTime", time).commit();
    }

    /**
     * Returns an empty string when no time has been stored.
     */
    public static String getZixunLastUpdateTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("ZixunLastUpdateTime", "");
    }

    /**
     * The static field is updated before the write, with 1 for new and 0 otherwise. The value is
     * stored under the key "setZixunNewsPoint".
     */
    public static void setZixunNewsPoint(Context context, boolean isNew) {
        if (isNew) {
            zixunNewsPoint = 1;
        } else {
            zixunNewsPoint = 0;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("setZixunNewsPoint", isNew).commit();
    }

    public static void setOfficialSkinEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("unlockOfficalSkinEnable", enable).commit();
    }

    /**
     * Reads a string entry from this package's manifest meta-data. It returns null when an
     * argument is null, the package lookup fails, there is no meta-data bundle or the key is
     * absent. Bundle.getString also returns null when the entry holds a non-string value such as a
     * number.
     */
    public static String getMetaData(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (ai != null) {
                bundle = ai.metaData;
            }
            if (bundle != null) {
                return bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return null;
    }

    // 获取指定id的上次参与时间
    public static long getLastAttendedTime(Context c, long id) {
        // The key embeds the id, so id 42 reads "last_attended_time_for_id_42"; returns 0 when
        // unset.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getLong("last_attended_time_for_id_" + id, 0);
    }

    // 设置指定id的上次参与时间
    public static void setLastAttendedTime(Context c, long id, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Uses apply, so the new time is visible to readers at once while the disk write happens
        // in the background.
        sp.edit().putLong("last_attended_time_for_id_" + id, time).apply();
    }

    // 获取社区宽度（大）
    public static int getCommunityWidthLarge(Context context) {
        // Returns -1 when no width is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("community_width_large", -1);
    }

    // 获取社区宽度（小）
    public static int getCommunityWidthSmall(Context context) {
        // Returns -1 when no width is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("community_width_small", -1);
    }

    public static String getStarTabInfo(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when unset.
        return sp.getString("star_tab_info", "");
    }

    public static boolean isTopicViewPositive(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never set.
        return sp.getBoolean("topic_view_positive", true);

    }

    public static void setTopicViewPositive(Context context, boolean positive) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("topic_view_positive", positive).apply();
    }

    // 设置禁止加载的插件
    public static void setForbiddenLoadPlugins(Context context, String forbiddenLoadPlugins) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("ForbiddenLoadPlugins", forbiddenLoadPlugins).apply();
    }

    public static void setForbidSelbezoAutoDown(Context context, String mtboxOption) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses commit, so this call blocks until the value is on disk, unlike the apply-based
        // setters around it.
        sp.edit().putString("forbid_selbezo_auto_down", mtboxOption).commit();
    }

    public static void setVipResourceConfig(Context context, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("vip_resource_config", string).apply();
    }

    public static void setExpandPackageConfig(Context context, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("expand_package_config", string).apply();
    }

    public static void setRecommendTabConfig(Context context, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("recommend_tab_config", string).apply();
    }

    public static void setBuyResourceChargeMode(Context context, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("buy_resource_charge_mode", string).apply();
    }

    public static void setCodemaoDisabled(Context context, String mtboxOption) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("codemao_disabled", mtboxOption).apply();
    }

    public static void setGameUpdateVersion(Context context, int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("game_update_version", version).apply();
    }

    /**
     * Returns -1 when no version has been stored.
     */
    public static int getGameUpdateVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("game_update_version", -1);
    }

    public static void setBoxGameNew(Context context, boolean type) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("box_game_new", type).commit();
    }

    public static void setMapDigital(Context context, int percentage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt("mapDigital", percentage).apply();
    }

    public static int getMapDigital(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 200 when never set.
        return sp.getInt("mapDigital", 200);
    }

    /**
     * Timestamp setters for "message.xml" ignore a null context, and their getters return 0 for a
     * null context or an unset key.
     */
    public static void setSyncTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            sp.edit().putLong("syncTime", time).apply();
        }
    }

    public static long getSyncTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("syncTime", 0);
        }
        return 0;
    }

    /**
     * Reads the key "syncClientTime"; there is no matching setter in this class.
     */
    public static long getSyncClientTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("syncClientTime", 0);
        }
        return 0;
    }

    public static void setOfficialCountsTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            sp.edit().putLong("officialCountsTime", time).apply();
        }
    }

    public static long getOfficialCountsTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("officialCountsTime", 0);
        }
        return 0;
    }

    public static void setSyncTieTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            sp.edit().putLong("syncTieTime", time).apply();
        }
    }

    public static long getSyncTieTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("syncTieTime", 0);
        }
        return 0;
    }

    /**
     * The key "TieCountsTime" starts with an upper-case letter, and keys are case-sensitive, so
     * readers must use this exact spelling.
     */
    public static void setTieCountsTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            sp.edit().putLong("TieCountsTime", time).apply();
        }
    }

    public static long getTieCountsTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("TieCountsTime", 0);
        }
        return 0;
    }

    public static void setGlobalMsgTime(Context context, long time) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            sp.edit().putLong("globalMsgTime", time).apply();
        }
    }

    public static long getGlobalMsgTime(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
            return sp.getLong("globalMsgTime", 0);
        }
        return 0;
    }
}
