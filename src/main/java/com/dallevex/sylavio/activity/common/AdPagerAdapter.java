/*
 * Feeds a looping banner ViewPager with one rounded ImageView per ad and keeps a row of indicator
 * dots in step with it. When there is more than one ad, the page list gets a copy of the last ad
 * at the front and a copy of the first ad at the end, so pages 1 to n are the real ads.
 * onPageSelected jumps off either copy, without animation, to the real page it mirrors, and then
 * passes the real index to the indicator callback, which highlights that dot. setAds rebuilds both
 * pages and dots before selecting page 1.
 */
package com.dallevex.sylavio.activity.common;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ad Pager Adapter
 */
public class AdPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private Activity activity;
    /**
     * Holds the n real ads. views holds n + 2 pages when n > 1, and n pages otherwise.
     */
    private List<AdInfo> ads;
    private LinkedList<View> views;
    private ViewPager viewPager;
    private LinearLayout indicatorContainer;

    /**
     * Routes the zero-based real ad index from onPageSelected to updateIndicator.
     */
    private Callback2 indicatorCallback;

    public AdPagerAdapter(Activity activity, ViewPager viewPager,
                LinearLayout indicatorContainer) {
        ads = new ArrayList<>();
        views = new LinkedList<>();
        this.activity = activity;
        this.viewPager = viewPager;
        this.indicatorContainer = indicatorContainer;
        indicatorCallback = new IndicatorCallback();
    }

    /**
     * A null or empty list is ignored, so the previous ads and pages stay in place. Pages are
     * rebuilt before the dots, and page 1 is selected last.
     */
    public void setAds(List<AdInfo> ads) {
        if (ads != null && ads.size() > 0) {
            this.ads.clear();
            this.ads.addAll(ads);
            rebuildViews();
            buildIndicators();
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Page views are prebuilt in rebuildViews, so this only attaches a click handler and adds
        // the view. The handler maps the position through getAdAt, so the head copy at position 0
        // opens the last ad's link.
        final View view = views.get(position);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdInfo ad = getAdAt(position);
                        if (ad != null) {
                            String link = ad.getOrgUrl();
                            if (!StringUtil.isEmpty(link)) {
                                CommonUtils.handleLink(activity, link);
                            }
                        }
                    }
                }
        );

        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because every page view is created as an ImageView in addAdView.
        ImageView iv = (ImageView) object;
        container.removeView(iv);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * With 3 ads the pages are [c, a, b, c, a]. Selecting 0 jumps to page 3 and highlights dot 2,
     * selecting 4 jumps to page 1 and highlights dot 0, and selecting 2 highlights dot 1.
     */
    @Override
    public void onPageSelected(int i) {
        int realPos = i;
        // jump from the duplicated head or tail page to the real page it mirrors
        if (views.size() > 1) {
            if (i < 1) {
                realPos = ads.size();
                viewPager.setCurrentItem(ads.size(), false);
            } else if (i > ads.size()) {
                realPos = 1;
                viewPager.setCurrentItem(1, false);
            }
        }
        if (indicatorCallback != null) {
            // With a single ad there are no copies, so page 0 is selected. realPos stays 0 and the
            // dots are left as built.
            if (realPos >= 1) {
                indicatorCallback.invoke(realPos - 1);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }


    /**
     * Positions 1 to n map to ads index pos - 1, and 0 maps to the last ad, which it shows. An
     * index out of range is caught and yields null.
     */
    public AdInfo getAdAt(int pos) {
        AdInfo ad = null;
        try {
            if (pos == 0) {
                ad = ads.get(ads.size() - 1);
            } else {
                ad = ads.get(pos - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ad;
    }


    /**
     * notifyDataSetChanged runs after the list is replaced so the pager asks getCount again and
     * redraws its pages.
     */
    private void rebuildViews() {
        int size = ads.size();
        if (size > 0) {
            this.views.clear();
            // head
            if (size > 1) {
                AdInfo adInfo = ads.get(size - 1);
                addAdView(adInfo);
            }

            // Items
            for (AdInfo adInfo : ads) {
                addAdView(adInfo);
            }
            // tail
            if (size > 1) {
                AdInfo adInfo = ads.get(0);
                addAdView(adInfo);
            }
        }
        notifyDataSetChanged();
    }

    public void addAdView(AdInfo ad) {
        String url = ad.getImgUrl();
        int id = ad.getId();
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.loadImage(activity, url, iv, true, new ImageLoader.RoundedCornersTransformation(15));
        // Each page view takes the ad's id as its view id.
        iv.setId(id);
        views.add(iv);
    }

    /**
     * Resets every dot to normal and then focuses dot p. If p has no child, getChildAt returns
     * null, and the resulting exception is caught and printed.
     */
    private void updateIndicator(int p) {
        try {
            if (indicatorContainer != null) {
                int size = indicatorContainer.getChildCount();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ImageView iv = (ImageView) indicatorContainer.getChildAt(i);
                        iv.setImageResource(R.drawable.indicator_normal);
                    }
                    ImageView iv = (ImageView) indicatorContainer.getChildAt(p);
                    iv.setImageResource(R.drawable.indicator_focus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one dot per ad with 4dp padding on each side. The first dot starts focused, matching
     * the first real page that setAds selects.
     */
    private void buildIndicators() {
        if (indicatorContainer != null && ads != null && ads.size() > 0) {
            indicatorContainer.removeAllViews();
            int size = ads.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    ImageView iv = new ImageView(activity);
                    if (i == 0) {
                        iv.setImageResource(R.drawable.indicator_focus);
                    } else {
                        iv.setImageResource(R.drawable.indicator_normal);
                    }
                    iv.setPadding(DensityUtil.dpToPx(activity, 4), 0, DensityUtil.dpToPx(activity, 4), 0);
                    indicatorContainer.addView(iv);
                }
            }
        }
    }

    class IndicatorCallback implements Callback2 {

        @Override
        public void invoke(Object... args) {
            if (args != null) {
                // The first argument is read through toString, so either an Integer or a numeric
                // string works.
                Integer param = Integer.valueOf(args[0].toString());
                if (param != null) {
                    updateIndicator(param);
                }
            }
        }
    }

    interface Callback2 {
        void invoke(Object... args);
    }
}
