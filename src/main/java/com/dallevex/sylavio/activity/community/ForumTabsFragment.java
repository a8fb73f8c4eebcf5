/*
 * Shows a tabbed forum browser: a ViewPager of post-list pages behind a tab strip, with a fixed
 * first "followed" tab, plus an ad banner. Once the activity exists, it reads the screen width and
 * login id, wires the pager to the tabs and requests up to 20 forums. A successful response
 * rebuilds the parallel tabNames and tabIds lists and installs a new adapter. With no network, or
 * when the request fails, a retry view is shown instead. Names and ids share indexes, so the
 * adapter and getCurrentForum read both lists at the same position.
 */
package com.dallevex.sylavio.activity.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.widget.CustomTabsView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.util.NetToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForumTabsFragment extends BaseFragment {

    private boolean isSmallScreen;
    private CustomTabsView topTabs;
    private ViewPager viewPager;
    private int bannerSize = 85;
    private LinearLayout connectView;
    private TextView connectDesc;
    private RelativeLayout bannerContainer;
    private MainActivity mainActivity;
    private long accountId;

    private long requestTime;

    private int page = 1;
    /**
     * True only when the last response held exactly 20 forums, a full page, so more forums may
     * exist.
     */
    private boolean hasMore;

    // 各个版块的名称
    private List<String> tabNames = new ArrayList<>();
    // 这个是对应各个版块的id
    private List<Long> tabIds = new ArrayList<>();

    LayoutInflater layoutInflater;
    private OnTabSelectedListener listener;

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called from onPageSelected with the new page index, whether the page changed by swipe or by
     * tab; nothing is called while no listener is set.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_community_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, a 480-pixel-wide display counts as small and a 1080-pixel one does not.
        if (dm.widthPixels < 720) {
            isSmallScreen = true;
        } else {
            isSmallScreen = false;
        }
        mainActivity = (MainActivity) getActivity();
        layoutInflater = LayoutInflater.from(mainActivity);
        accountId = ((MyApplication) getActivity().getApplicationContext()).getLoginUserId();

        // Runs here rather than in onCreateView because initViews looks views up through
        // getView(), which only returns the layout after onCreateView has finished.
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private void initViews() {
        topTabs = (CustomTabsView) getView().findViewById(R.id.top_tabs);
        viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
        // Keeps the tab strip's highlighted item in step with the page shown and passes the index
        // on to the listener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                topTabs.setCurrentItem(arg0);
                if (listener != null) {
                    listener.onTabSelected(arg0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Keeps up to four pages on each side of the current one alive, so nearby tabs are not
        // rebuilt on every switch.
        viewPager.setOffscreenPageLimit(4);
        connectView = (LinearLayout) getView().findViewById(R.id.connet_view);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        // The retry button simply repeats the whole load, including the network check.
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadForums();
            }
        });
        // Seeds the followed tab with the marker id -100 so the lists are not empty before any
        // forums arrive; onForumsLoaded clears and re-adds it.
        tabNames.add("我的关注");
        tabIds.add(-100l);
        loadForums();
        initBanner();
    }

    private void initBanner() {
        bannerContainer = new RelativeLayout(mainActivity);
        AdFeedLoader builder = new AdFeedLoader();
        builder.loadAd(this, mainActivity, bannerSize, bannerContainer, 67, 10, 0, 10, 10, 10f);
    }

    private void loadForums() {
        // Without a network, no request is sent: only a toast and the retry view with its message
        // are shown.
        if (!NetToolUtil.isNetworkAvailable(mainActivity)) {
            showNoNetToast();
            connectView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.reflash).setVisibility(View.VISIBLE);
            if (connectDesc != null)
                connectDesc.setText(mainActivity.getResources().getString(R.string.no_wifi_map));
            return;
        }
        connectView.setVisibility(View.GONE);
        requestTime = System.currentTimeMillis();

        // Always asks for page 1 with a page size of 20; the result goes to onForumsLoaded.
        ApiHolder.getCommunityApi().getForumList(page, 20, new ApiCallback2<ForumList>() {
            @Override
            public void onApiSuccess(ForumList forumList) {
                onForumsLoaded(forumList);

            }

            @Override
            public void onApiFailure(int i, String s) {
                // The response can arrive after the fragment has been detached, when there are no
                // views left to update.
                if (!isAdded() || getView() == null) return;
                connectView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.reflash).setVisibility(View.VISIBLE);
                if (connectDesc != null)
                    connectDesc.setText(mainActivity.getResources().getString(R.string.no_wifi_map));
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as cancelled once the fragment is no longer added to its
                // activity.
                return !isAdded();
            }
        });
    }

    public void onForumsLoaded(ForumList forumList) {
        if (!isAdded()) return;

        // Rebuilds both lists from scratch so that a retry does not add duplicate tabs. For
        // example, 3 forums give 4 tabs, with the followed tab (id -100) at index 0.
        tabNames.clear();
        tabIds.clear();
        tabNames.add("我的关注");
        tabIds.add(-100l);
        hasMore = (forumList != null && forumList.items != null && forumList.items.size() == 20);
        if (forumList != null && forumList.items != null) {
            for (Forum forum : forumList.items) {
                tabNames.add(forum.name);
                tabIds.add(forum.id);
            }
        }

        ImageView more = (ImageView) getView().findViewById(R.id.more);
        topTabs.init(getActivity(),
                tabNames.toArray(new String[tabNames.size()]),
                viewPager, more, 35, 14, 12, 20);
        // A new adapter is set on each load so the pager picks up the new tab count.
        viewPager.setAdapter(new ForumPagerAdapter(getChildFragmentManager()));

    }

    private class ForumPagerAdapter extends FragmentPagerAdapter {

        ForumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment type is chosen by the tab label. Every other position gets a post list
            // for the id and name at that same index.
            if (tabNames.get(position).equals("我的关注")) {
                return new CommunityAttentionFragment();
            } else
                return new ForumPostListFragment(tabIds.get(position), -1, tabNames.get(position));
        }

        @Override
        public int getCount() {
            // At least 1, because the followed tab is always present.
            return tabNames.size();
        }

    }

    /**
     * Returns a one-entry map from the current tab's name to its id; on the first tab that is the
     * followed label mapped to -100.
     */
    public HashMap<String, Long> getCurrentForum() {
        int currentPage = viewPager.getCurrentItem();
        HashMap<String, Long> hashMap = new HashMap<>();
        hashMap.put(tabNames.get(currentPage), tabIds.get(currentPage));
        return hashMap;
    }

    public Boolean isOnFirstTab() {
        // Page 0 is always the followed tab.
        return viewPager.getCurrentItem() == 0;
    }
}
