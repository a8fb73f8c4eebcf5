package com.dallevex.sylavio.activity.base;

import com.sylavio.app.widget.McAdView;

/**
 * Row holder of a list ad, kept as the row view's tag.
 */
public class AdViewHolder {
    public McAdView adView;
}
