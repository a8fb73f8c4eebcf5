/*
 * Shows one topic's header and two tabs of its posts, and lets a logged-in user start a new post
 * in that topic. onCreate reads articleGroupId and wires a two-page ViewPager whose fragments
 * TopicPagerAdapter creates and stores in fragments, and showTopic fills the header once topic
 * data is given to it. dispatchTouchEvent turns vertical drags into a negative top padding on
 * contentLayout, so the header slides away before the current tab's list scrolls. The write button
 * checks login, network and post permission, then fetches the forum's post types and opens
 * WritePostActivity; a successful result refreshes the latest tab.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.MTopic;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostType;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MTopic活动
 */

public class MTopicDetailActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    /**
     * The topic id given to both post fragments.
     */
    private long articleGroupId;
    private Activity activity;
    /**
     * Identifies the WritePostActivity result in onActivityResult.
     */
    public final int REQUEST_WRITE_POST = 77;
    public final int TAB_LATEST = 0;
    public final int TAB_RECOMMEND = 1;
    /**
     * The previous touch point, so each move event yields a delta since the last event rather than
     * since the touch began.
     */
    float lastTouchX;
    float lastTouchY;
    /**
     * Follows the selected page and decides which fragment's list consumeVerticalScroll reads.
     */
    private int currentTab = TAB_LATEST;
    private TopicPagerAdapter pagerAdapter;
    private MyHorizontalScrollView tabBar;
    private CustomViewPager viewPager;
    private ImageView writePostButton;
    /**
     * True while a post permission request is pending. It blocks a second tap from sending another
     * request.
     */
    private boolean submitting;
    /**
     * Each tab's fragment by position. TopicPagerAdapter.getItem fills it, and the scroll handling
     * and onActivityResult read it.
     */
    private Map<Integer, Fragment> fragments = new HashMap<>();
    private LinearLayout contentLayout;
    private LinearLayout topLayout;
    private MTopic topic;

    private ImageView avatarView;
    private TextView titleView;
    private TextView introView;
    private ImageView authTypeView;
    private TextView postCountView;
    private TextView replyCountView;
    private TextView checkCountView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        activity = this;
        // Bundle.getLongExtra returns the default 0 when the extra was stored as an int, so a 0
        // result is read again as an int extra.
        articleGroupId = getIntent().getLongExtra("articleGroupId", 0);
        if (articleGroupId == 0) {
            articleGroupId = getIntent().getIntExtra("articleGroupId", 0);
        }
        avatarView = (ImageView) findViewById(R.id.icon);
        introView = (TextView) findViewById(R.id.tv_introduce);
        titleView = (TextView) findViewById(R.id.tv_title);
        writePostButton = (ImageView) findViewById(R.id.post_write);

        contentLayout = (LinearLayout) findViewById(R.id.lr_view);
        topLayout = (LinearLayout) findViewById(R.id.rl_top);

        authTypeView = (ImageView) findViewById(R.id.auth_type_image);
        postCountView = (TextView) findViewById(R.id.tv_post);
        replyCountView = (TextView) findViewById(R.id.tv_reply);
        checkCountView = (TextView) findViewById(R.id.tv_check);

        pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);

        tabBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        // Two labeled tabs whose order matches TAB_LATEST = 0 and TAB_RECOMMEND = 1.
        tabBar.setupWithPager(activity, 2, new String[]{"最新", "推荐"}, viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(TAB_LATEST);
        // With only two pages, this keeps both fragments alive when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCanScroll(true);
        viewPager.setOnPageChangeListener(this);
        writePostButton.setOnClickListener(this);
        AnalyticsUtil.logEvent(activity, "m_mTopic_detail_list_onclick", null);
    }

    /**
     * Until it is called with a non-null topic, the topic field stays null, the header and write
     * button keep their layout visibility, and openWritePost sends no request.
     */
    public void showTopic(MTopic topic) {
        if (topic != null) {
            this.topic = topic;
            setActionBarTitle(topic.title);
            topLayout.setVisibility(View.VISIBLE);
            writePostButton.setVisibility(View.VISIBLE);
            if (topic.userSimple != null && !StringUtil.isEmpty(topic.userSimple.getAvatarUrl())) {
                ImageLoader.loadProfile(activity, topic.userSimple.getAvatarUrl(), avatarView);
            }
            // The author name is shown behind a fixed label prefix.
            titleView.setText("主持人:" + topic.authorName);
            introView.setText(topic.introduction);
            //设置认证类型
            if (topic.userSimple != null && topic.userSimple.authTypeImgUrl != null) {
                authTypeView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(activity, topic.userSimple.authTypeImgUrl, authTypeView);
            } else {
                authTypeView.setVisibility(View.GONE);
            }
            checkCountView.setText(GameUtils.formatCount(topic.pv, "%1$s"));
            replyCountView.setText(GameUtils.formatCount(topic.comment, "%1$s"));
            postCountView.setText(GameUtils.formatCount(topic.total, "%1$s"));
        }
    }

    /**
     * Runs before child views see the event. A move or up event whose vertical delta is larger
     * than its horizontal one is offered to consumeVerticalScroll, and if that call takes it, the
     * children never receive the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            // The deltas are truncated to int, and the last point is updated on every event.
            int distanceX = (int) (event.getX() - lastTouchX);
            int distanceY = (int) (event.getY() - lastTouchY);
            lastTouchX = event.getX();
            lastTouchY = event.getY();

            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                if (consumeVerticalScroll(distanceY)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Moves the header by changing contentLayout's top padding, which is kept between
     * -tabBar.getTop() and 0. For example, with tabBar at top 300 and padding 0, a drag of -40
     * sets the padding to -40. Dragging further clamps it at -300, after which the padding no
     * longer changes and the event goes to the list.
     */
    private boolean consumeVerticalScroll(int distance) {
        try {
            if (distance == 0) {
                return false;
            }
            if (contentLayout.getVisibility() == View.VISIBLE) {
                // A failed cast or a missing fragment throws, is caught below, and the method then
                // returns false so the event passes on.
                PullToRefreshListView refreshListView = ((TopicPostFragment) fragments.get(currentTab)).getRefreshListView();
                if (refreshListView == null) {
                    return false;
                }
                // The header moves only while the pull-to-refresh view itself is not scrolled.
                if (refreshListView.getScrollY() == 0) {
                    int scrollMax = tabBar.getTop();
                    int paddingY = contentLayout.getPaddingTop() + distance;
                    if (paddingY < -scrollMax) {
                        paddingY = -scrollMax;
                    } else if (paddingY > 0) {
                        paddingY = 0;
                    }
                    // An upward drag collapses the header whatever the list position. Once the
                    // padding stops changing, false lets the list scroll.
                    if (distance < 0) {
                        if (paddingY == contentLayout.getPaddingTop()) {
                            return false;
                        }
                        contentLayout.setPadding(0, paddingY, 0, 0);
                        return true;
                    }
                    ListView listView = ((TopicPostFragment) fragments.get(currentTab)).getListView();
                    if (listView != null) {
                        View firstChild = listView.getChildAt(0);
                        // A downward drag expands the header only when the list is at its very
                        // top: the first item is visible and flush with the list's edge.
                        if (listView.getFirstVisiblePosition() == 0 && firstChild != null
                                && firstChild.getTop() == 0) {
                            if (paddingY == contentLayout.getPaddingTop()) {
                                return false;
                            }
                            contentLayout.setPadding(0, paddingY, 0, 0);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onClick(View v) {
        if (v.equals(writePostButton)) {
            openWritePost();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // After a post is written, the activity switches to the latest tab and refreshes it so
            // the new post can appear.
            if (requestCode == REQUEST_WRITE_POST) {
                try {
                    viewPager.setCurrentItem(TAB_LATEST);
                    TopicPostFragment ltf = (TopicPostFragment) fragments.get(TAB_LATEST);
                    if (ltf != null) {
                        ltf.onRefresh();
                    }
                    AnalyticsUtil.logEvent(activity, "m_mTopic_detail_writePost_success", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startWritePost(long forumId, MTopic topic, List<PostType> postTypes) {
        Intent intent = new Intent(activity, WritePostActivity.class);
        intent.putExtra("forumId", forumId);
        // Post types are added only when there is at least one; WritePostActivity always gets
        // forumId and topic.
        if (postTypes != null && postTypes.size() > 0) {
            intent.putExtra("postTypes", (Serializable) postTypes);
        }
        intent.putExtra("topic", topic);

        startActivityForResult(intent, REQUEST_WRITE_POST);
    }

    private void openWritePost() {
        AnalyticsUtil.logEvent(activity, "m_mTopic_detail_writePost_onclick", null);
        // Repeat taps are ignored while a request is pending. The analytics event above still logs
        // every tap.
        if (submitting) {
            return;
        }
        if (MyApplication.getInstance().isLoggedIn()) {
            if (!NetToolUtil.isNetworkAvailable(this)) {
                ToastUtil.showSingleToast(this, getString(R.string.connect_net));
                return;
            }
            // Without topic data nothing happens, because tiebaId is taken from the topic.
            if (topic != null) {
                submitting = true;
                // submitting is cleared in both callbacks unless the activity is finishing. It is
                // set again while getForum is pending and cleared in its callbacks.
                ApiHolder.getCommunityApi().getPostPermission(topic.tiebaId, 0, new ApiCallback2<PostCanComment>() {

                    @Override
                    public boolean isCanceled() {
                        return MTopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onApiSuccess(PostCanComment postCanComment) {
                        if (!isFinishing()) {
                            submitting = false;
                            if (postCanComment != null) {
                                // A canSubmitCode of 1 moves on to fetch the forum. Any other code
                                // shows canSubmitMsg when there is one. The flag cleared just
                                // above is set again for the second call.
                                if (postCanComment.canSubmitCode == 1) {
                                    submitting = true;
                                    ApiHolder.getCommunityApi().getForum(1, topic.tiebaId, new ApiCallback2<Forum>() {

                                        @Override
                                        public boolean isCanceled() {
                                            return MTopicDetailActivity.this.isFinishing();
                                        }

                                        @Override
                                        public void onApiSuccess(Forum obj) {
                                            if (!isFinishing()) {
                                                submitting = false;
                                                // The forum's post types are passed when a forum
                                                // comes back. If getForum fails, the write screen
                                                // still opens, without post types.
                                                startWritePost(topic.tiebaId, topic, (obj == null ? null : obj.tieTypes));
                                            }
                                        }

                                        @Override
                                        public void onApiFailure(int code, String msg) {
                                            if (!isFinishing()) {
                                                submitting = false;
                                                startWritePost(topic.tiebaId, topic, null);
                                            }
                                        }
                                    });
                                } else if (postCanComment.canSubmitMsg != null) {
                                    ToastUtil.showSingleToast(activity, postCanComment.canSubmitMsg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        if (!isFinishing()) {
                            submitting = false;
                            ToastUtil.showSingleToast(activity, msg);
                        }
                    }
                });
            }
        } else {
            // A user who is not logged in is sent to login with a tip text and a source label, and
            // no request is made.
            CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "社区-话题-发帖");
        }
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    public void onPageSelected(int arg0) {
        // Keeps currentTab and the tab bar in step with swipes.
        currentTab = arg0;
        tabBar.setCurrentItem(arg0);
        if (arg0 == TAB_RECOMMEND) {
            AnalyticsUtil.logEvent(activity, "m_mTopic_detail_list_recommdTab_onclick", null);
        }
    }

    public void onPageScrollStateChanged(int arg0) {

    }

    class TopicPagerAdapter extends FragmentPagerAdapter {

        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                if (position == TAB_RECOMMEND) {
                    fragment = new TopicPostFragment(1, articleGroupId);
                } else if (position == TAB_LATEST) {
                    fragment = new TopicPostFragment(2, articleGroupId);
                }
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

    }
}
