/*
 * Single-method callback run on a touch, carrying no event data.
 */
package com.dallevex.sylavio.activity.callback;

public interface OnTouchCallback {
    void onTouch();
}
