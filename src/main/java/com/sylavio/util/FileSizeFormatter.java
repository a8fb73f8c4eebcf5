/*
 * Turns a size string into a readable byte size with Android's Formatter; "0" gives an empty
 * string.
 */
package com.sylavio.util;

import android.content.Context;
import android.text.format.Formatter;

public class FileSizeFormatter {
    public static String formatSize(Context context, String size) {
        String strSize = "未知";
        if ("0".equals(size)) {
            strSize = "";
        } else {
            try {
                // All non-digits are stripped, so "12,345 B" becomes 12345 and "-5" becomes 5.
                // Null input, input with no digits, or input beyond int range throws and keeps
                // "未知".
                int s = Integer.valueOf(size.replaceAll("\\D+", "").replaceAll("\r", "").replaceAll("\n", "").trim());
                if (s >= 0) {
                    strSize = Formatter.formatFileSize(context, s);
                }
            } catch (Exception e) {
            }
        }
        return strSize;
    }
}
