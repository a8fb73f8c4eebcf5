package com.dallevex.sylavio.activity.web.service;

/**
 * The video definitions under their three names: the type stored with downloads and passed in
 * intents (0 流畅, 1 标清, 2 高清, 3 原画), the name shown to the user and saved in preferences,
 * and the code the video sources use ("350", "1000", "1300", "yuanhua"). Unknown names and codes
 * count as 流畅, the default type 0.
 */
public class Utils {
    private static final String[] NAMES = {"流畅", "标清", "高清", "原画"};
    private static final String[] CODES = {"350", "1000", "1300", "yuanhua"};

    /**
     * Returns the name of a type, or "" for an unknown type.
     */
    public static String geDefinitionName(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "";
    }

    /**
     * Returns the source code of a type, or "" for an unknown type.
     */
    public static String getCurrentDefinition(int type) {
        return type >= 0 && type < CODES.length ? CODES[type] : "";
    }

    /**
     * Returns the source code for a definition name.
     */
    public static String getCurrentDefinition(String name) {
        return CODES[getDefinitionType(name)];
    }

    /**
     * Returns the type for a definition name.
     */
    public static int getDefinitionType(String name) {
        return indexOf(NAMES, name);
    }

    /**
     * Returns the type for a source code, as the download intent carries it.
     */
    public static int putExtraDefinition(String code) {
        return indexOf(CODES, code);
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }
}
