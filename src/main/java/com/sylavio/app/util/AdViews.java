/*
 * Each of the three factory methods creates a McAdView that fills the parent's width, adds it to
 * the given parent and returns it. createAdView and createDividedAdView tag the view with id 1 and
 * pass layout params to addView. The divided variant then adds a 1dp colored line placed below id
 * 1. createClickableAdView sets no id; instead it wires a click handler that records a stat and
 * opens a link.
 */
package com.sylavio.app.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavio.app.widget.McAdView;
import com.sylavio.util.DensityUtil;

/**
 * Builds McAdView instances and adds them to a parent. Height and the padding arguments are in dp
 * and go through dpToPx. The "padding" values are applied as layout margins, not view padding.
 */
public class AdViews {

    public static McAdView createAdView(Context context, ViewGroup parentView,
            int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        McAdView adView = new McAdView(context, null);
        // Id 1 is the anchor that RelativeLayout.BELOW refers to in createDividedAdView. Rules
        // like that only take effect when parentView is a RelativeLayout.
        adView.setId(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, height));
        params.setMargins(DensityUtil.dpToPx(context, paddingLeft),
                DensityUtil.dpToPx(context, paddingTop),
                DensityUtil.dpToPx(context, paddingRight),
                DensityUtil.dpToPx(context, paddingBottom));
        parentView.addView(adView, params);

        return adView;
    }

    public static McAdView createDividedAdView(final Context context, ViewGroup parentView,
            int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        McAdView adView = new McAdView(context, null);
        adView.setId(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, height));
        params.setMargins(DensityUtil.dpToPx(context, paddingLeft),
                DensityUtil.dpToPx(context, paddingTop),
                DensityUtil.dpToPx(context, paddingRight),
                DensityUtil.dpToPx(context, paddingBottom));
        parentView.addView(adView, params);

        TextView dividerTextView = new TextView(context);
        RelativeLayout.LayoutParams dtParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, 1));
        // The line copies the ad's left and right margins so the two align, and has no vertical
        // margins.
        dtParams.setMargins(DensityUtil.dpToPx(context, paddingLeft), 0,
                DensityUtil.dpToPx(context, paddingRight), 0);
        dtParams.addRule(RelativeLayout.BELOW, 1);
        dividerTextView.setBackgroundColor(Color.parseColor("#DDC5A3"));
        // The line is added after the ad, so the view with id 1 already exists in the parent when
        // the BELOW rule is resolved.
        parentView.addView(dividerTextView, dtParams);

        return adView;
    }

    public static McAdView createClickableAdView(final Context context, ViewGroup parentView, final String url,
            int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, final int adId) {
        McAdView adView = new McAdView(context, null);

        adView.setAdIvOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Traced through recordUserStat: statType 2, objectType 300, platform 1, no
                // handler. Since the object type is not 2, this takes the one-step GET branch on a
                // background thread.
                GameUtils.recordUserStat(context, 2, adId, 300, 1, null);
                CommonUtils.handleLink(context, url);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, height));
        params.setMargins(DensityUtil.dpToPx(context, paddingLeft),
                DensityUtil.dpToPx(context, paddingTop),
                DensityUtil.dpToPx(context, paddingRight),
                DensityUtil.dpToPx(context, paddingBottom));

        // The params are set on the view and addView is called without them, which has the same
        // effect as passing them. No id is set, so this view cannot serve as a BELOW anchor.
        adView.setLayoutParams(params);
        parentView.addView(adView);
        return adView;
    }
}
