/*
 * Holds static helpers that keep no state: a dp-to-pixel converter and two cleaners for
 * contributed text.
 */
package com.dallevex.sylavio.activity.mycontribute;

import android.content.Context;

import com.sylavio.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContributeUtil {
    public static int dpToPx(Context context, float dp){
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dp*density+0.5f);
    }


    public static String removeLineBreaks(String oldString) {
        if (!StringUtil.isEmpty(oldString)) {
            oldString = oldString.replaceAll("\n", "");
            oldString = oldString.replaceAll("\t", "");
        }
        return oldString;
    }

    /**
     * 将连续两个以上的换行改为两个
     */
    public static String collapseBlankLines(String oldString) {
        // Only text holding three or more breaks in a row is rewritten, so "a\n\n\n\nb" becomes
        // "a\n\nb".
        if (!StringUtil.isEmpty(oldString) && oldString.contains("\n\n\n")) {
            Pattern pattern = Pattern.compile("\n\n+");
            Matcher matcher = pattern.matcher(oldString);
            oldString = matcher.replaceAll("\n\n");
        }
        return oldString;
    }
}
