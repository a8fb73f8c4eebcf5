/*
 * Static helpers over two stores: per-user, per-key rows in MessageUpdateTimeStore, and
 * SharedPreferences files. Store getters return 0 when no row exists. Setters go through
 * getOrCreate, so the first write for a user and key builds the row that save then stores. Update
 * time and count share that row, so setting one keeps the other. Preference writes use apply, so
 * they are queued, not finished, when a method returns.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylavio.base.AppExecutors;
import com.sylavio.model.persistence.MessageUpdateTimeCounts;
import com.sylavio.persistence.MessageUpdateTimeStore;

/**
 * Message sync state. Per user and key in MessageUpdateTimeStore: the server timestamp a sync
 * starts from and an unread count. In preferences: the per-notification push numbers (cleared
 * with the notifications) and the "history cleared" flag.
 */
public class MessageStateUtil {
    private static final String PUSH_PREFS = "message_push_num";
    private static final String STATE_PREFS = "message_state";
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long DEFAULT_INTERVAL = 5 * 60 * 1000L;

    /**
     * Returns the stored row for userId and key, or a fresh one with only userId and type set. Its
     * other fields keep their defaults until the caller fills them in and saves.
     */
    private static MessageUpdateTimeCounts getOrCreate(MessageUpdateTimeStore store, long userId, long key) {
        MessageUpdateTimeCounts counts = store.getCountsByUserAndType(userId, key);
        if (counts == null) {
            counts = new MessageUpdateTimeCounts();
            counts.userId = userId;
            counts.type = key;
        }
        return counts;
    }

    public static long getUpdateTime(MessageUpdateTimeStore store, long userId, long key) {
        MessageUpdateTimeCounts counts = store.getCountsByUserAndType(userId, key);
        return counts != null ? counts.updateTime : 0;
    }

    public static void setUpdateTime(MessageUpdateTimeStore store, long userId, long key, long time) {
        MessageUpdateTimeCounts counts = getOrCreate(store, userId, key);
        counts.updateTime = time;
        store.save(counts);
    }

    public static int getCount(MessageUpdateTimeStore store, long userId, int key) {
        MessageUpdateTimeCounts counts = store.getCountsByUserAndType(userId, key);
        return counts != null ? counts.count : 0;
    }

    public static void setCount(MessageUpdateTimeStore store, long userId, int key, int count) {
        MessageUpdateTimeCounts counts = getOrCreate(store, userId, key);
        counts.count = count;
        store.save(counts);
    }

    /**
     * Runs on the app's shared executor, so the zero is written off the calling thread and may not
     * be stored yet when this returns.
     */
    public static void clearCountsInBackground(final MessageUpdateTimeStore store, final long userId, final int key) {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                setCount(store, userId, key, 0);
            }
        });
    }

    public static int getPushCount(Context context, long key) {
        // The key is stored under its decimal text, for example key 42 as "42"; an absent key
        // reads as 0.
        return context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getInt(String.valueOf(key), 0);
    }

    public static void setPushCount(Context context, long key, int num) {
        context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit().putInt(String.valueOf(key), num).apply();
    }

    public static void clearPushCounts(Context context) {
        context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void setHistoryCleared(Context context, long userId) {
        // One flag per user, keyed "historyCleared_" plus the id. Nothing in this class sets it
        // back to false.
        context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("historyCleared_" + userId, true).apply();
    }

    public static boolean isHistoryCleared(Context context, long userId) {
        return context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getBoolean("historyCleared_" + userId, false);
    }

    public static long getPrivateInterval(Context context) {
        return DEFAULT_INTERVAL;
    }

    public static long getTabInterval(Context context) {
        return DEFAULT_INTERVAL;
    }

    public static void saveSyncClientTime(Context context, long time) {
        // Uses a third preferences file, separate from PUSH_PREFS and STATE_PREFS.
        SharedPreferences sp = context.getSharedPreferences("message.xml", Context.MODE_PRIVATE);
        sp.edit().putLong("syncClientTime", time).apply();
    }
}
