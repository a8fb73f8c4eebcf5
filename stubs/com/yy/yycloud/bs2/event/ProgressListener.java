package com.yy.yycloud.bs2.event;

/**
 * Stand-in for the BS2 upload SDK's progress listener type (the SDK is not served); NOOP listens to nothing.
 */
public interface ProgressListener {
    ProgressListener NOOP = new ProgressListener() {
    };
}
