/*
 * Buckets durations longer than 2000 ms into four ranges and logs the bucket label under
 * "timeEscape" through AnalyticsUtil.logEventPair. reportTimeEscapeStart does nothing.
 */
package com.sylavio.core.channel;

import android.content.Context;

import com.sylavio.util.AnalyticsUtil;

public class TimeEscapeReporter {

    /**
     * The body is empty, so calling this has no effect.
     */
    public static void reportTimeEscapeStart(Context context, String event_id) {
    }

    /*
        只有耗时超过2000毫秒的才上报，按以下区间分组：
        (2, 3](s)
        (3, 4](s)
        (4, 5](s)
        (5, endless)(s)
     */
    public static void reportTimeEscape(Context context, String event_id, long time) {
        // The time is in milliseconds; 2000 is dropped, while 2001 is logged as "(2, 3]s".
        if (time <= 2000L) {
            return;
        }
        // An exception thrown while logging is printed and swallowed, so it never reaches the
        // caller.
        try {
            if (time > 2000L && time <= 3*1000L) {
                AnalyticsUtil.logEventPair(context, event_id, "timeEscape", "(2, 3]s");
            } else if (time > 3*1000L && time <= 4*1000L) {
                AnalyticsUtil.logEventPair(context, event_id, "timeEscape", "(3, 4]s");
            } else if (time > 4*1000L && time <= 5*1000L) {
                AnalyticsUtil.logEventPair(context, event_id, "timeEscape", "(4, 5]s");
            } else if (time > 5*1000L) {
                // For example, 7500 ms falls here.
                AnalyticsUtil.logEventPair(context, event_id, "timeEscape", "(5, endless)s");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
