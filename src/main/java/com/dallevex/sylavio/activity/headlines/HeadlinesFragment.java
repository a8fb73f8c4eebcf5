/*
 * Hosts a three-page swipeable pager under a tab bar: page 0 is the strategy list, page 1 video
 * headlines and page 2 the project list. Views are looked up in onActivityCreated. The adapter is
 * only built when the lazy-load base calls loadData(false), which also sizes and binds the tab bar
 * and warms HeadlineHandler's read-title cache. Page changes keep the tab bar in sync and log an
 * analytics event named from the page title.
 */
package com.dallevex.sylavio.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.video.VideoHeadlineFragment;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.model.enums.McResourceHeadlineUmengEnums;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.AnalyticsUtil;

/**
 * 主要是处理攻略和新闻的就看切换
 *
 */
public class HeadlinesFragment extends LazyLoadFragment implements ViewPager.OnPageChangeListener {
    
    private final String TAG = "HeadlinesFragment";

    private CustomViewPager detailViewpager;
    private MyHorizontalScrollView topBar;
    private ClassFragment fragmentAdapter;
    
    /**
     * Order must match initFragment's position branches and getCount's fixed 3; the tab bar is
     * built from these labels.
     */
    public String[] mTitles = new String[]{"攻略", "视频", "好奇实验室"};

    /**
     * Given in dp; subtracted from the screen width for the tab bar and also passed as the tab
     * offset.
     */
    private static final int TABS_MARGINS = 130;
    private Activity mContext;
	private int currentPage = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tool_resource_main_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The tab bar is in the host activity's layout, not this fragment's, so it is found
        // through getActivity.
        topBar = (MyHorizontalScrollView) getActivity().findViewById(R.id.top_bar_x);
        topBar.setVisibility(View.VISIBLE);
        detailViewpager = (CustomViewPager) getView().findViewById(R.id.detail_viewpager);
    }
    
    public void setCurrentPage(int position) {
    	// Does nothing until onActivityCreated has found the pager.
    	if(detailViewpager != null) {
    		detailViewpager.setCurrentItem(position);
    	}
	}
    
	@Override
	public boolean loadData(boolean showMask) {
		// Only a call with showMask false builds and binds pages; a true call is ignored. Either
		// way the result is true.
		if(!showMask){
			loadData();
		}
		return true;
	}
	
	private void loadData() {
		updateTabBar();
		// The adapter is made once; later calls only refresh the tab bar and the read cache.
		if(fragmentAdapter == null) {
			fragmentAdapter = new ClassFragment(getChildFragmentManager());
			detailViewpager.setAdapter(fragmentAdapter);
			detailViewpager.setOnPageChangeListener(this);
			detailViewpager.setCurrentItem(0);
			// A limit equal to the page count keeps all three pages alive once created, so
			// switching tabs does not rebuild them.
			detailViewpager.setOffscreenPageLimit(mTitles.length);
			detailViewpager.setCanScroll(true);
		}
		// Called for its side effect of loading the read-title cache before the lists render.
		HeadlineHandler.getInstance().getReadList();
	}
    
    public void updateTabBar() {
		try {
			// Width is screen width minus TABS_MARGINS converted to pixels; if dpToPx gives 390 on
			// a 1080px-wide screen, the bar is 690px wide and centred.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
	    			DensityUtil.getScreenWidth(MyApplication.getContext())-DensityUtil.dpToPx(MyApplication.getContext(), TABS_MARGINS),
	    			RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			topBar.setLayoutParams(params);
			topBar.setupWithTabsOffset(mContext, 3, mTitles, null, detailViewpager, null, TABS_MARGINS);
			if (fragmentAdapter != null) {
				fragmentAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
					
	} 
    
    class ClassFragment extends FragmentPagerAdapter {
		public ClassFragment(FragmentManager fm) {
			super(fm);
		}
 
		@Override
		public Fragment getItem(int position) {
			return initFragment(position);
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public String getPageTitle(int position) {
			return mTitles[position];
		}
	}
    
    
    /**
     * Positions outside 0 to 2 return null.
     */
    public Fragment initFragment(int type) {
        BaseFragment f = null;
        if (type == 1) {//视频
            f = VideoHeadlineFragment.newInstance();
        } else if (type == 0){//攻略
            f = HeadlinesStrategyFragment.newInstance();
        } else if (type == 2){//项目
            f = HeadlinesProjectFragment.newInstance();
        }
        return f;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		topBar.setCurrentItem(currentPage);
        // The page title is mapped through the enum; an empty result skips logging, so only titles
        // the enum maps produce a "headline_<title>_click" event.
        String title = McResourceHeadlineUmengEnums.getTitle(fragmentAdapter.getPageTitle(currentPage));
        if(!StringUtil.isEmpty(title)){
        	AnalyticsUtil.logEvent(mContext, "headline_" + title + "_click", null);
        }
	}
}
