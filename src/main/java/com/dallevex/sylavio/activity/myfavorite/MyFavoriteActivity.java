/*
 * Hosts five favorites tabs for one user in a ViewPager with a custom tab strip, and sends the
 * shared edit icon to whichever tab is showing. The pager adapter builds and caches a fragment per
 * position, and onPageSelected tracks the current tab. onClick casts the cached fragment to the
 * type built for that position and starts its pick mode. A message count from the intent is shown
 * as a label on the second tab and can be lowered through updateMsgCount.
 */
package com.dallevex.sylavio.activity.myfavorite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.resource.ResourceListFragment;
import com.sylavio.app.widget.CustomTabsView;
import com.sylavio.model.enums.McResourceBaseTypeEnums;

import java.util.HashMap;
import java.util.Map;

public class MyFavoriteActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private CustomTabsView tabsView;
    /**
     * Index of the selected tab, kept in step with the pager by onPageSelected; onClick relies on
     * it.
     */
    private int currentTab = 0;
    private long userId;
    private int pageCount;
    private int msgCount;
    /**
     * Fragments are cached by tab position and filled by the adapter's instantiateItem. onClick looks them
     * up here, so a tab never created gets no edit action.
     */
    private Map<Integer, Fragment> fragments = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorite_main_layout);
        setRightIconDrw(R.drawable.icon_favorite_edit_white);
        showRightIcon(this);
        // Without a userId extra the logged-in user is shown, which also selects the own-favorites
        // title below.
        userId = getIntent().getLongExtra("userId", MyApplication.getInstance().getLoginUserId());
        // Defaults to 1 when the extra is absent, so the label then shows "1".
        msgCount = getIntent().getIntExtra("msgCount", 1);
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            TextView titleView = (TextView) findViewById(R.id.title);
            String title = getResources().getString(R.string.my_fav);
            titleView.setText(title);
        } else {
            String title = getIntent().getStringExtra("userName");
            title = title == null ? "Ta的收藏" : title + "的收藏";
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }
        FavoritePagerAdapter adapter = new FavoritePagerAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        tabsView = (CustomTabsView) findViewById(R.id.tabs);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // A limit of 4 with five pages keeps every tab's fragment alive, so each tab's list and
        // pick state survive switching.
        pager.setOffscreenPageLimit(4);
        pageCount = adapter.titles.length;
        ImageView moreImg = (ImageView) findViewById(R.id.more);
        tabsView.init(this, adapter.titles, pager, moreImg, 35, 14, 12, 20);
        // Counts above 99 show as "99+"; for example 150 gives "99+" and 7 gives "7".
        if (msgCount > 0)
            tabsView.setTabLabel(1, msgCount > 99 ? "99+" : "" + msgCount);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        currentTab = arg0;
        tabsView.setCurrentItem(currentTab);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = fragments.get(currentTab);
        if (fragment != null) {
            // Each index must match the fragment type getItem creates for it, or these casts
            // throw.
            if (currentTab == 0) {
                MyFavoriteResourcesFragment resourceFragment = (MyFavoriteResourcesFragment) fragment;
                resourceFragment.startPicking();
            } else if (currentTab == 1) {
                ResourceListFragment specialFragment = (ResourceListFragment) fragment;
                specialFragment.startPicking();
            } else if (currentTab == 2) {
                FavoriteArticalFragment articalFragment = (FavoriteArticalFragment) fragment;
                articalFragment.startEdit();
            } else if (currentTab == 3) {
                FavoriteArticalFragment videoFragment = (FavoriteArticalFragment) fragment;
                videoFragment.startEdit();
            } else if (currentTab == 4) {
                FavoritePostFragment postFragment = (FavoritePostFragment) fragment;
                postFragment.startEdit();
            }
        }
    }

    public void updateMsgCount() {
        // Each call lowers the count by one; at 1 it falls to 0 and the label is cleared.
        msgCount -= 1;
        if (msgCount > 0) {
            tabsView.setTabLabel(1, msgCount > 99 ? "99+" : "" + msgCount);
        } else {
            tabsView.clearTabLabel(1);
        }
    }

    class FavoritePagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"资源", "专题", "文章", "视频","帖子"};

        public FavoritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned as is; otherwise one is built for the position and
            // cached.
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                if (position == 0) {
                    fragment = new MyFavoriteResourcesFragment(McResourceBaseTypeEnums.Map.getCode(), userId);
                } else if (position == 1) {
                    fragment = new ResourceListFragment(userId, 1);
                } else if (position == 2) {
                    fragment = new FavoriteArticalFragment(userId, 0);
                } else if (position == 3) {
                    // Tabs 2 and 3 share the article fragment class and differ only in the type
                    // value it sends with each request.
                    fragment = new FavoriteArticalFragment(userId, 67);
                }else if (position == 4) {
                    fragment = new FavoritePostFragment(userId);
                }
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call can return a fragment the FragmentManager already holds, so the map
            // is refreshed here to keep onClick pointed at the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
