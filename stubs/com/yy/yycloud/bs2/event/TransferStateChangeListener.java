package com.yy.yycloud.bs2.event;

/**
 * Stand-in for the BS2 upload SDK's transfer-state listener type (the SDK is not served); NOOP listens to nothing.
 */
public interface TransferStateChangeListener {
    TransferStateChangeListener NOOP = new TransferStateChangeListener() {
    };
}
