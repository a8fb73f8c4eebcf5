/*
 * Pages banner ads in a ViewPager that wraps around. setAds copies the list, and rebuildPages
 * makes one ImageView per ad. With two or more ads it also adds a copy of the last ad in front and
 * of the first ad at the end. onPageSelected jumps from those extra pages to the matching real
 * page without animation and reports the zero-based ad index to the listener. A page click finds
 * its ad through getAd, opens the ad's link when one is set and logs the click with its source.
 */
package com.dallevex.sylavio.activity.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	protected Activity activity;
	protected String clickSource;
	private Executable listener;
	private ViewPager viewPager;
	/**
	 * ads holds the real ads in order, while pageViews holds the views in pager order, so with n >
	 * 1 ads it has n + 2 entries.
	 */
	private List<AdInfo> ads = new ArrayList<AdInfo>();
	private LinkedList<View> pageViews = new LinkedList<View>();

	public BannerAdapter(Activity activity, String clickSource, ViewPager pager, Executable listener) {
		this.activity = activity;
		this.viewPager = pager;
		this.listener = listener;
		this.clickSource = clickSource;
		pager.setOnPageChangeListener(this);
	}

	public void setAds(List<AdInfo> list) {
		// A null or empty list is ignored, and the current banners stay.
		if (list != null && list.size() > 0) {
			ads.clear();
			ads.addAll(list);
			rebuildPages();
		}
	}

	// With more than one ad, the last and first ads are added again at both ends so the pager can wrap around
	private void rebuildPages() {
		final int size = ads.size();
		if (size > 0) {
			pageViews.clear();
			if (size > 1) {
				addPage(ads.get(ads.size() - 1));
			}
			for (AdInfo ad : ads) {
				addPage(ad);
			}
			if (size > 1) {
				addPage(ads.get(0));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Maps a pager position to an ad. With ads A, B, C the pages are C, A, B, C, A, so position 0
	 * gives C and position 2 gives B. A position that falls past the list is caught and gives
	 * null, and onBannerClick then only logs.
	 */
	public AdInfo getAd(int position) {
		AdInfo ad = null;
		try {
			ad = ((position == 0) ? ads.get(ads.size() - 1) : ads.get(position - 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ad;
	}

	public void addPage(AdInfo ad) {
		final String imgUrl = ad.getImgUrl();
		final int id = ad.getId();
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setId(id);
		ImageLoader.loadImage(activity, imgUrl, imageView, true, new ImageLoader.RoundedCornersTransformation(
				15f));
		pageViews.add(imageView);
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o2) {
		return view.equals(o2);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Each position always gets the same view object, and its click listener is set again with
		// the current position whenever the page is added.
		final View imageView = pageViews.get(position);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AdInfo ad = getAd(position);
				onBannerClick(ad, position);
			}
		});
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * With A, B, C, selecting page 0 jumps to page 3 (C) and reports 2, and selecting page 4 jumps
	 * to page 1 (A) and reports 0. With a single ad, its only page is index 0, so nothing is
	 * reported.
	 */
	@Override
	public void onPageSelected(int index) {
		final int size = pageViews.size();
		// Jump from the extra end pages back to the real ones
		if (size > 1) {
			if (index < 1) {
				index = ads.size();
				viewPager.setCurrentItem(index, false);
			} else if (index > ads.size()) {
				viewPager.setCurrentItem(1, false);
				index = 1;
			}
		}
		if (listener != null && index >= 1) {
			listener.execute(index - 1);
		}
	}

	protected void onBannerClick(AdInfo ad, int page) {
		if (ad != null && !StringUtil.isEmpty(ad.getOrgUrl())) {
			CommonUtils.handleLink(activity, ad.getOrgUrl());
		}
		AnalyticsUtil.logEvent(activity, "banner_click/" + clickSource + "->page:" + page, "");
	}
}
