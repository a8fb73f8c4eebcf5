/*
 * Hosts a two-page ViewPager whose tab strip lives in the activity's layout rather than this
 * fragment's. onActivityCreated finds the activity's tab bar and the fragment's pager. The first
 * non-pull loadData builds the adapter once, and every non-pull load posts updateTabBar to size
 * the strip and bind it to the pager. Page selections push the index back to the strip and log one
 * analytics event per tab, and pages come from createFragment through the inner TabPagerAdapter.
 */
package com.dallevex.sylavio.activity.resource;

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
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;

/**
 * 显示工具的fragment
 * 这里只是一个外壳 , 真正的逻辑在两个子fragment中
 */
public class ResourceTabFragment extends LazyLoadFragment implements ViewPager.OnPageChangeListener {

    /**
     * The tab count and titles both come from this array; getCount, the offscreen limit and the
     * tab strip all read its length.
     */
    private final String[] tabTitles = {"地图", "专题"};

    private TabPagerAdapter pagerAdapter;

    private CustomViewPager viewPager;

    private MyHorizontalScrollView tabBar;

    private int currentPage = 0;

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tool_resource_main_activity, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // The tab bar is looked up in the activity's view tree, so the hosting activity's layout
        // must contain it; it is made visible on each activity creation.
        tabBar = (MyHorizontalScrollView) getActivity().findViewById(R.id.top_bar_resource);
        tabBar.setVisibility(View.VISIBLE);

        viewPager = (CustomViewPager) getView().findViewById(R.id.detail_viewpager);
    }

    public void updateTabBar() {
        try {
            // The strip is centred with a width of the screen width minus 200dp in pixels; on a
            // 1080-pixel screen where 200dp is 600 pixels it gets 480. Exceptions are printed and
            // the bar keeps its previous layout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.getScreenWidth(MyApplication.getInstance()) - DensityUtil.dpToPx(MyApplication.getInstance(), 200.0F), ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            tabBar.setLayoutParams(layoutParams);
            tabBar.setupWithTabsOffset(activity, tabTitles.length, tabTitles, null, viewPager, null, 200);

            // pagerAdapter stays null until the first non-pull loadData, so an earlier call only
            // lays out the bar.
            if (pagerAdapter != null)
                pagerAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean loadData(boolean isPull) {
        boolean isNeedDelayInit = true;
        if (!isPull) {
            // The adapter is built only once; the offscreen limit equals the tab count, so both
            // pages stay alive while switching.
            if (pagerAdapter == null) {

                pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(this);
                viewPager.setCurrentItem(0);
                viewPager.setOffscreenPageLimit(tabTitles.length);
                viewPager.setCanScroll(true);
            }
            // The first load runs inside the main pager's measure pass, where a layout request
            // on the action bar's tab bar would be lost; the bar is laid out once that pass ends.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    updateTabBar();
                }
            });
        } else {
            // Pull loads do nothing and return false; non-pull loads return true.
            isNeedDelayInit = false;
        }

        return isNeedDelayInit;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The pager's selection is pushed to the strip so the strip follows swipes.
        currentPage = position;

        tabBar.setCurrentItem(currentPage);

        if (position == 0) {
            AnalyticsUtil.logEvent(getActivity(), "resource_map_tab", null);
        } else if (position == 1) {
            AnalyticsUtil.logEvent(getActivity(), "resource_project_tab", null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Position 0 gives VideoHeadlinesFragment and 1 gives a ResourceListFragment built with 0; any
     * other position returns null, which getCount keeps from being requested.
     */
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        if (position == 1) {
            fragment = new ResourceListFragment(0);
        } else if (position == 0) {
            fragment = VideoHeadlinesFragment.newInstance();
        }
        return fragment;
    }


    /**
     * As an inner class it reads the outer tabTitles and createFragment; FragmentPagerAdapter
     * calls getItem only for a page that has no fragment yet in the child manager.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        public String getTabTitle(int position) {
            return tabTitles[position];
        }
    }
}
