/*
 * Shows a two-page community area: a hot feed at position 0 and a forum tabs page at position 1. A
 * CustomViewPager pages between them and is linked to a tab strip in the activity's top bar, and
 * the pager is first built by initTabs on the first loadData. The write-post button runs
 * writePost, which asks the server whether the user may post. If allowed, it opens
 * WritePostActivity either in the hot-feed style or preset to the forum currently chosen on the
 * forum page. Page changes and forum sub-tab changes both go through updatePostButton, which hides
 * the button on the forum page's first sub-tab. hotFragment and forumFragment are assigned only
 * when the pager adapter builds those pages, so every user of them null-checks first.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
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
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class CommunityFragment extends LazyLoadFragment implements ViewPager.OnPageChangeListener {
    private MainActivity mainActivity;
    CustomViewPager viewPager;
    CommunityPagerAdapter pagerAdapter;
    private MyHorizontalScrollView tabScrollView;
    private ForumTabsFragment forumFragment;
    private CommunityHotFragment hotFragment;
    LayoutInflater layoutInflater;
    private View postWriteButton;
    /**
     * Set just before the permission request and cleared when a still-attached fragment gets
     * either callback, so repeated taps while a request is pending start no second request.
     */
    boolean submitting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires this fragment to be hosted by MainActivity, whose tip state and unread
        // check are used later.
        mainActivity = (MainActivity) getActivity();
        this.layoutInflater = LayoutInflater.from(this.mainActivity);
        this.viewPager = (CustomViewPager) getView().findViewById(R.id.pager);
        postWriteButton = getView().findViewById(R.id.post_write);
        postWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePost();
            }
        });
    }

    /**
     * 发帖前检查登录、网络及发帖权限
     */
    public void writePost() {
        AnalyticsUtil.logEvent(this.getActivity(),"write_post_from_hot", null);
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(getActivity(), getResources().getString(R.string.comment_need_login_tips),"社区-热帖-发帖");
            return;
        }

        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showSingleToast(getActivity(), getString(R.string.connect_net));
            return;
        }

        // This check comes after the login and network checks, so those prompts still appear while
        // a request is pending.
        if (submitting)
            return;

        submitting = true;
        // The result arrives as a PostCanComment through onApiSuccess and is handled by
        // handleCanComment below.
        ApiHolder.getCommunityApi().getPostPermission(-1L, 0L, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object o) {
                handleCanComment((PostCanComment) o);
            }

            @Override
            public void onApiFailure(int statusCode, String content) {
                if (!isAdded())
                    return;

                submitting = false;
                ToastUtil.showSingleToast(getActivity(), content);
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as cancelled once the fragment is no longer added to its
                // activity.
                return !isAdded();
            }

            public void handleCanComment(PostCanComment result) {
                if (!isAdded())
                    return;

                // A null result clears the flag and shows nothing.
                submitting = false;

                if (result != null) {
                    // A canSubmitCode of 1 opens the writer; any other code shows canSubmitMsg as
                    // a toast when the server sent one.
                    if (result.canSubmitCode == 1) {
                        // On the hot page the writer opens with a free forum choice and the
                        // fromHot marker.
                        if (viewPager.getCurrentItem() == 0) {
                            Intent it;
                            it = new Intent(getActivity(), WritePostActivity.class);
                            it.putExtra("canChangeForum", true);
                            it.putExtra("fromHot", true);
                            startActivityForResult(it, 0);
                        } else {
                            // If the forum page has not been built yet, the writer opens the same
                            // way as from the hot page.
                            if (forumFragment == null) {
                                Intent it;
                                it = new Intent(getActivity(), WritePostActivity.class);
                                it.putExtra("canChangeForum", true);
                                it.putExtra("fromHot", true);
                                startActivityForResult(it, 0);
                                return;
                            }
                            HashMap<String, Long> map = forumFragment.getCurrentForum();
                            String forumName = "";
                            Long forumId = 0L;
                            // The loop keeps the last entry, so with the one-entry map the forum
                            // page returns, that entry becomes the preset forum. An empty map
                            // leaves the name empty and the id 0.
                            for (Map.Entry<String, Long> entry : map.entrySet()) {
                                forumName = entry.getKey();
                                forumId = entry.getValue();
                            }
                            Intent it = new Intent(getActivity(), WritePostActivity.class);
                            it.putExtra("canChangeForum", true);
                            it.putExtra("forumId", forumId);
                            it.putExtra("forumName", forumName);
                            startActivityForResult(it, 0);
                        }
                    } else {
                        if (result.canSubmitMsg != null) {
                            ToastUtil.showSingleToast(getActivity(), result.canSubmitMsg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The content refresh runs only when MainActivity reports its community tip as shown;
            // emoticon packs are initialised every time the page becomes visible.
            if (mainActivity.isCommunityTipShown()) {
                refreshContent();
            }

            EmoticonManager.initPacks();
        }
    }

    private void updatePostButton() {
        if (pagerAdapter == null || forumFragment == null)
            return;

        // The button is hidden only when page 1 is current and the forum page is on its first
        // sub-tab. For example, item 1 with the first sub-tab gives GONE, while item 0 gives
        // VISIBLE.
        boolean showForumButton = !(viewPager.getCurrentItem() == 1 && forumFragment.isOnFirstTab());

        postWriteButton.setVisibility(showForumButton ? View.VISIBLE : View.GONE);
    }

    /**
     * 加载数据
     */
    @Override
    public boolean loadData(boolean refresh) {
        // Tabs are built on the first load, when refresh is false. initTabs guards itself, so
        // repeated calls build them once.
        if (!refresh) {
            initTabs();
        } else {
            if (forumFragment != null) {

            }
        }

        return true;
    }

    /*
     * 初始化viewpage和页卡
     */
    private void initTabs() {
        if (pagerAdapter == null) {
            pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager());
            tabScrollView = (MyHorizontalScrollView) getActivity().findViewById(R.id.top_bar_community);
            tabScrollView.setVisibility(View.VISIBLE);
            // The tab strip takes the screen width minus 200dp and is centred. On a 1080px screen
            // at density 3 that is 1080 - 600 = 480px.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    DensityUtil.getScreenWidth(MyApplication.getInstance()) - DensityUtil.dpToPx(MyApplication.getInstance(), 200.0F), RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tabScrollView.setLayoutParams(layoutParams);
            tabScrollView.setupWithTabsOffset(mainActivity, 2, new String[]{"热帖", "社区"}, null, viewPager, null, 200);

            viewPager.setAdapter(pagerAdapter);
            // Registering this fragment as listener routes swipes to onPageSelected for analytics,
            // tab-strip sync and button state.
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // A limit of 2 keeps both pages alive, so switching tabs does not rebuild either one.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCanScroll(true);
        }
    }

    public void refreshContent() {
        // While this page shows, the followed feed (when it is the forum page's tab) reloads
        // through its own visibility check, which also clears the tip.
        if (!getUserVisibleHint() || getChildFragmentManager().getFragments() == null)
            return;
        // The followed feed can be a direct child of this fragment or a child of the forum page,
        // so both levels are searched.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof CommunityAttentionFragment && fragment.getUserVisibleHint())
                fragment.setUserVisibleHint(true);
            if (fragment instanceof ForumTabsFragment && fragment.isAdded()
                    && fragment.getChildFragmentManager().getFragments() != null) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof CommunityAttentionFragment && child.getUserVisibleHint())
                        child.setUserVisibleHint(true);
                }
            }
        }
    }

    public void releaseContent() {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Each position logs its own analytics event before the tab strip, unread count and post
        // button are brought in line with the new page.
        if (arg0 == 0) {
            AnalyticsUtil.logEvent(mainActivity,"click_tab_hot","M社_热帖tab点击");
        } else if (arg0 == 1) {
            AnalyticsUtil.logEvent(mainActivity,"click_tab_attention","M社_关注tab点击");
        } else {
            AnalyticsUtil.logEvent(mainActivity,"click_tab_add_community","M社_入社tab点击");
        }
        // Keeps the top tab strip's highlight in step when the page changes by swiping.
        tabScrollView.setCurrentItem(arg0);
        if (mainActivity != null) {
            mainActivity.checkUnreadMessages();
        }
        updatePostButton();
    }

    public void refreshHot() {
        // Does nothing until the adapter has created the hot page.
        if (hotFragment != null)
            hotFragment.refreshFromTop();
    }

    /**
     * FragmentPagerAdapter calls getItem only when its manager holds no fragment for a position,
     * so the two page fields are assigned only at that moment.
     */
    class CommunityPagerAdapter extends FragmentPagerAdapter {

        public CommunityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            BaseFragment fragment = null;
            if (pos == 0) {
                hotFragment = new CommunityHotFragment();
                fragment = hotFragment;
            } else if(pos ==1){
                forumFragment = new ForumTabsFragment();
                // Forum sub-tab switches re-run updatePostButton, because the button's visibility
                // depends on the sub-tab as well as the page.
                forumFragment.setListener(new ForumTabsFragment.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(int position) {
                        updatePostButton();
                    }
                });
                fragment = forumFragment;
            }
            return fragment;
        }
        
        @Override
        public int getCount() {
            return 2;
        }
    }
}
