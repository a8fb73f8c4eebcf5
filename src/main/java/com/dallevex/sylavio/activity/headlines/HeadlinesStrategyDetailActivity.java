/*
 * Shows a tabbed screen of pages for one strategy category. The static launcher puts a title and
 * an int type into the intent. onCreate sets the action bar title and the pager, then asks the
 * headline service for sub-tabs. On success, each tab's name and id go into two parallel lists,
 * and then the pager adapter and tab strip are built from them; the adapter makes one fragment per
 * stored id. Swiping the pager moves the tab strip's selection to match.
 */
package com.dallevex.sylavio.activity.headlines;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.widget.CustomTabsView;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.headline.HeadlineTabsItem;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesStrategyDetailActivity extends BaseActionBarActivity {

    /**
     * Intent keys shared by start() and the reads in onCreate and loadTabsData; the type is stored
     * as an int despite the key name.
     */
    private static final String EXTRA_STRING_TITLE = "extra_title";
    private static final String EXTRA_STRING_TYPE = "extra_type";

    public static void start(Context context, String title, int type) {
        Intent intent = new Intent(context, HeadlinesStrategyDetailActivity.class);
        intent.putExtra(EXTRA_STRING_TITLE, title);
        intent.putExtra(EXTRA_STRING_TYPE, type);
        context.startActivity(intent);
    }

    private CustomTabsView mTopTabs;
    private ViewPager mViewPager;
    /**
     * Parallel to mTabsSubType: index i of both lists describes the same tab, and both are filled
     * only in onApiSuccess.
     */
    private List<String> mTabsTitles = new ArrayList<>();
    private List<Integer> mTabsSubType = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headline_strategy_detail);
        setActionBarTitle(getIntent().getStringExtra(EXTRA_STRING_TITLE));
        mTopTabs = (CustomTabsView) findViewById(R.id.top_tabs);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps the tab strip's highlighted tab in step when the user swipes between pages.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTopTabs.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        loadTabsData();
    }

    private void loadTabsData() {
        // A missing type extra is sent as -1.
        ServiceRegistry.getHeadlineService().loadSubTabs(Constant.HEADLINE_STRATEGY_ID, getIntent().getIntExtra(
                        EXTRA_STRING_TYPE, -1),
                new ApiResultListener<HeadlineTabsItem>() {
                    @Override
                    public void onApiSuccess(HeadlineTabsItem headlineTabsItem) {
                        // A null or empty response leaves the pager with no adapter and the tab
                        // strip uninitialised, so the screen stays blank.
                        if (headlineTabsItem != null && headlineTabsItem.items != null && headlineTabsItem.items.size() > 0) {
                            for (HeadlineTabsItem.TabItem item : headlineTabsItem.items) {
                                mTabsTitles.add(item.name);
                                mTabsSubType.add(item.id);
                            }
                            // The adapter is attached only after the lists are filled, because
                            // getCount and getItem read them directly.
                            mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
                            ImageView mMore=(ImageView) findViewById(R.id.more);
                            // Tab titles are passed in list order, so tab i matches pager page i.
                            mTopTabs.init(HeadlinesStrategyDetailActivity.this,mTabsTitles.toArray(new String[mTabsTitles.size()]),
                                    mViewPager, mMore, 35, 14, 12, 20);
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {

                    }

                    @Override
                    public boolean isCanceled() {
                        // Reports the request as cancelled once the activity is finishing, so a
                        // late result does not touch the views.
                        return isFinishing();
                    }
                });
    }

    class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's fragment is built from the sub-type id at the same index as its tab
            // title.
            return HeadlinesStrategyDetailFragment.newInstance(mTabsSubType.get(position));
        }

        @Override
        public int getCount() {
            return mTabsTitles.size();
        }
    }

}
