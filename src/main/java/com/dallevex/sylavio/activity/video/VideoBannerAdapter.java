/*
 * Handles taps on video banner pages: it opens the banner's original URL through
 * CommonUtils.handleLink and logs an analytics event. Construction and paging come from
 * BannerAdapter.
 */
package com.dallevex.sylavio.activity.video;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.dallevex.sylavio.activity.adapter.BannerAdapter;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;
import com.sylavio.app.util.CommonUtils;

public class VideoBannerAdapter extends BannerAdapter {

    public VideoBannerAdapter(Activity activity, String clickSource, ViewPager pager, Executable handler) {
        super(activity, clickSource, pager, handler);
    }

    @Override
    protected void onBannerClick(AdInfo data, int position) {
        if (data != null && !StringUtil.isEmpty(data.getOrgUrl())) {
            CommonUtils.handleLink(activity, data.getOrgUrl());
        }
        // Logged for every tap, even when data is null or has no URL. Example: source "video" at
        // position 2 gives "banner_click/video->page:2".
        AnalyticsUtil.logEvent(activity, "banner_click/" + clickSource + "->page:" + position, "");
    }
}
