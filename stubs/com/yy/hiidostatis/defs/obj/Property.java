package com.yy.hiidostatis.defs.obj;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Hiido statistics SDK's event property set (the statistics service is not
 * rebuilt): it keeps the values it is given.
 */
public class Property {
    private final Map<String, String> values = new HashMap<String, String>();

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
