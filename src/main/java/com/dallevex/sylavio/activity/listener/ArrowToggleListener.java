package com.dallevex.sylavio.activity.listener;

/**
 * Told when the action bar's title arrow is flipped open or closed.
 */
public interface ArrowToggleListener {
    void onExpand();

    void onCollapse();
}
