package com.sylavio.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An "activity{...}" link: the activity class to open and the string extras to put on its intent.
 */
public class ActivityLink {
    public String className;
    public Map<String, String> extras;

    public ActivityLink(JSONObject json) throws JSONException {
        className = json.getString("className");
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            extras = new HashMap<String, String>();
            Iterator<String> keys = extrasJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extras.put(key, extrasJson.getString(key));
            }
        }
    }
}
