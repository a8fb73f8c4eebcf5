package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for the Umeng feedback SDK's agent (the feedback service is not rebuilt): there are no
 * developer replies to fetch, so sync has nothing to do.
 */
public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }
}
