/*
 * Sets up an auto-scrolling ad banner and its dot indicator row, both found under the given view,
 * then fills them from a banner request. The constructor binds the pager to an AdPagerAdapter,
 * which serves both as its adapter and as its page-change listener. loadAds fetches the ad list
 * and hands it to the adapter, then starts auto-scroll. startAutoScroll and stopAutoScroll let the
 * host control scrolling, and both do nothing if no pager was bound.
 */
package com.dallevex.sylavio.activity.common;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.AutoScrollViewPager;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.result.AdResult;
import com.sylavio.util.DensityUtil;

public class AdBannerController {

    private Activity activity;

    private AutoScrollViewPager adPager;
    private AdPagerAdapter adapter;

    public AdBannerController(Activity activity, View lookup) {
        this.activity = activity;
        bindViews(lookup);
    }

    private void bindViews(View lookup) {
        adPager = (AutoScrollViewPager) lookup.findViewById(R.id.top_flipper);

        LinearLayout indicatorContainer = (LinearLayout) lookup.findViewById(R.id.ad_dot);

        adapter = new AdPagerAdapter(activity, adPager, indicatorContainer);
        // The adapter must hear page changes so it can jump off its duplicated edge pages and move
        // the highlighted dot.
        adPager.addOnPageChangeListener(adapter);
        adPager.setPageMargin(DensityUtil.dpToPx(activity, 9));
        adPager.setPageTransformer(true, new DepthPageTransformer());

        adPager.setAdapter(adapter);
        adPager.setInterval(4000);
        adPager.setCycle(true);
        adPager.setBorderAnimation(true);
        adPager.setStopScrollWhenTouch(true);
        adPager.setSlideBorderMode(1);
    }

    public void loadAds(int sequence) {
        // The sequence number goes into the request path; for example, 3 gives
        // "/ads/3-0-1---.html". A failed request is ignored, and the banner keeps whatever it
        // showed before.
        ApiHolder.getLoginApi().loadBanner(String.format("/ads/%d-0-1---.html", sequence), new ApiCallback2<AdResult>() {
            @Override
            public void onApiSuccess(AdResult result) {
                handleResult(result);
            }

            @Override
            public void onApiFailure(int statusCode, String msg) {}

            @Override
            public boolean isCanceled() {
                return false;
            }

            // A null result leaves the banner untouched. Auto-scroll starts only after ads were
            // handed to the adapter, even if the adapter ignores an empty list.
            public void handleResult(AdResult res) {
                if (adapter != null) {
                    if (res != null) {
                        adapter.setAds(res.getData());
                        startAutoScroll();
                    }
                }
            }
        });
    }

    public void startAutoScroll() {
        if (adPager != null) {
            adPager.startAutoScroll();
        }
    }

    public void stopAutoScroll() {
        if (adPager != null) {
            adPager.stopAutoScroll();
        }
    }
}
