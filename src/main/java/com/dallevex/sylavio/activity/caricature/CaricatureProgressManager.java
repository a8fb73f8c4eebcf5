package com.dallevex.sylavio.activity.caricature;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallevex.sylavio.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide store of where each comic was last read: chapter (serialNum) and 1-based image
 * index, kept per comic object id in preferences. The article page's script receives the position
 * as JSON with the keys of the reader's own input, curSerialNum and curImageIndex, or "" when the
 * comic was never opened.
 */
public class CaricatureProgressManager {
    private static final String PREFS_NAME = "caricature_progress";

    private static CaricatureProgressManager instance;

    public static synchronized CaricatureProgressManager getInstance() {
        if (instance == null) {
            instance = new CaricatureProgressManager();
        }
        return instance;
    }

    private final SharedPreferences preferences;

    private CaricatureProgressManager() {
        preferences = MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getProgress(int objectId) {
        return preferences.getString(String.valueOf(objectId), "");
    }

    public void saveProgress(int objectId, int serialNum, int imageIndex) {
        JSONObject progress = new JSONObject();
        try {
            progress.put("curSerialNum", serialNum);
            progress.put("curImageIndex", imageIndex);
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString(String.valueOf(objectId), progress.toString()).apply();
    }
}
