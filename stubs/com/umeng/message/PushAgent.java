package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK's agent (the push service is not rebuilt): it keeps whether push
 * is registered and on, and the alias it was given, and reports every call as done.
 */
public class PushAgent {
    private static PushAgent instance;

    private boolean registered;
    private boolean enabled;
    private String alias;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register() {
        registered = true;
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void addAlias(String alias, String type) {
        this.alias = type + ":" + alias;
    }
}
