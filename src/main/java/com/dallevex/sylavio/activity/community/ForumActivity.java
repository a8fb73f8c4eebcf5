/*
 * Shows one forum: a header with an icon, post and reply counts and a description, a strip of tabs
 * for the forum's post types, and a ViewPager with one post list fragment per tab. The forum
 * arrives in one of two ways. It can come as a serialized intent extra, which is shown at once and
 * then refreshed by loadForumDetail. Otherwise it is fetched by id through loadForumById, which
 * builds the views only after the forum arrives. postFragments caches fragments by tab position,
 * and postStatus holds the sort order pushed to each of them. dispatchTouchEvent turns vertical
 * drags into changes of the content view's top padding, so the header slides away or back before
 * the list itself scrolls.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.ScrollTabpage;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostType;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ForumActivity extends BaseActionBarActivity {

    private Forum forum;
    /**
     * Read only when no forum extra was supplied; it is -1 if the id extra is missing too.
     */
    private int forumId;
    private ViewGroup headerView;
    private View connectView;
    private View forumContentView;
    private ImageView iconImage;
    private TextView postCountText, replyCountText, descText;
    private ScrollTabpage scrollTabs;
    private View tabLayout;
    private Button tabMoreButton;
    private ViewPager postViewPager;
    private TabPagerAdapter pagerAdapter;

    /**
     * Pointer position of the previous touch event. It is updated on every move, so each delta
     * covers only the last step.
     */
    private float touchDownX, touchDownY;

    /**
     * Set while the write-post permission request is pending.
     */
    boolean isSubmitting = false;
    /**
     * Keyed by ViewPager position: 0 is the all-posts tab, and position i from 1 up shows
     * forum.tieTypes.get(i - 1).
     */
    private Map<Integer, ForumPostListFragment> postFragments = new HashMap<Integer, ForumPostListFragment>();
    /**
     * Current sort order. New fragments receive it in getItem, and cached ones receive it through
     * setPostStatus.
     */
    private ForumPostListFragment.PostStatus postStatus = ForumPostListFragment.PostStatus.NewestReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_layout);

        Intent intent = getIntent();
        forum = (Forum) intent.getSerializableExtra("forum");

        // With a forum extra the page is built immediately and refreshed in the background.
        // Without one, nothing is built until loadForumById succeeds.
        if (forum != null) {

            setActionBarTitle(forum.name);
            initViews();

            refreshForumInfo();

            loadForumDetail();
        } else {

            forumId = intent.getIntExtra("forumId", -1);

            loadForumById();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // selectPostType reads forum.tieTypes, so it only runs once forum is loaded.
        int postType = intent.getIntExtra("postType", -1);
        if (forum != null) {
            selectPostType(postType);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
            touchDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
            // Deltas are measured from the previous event, not from the initial press. Example: a
            // prior y of 300 and a current y of 290 give deltaY -10, an upward drag of 10 pixels.
            int deltaX = (int) (ev.getX() - touchDownX);
            int deltaY = (int) (ev.getY() - touchDownY);

            touchDownX = ev.getX();
            touchDownY = ev.getY();

            // Only mostly vertical motion can move the header. When scrollHeader changes the
            // padding, the event is consumed and the children never see it.
            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                if (scrollHeader(deltaY)) {
                    return true;
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            // Any OK result counts as one new post: the shown count is bumped locally and every
            // cached list reloads. The only activity started for a result here is the write-post
            // screen.
            forum.tieCounts++;
            postCountText.setText("帖子:" + forum.tieCounts);

            for (Map.Entry<Integer, ForumPostListFragment> entry : postFragments.entrySet()) {
                entry.getValue().reloadList();
            }
        }
    }

    private void sortTieTypes() {
        if (forum.tieTypes != null && forum.tieTypes.size() > 0) {

            // Sorts forum.tieTypes in place, ascending by orderNum. Both the tabs and getTieTypeId
            // read the list in this order. Example: orderNum values 3 and 1 compare as 2, so the
            // type with 1 comes first.
            Collections.sort(forum.tieTypes, new Comparator() {
                public int compare(Object o1, Object o2) {

                    PostType p1 = (PostType) o1;
                    PostType p2 = (PostType) o2;
                    return compareByOrderNum(p1, p2);
                }

                //按orderNum大小比较(从小到大)
                public int compareByOrderNum(PostType p1, PostType p2) {
                    return p1.orderNum - p2.orderNum;
                }
            });
        }
    }

    private void initViews() {

        connectView = findViewById(R.id.connect);
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReconnectClicked();
            }
        });

        forumContentView = findViewById(R.id.forum);

        headerView = (ViewGroup) findViewById(R.id.forum_header);

        iconImage = (ImageView) headerView.findViewById(R.id.img_icon);
        postCountText = (TextView) headerView.findViewById(R.id.txt_post_num);
        replyCountText = (TextView) headerView.findViewById(R.id.txt_reply_num);
        descText = (TextView) headerView.findViewById(R.id.txt_desc);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 吧主相关
                Intent intent = new Intent(ForumActivity.this, ForumOwnerActivity.class);
                intent.putExtra("forum", forum);
                if (null != forum) {
                    // The role list is cast to Serializable so it can be put into the intent as an
                    // extra.
                    intent.putExtra("owner_list", (Serializable) forum.apiTiebaRoleUserList);
                    intent.putExtra("rule_desc", forum.tiebaManagerRule);
                }
                startActivity(intent);
            }
        });

        tabLayout = headerView.findViewById(R.id.tab_layout);
        tabMoreButton = (Button) headerView.findViewById(R.id.tab_more_btn);
        tabMoreButton.setText(postStatus.getName());
        tabMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        scrollTabs = (ScrollTabpage) headerView.findViewById(R.id.scr_tabs);
        // Tabs must be set before the adapter below is attached, because getCount returns the tab
        // strip's count.
        setupTabs();

        scrollTabs.setOnSelectedListener(new ScrollTabpage.OnSelectedListener() {
            @Override
            public void onSelected(ScrollTabpage tabView, int index) {
                // Tab taps drive the pager, and the pager's onPageSelected syncs the strip back,
                // so both stay on the same index.
                postViewPager.setCurrentItem(index);
            }
        });

		postViewPager = (ViewPager) findViewById(R.id.post_viewpager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		postViewPager.setAdapter(pagerAdapter);

		postViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int position) {
				scrollTabs.setCurrentItemIndex(position);
				// Analytics records the tab name only for post-type tabs, not for the all-posts
				// tab at position 0.
				if (position > 0) {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("tag", scrollTabs.getTabText(position));
					AnalyticsUtil.logEventWithParams(ForumActivity.this, "click_forum_tag_tab", paramMap);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		findViewById(R.id.post_write).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWritePostClicked();
			}
		});

		showRightIcon(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtil.logEvent(ForumActivity.this, "click_forum_search", "M社_搜索点击");
				openSearch();
			}
		});

        // If the device is offline when the views are built, the content is hidden behind the
        // reconnect panel.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            showDisconnected();
        }
    }

	private void refreshForumInfo() {

		if (forum != null) {

			if (!StringUtil.isEmpty(forum.iconUrl)) {
                // A leading slash marks a relative path, which gets a fixed image host prepended;
                // any other value is loaded as given.
                if (forum.iconUrl.startsWith("/")){
                    ImageLoader.loadImage(this, "http://img.example" + forum.iconUrl, iconImage);
                } else {
                    ImageLoader.loadImage(this, forum.iconUrl, iconImage);
                }
			}
			postCountText.setText("帖子:" + forum.tieCounts);
			// The reply count is hidden when it is zero or negative, while the post count always
			// shows.
			replyCountText.setText(forum.replyCounts > 0 ? "回帖:" + forum.replyCounts : "");
			descText.setText(forum.brief);
		} else {
			postCountText.setText("");
			replyCountText.setText("");
			descText.setText("");
		}
	}

    private void setupTabs() {

        sortTieTypes();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Columns per row scale with screen width: under 480 pixels gives 2, 480 to 719 gives 3,
        // and 720 or more gives 4. For example, a 1080-pixel screen gives 4.
        int columns = screenWidth < 480 ? 2 : (screenWidth < 720 ? 3 : 4);

        ArrayList<String> tabs = new ArrayList<String>();
        // Tab 0 always lists all posts, so the strip has one tab more than there are post types.
        tabs.add("帖子");
        if (forum.tieTypes != null && forum.tieTypes.size() > 0) {
            for (PostType type : forum.tieTypes) {
                tabs.add(type.name);
            }
        }

        final String[] tabList = tabs.toArray(new String[tabs.size()]);
        scrollTabs.setTabs(tabList, columns);
    }

    /**
     * @param offset 垂直滑动距离
     * @return 是否改变了内容区的上边距
     */
    private boolean scrollHeader(int offset) {
        try {
            // Padding only moves while the content is visible and the current tab's fragment
            // exists. Any exception is printed and treated as not handled.
            if (offset != 0 && forumContentView.getVisibility() == View.VISIBLE) {
                int index = scrollTabs.getCurrentItemIndex();
                if (index < 0 || postFragments.get(index) == null) {
                    return false;
                }

                PullToRefreshListView listView = postFragments.get(index).getRefreshList();
                if (listView == null) {
                    return false;
                }

                // Nothing moves unless the pull-to-refresh view itself is unscrolled.
                if (listView.getScrollY() == 0) {

                    int topY = tabLayout.getTop();
                    int paddingY = forumContentView.getPaddingTop() + offset;

                    // Padding is clamped to the range from -tabLayout.getTop() to 0: at most the
                    // header above the tabs is hidden, and at least it is fully shown. Example:
                    // with the tab top at 200, padding at -150 and offset -80, the sum of -230 is
                    // clamped to -200.
                    if (paddingY < -topY) {
                        paddingY = -topY;
                    } else if (paddingY > 0) {
                        paddingY = 0;
                    }

                    // Upward drags collapse the header whenever the padding changes. Downward
                    // drags expand it only while the list's first row sits fully at the top, so
                    // the list scrolls back up before the header returns.
                    if (offset < 0) {
                        if (paddingY != forumContentView.getPaddingTop()) {
                            forumContentView.setPadding(0, paddingY, 0, 0);
                            // Returns true only when the padding really changed, so a drag that
                            // hits a clamp limit passes through to the list.
                            return true;
                        }
                    } else {
                        ListView pullListView = postFragments.get(index).getListView();
                        if (pullListView != null) {
                            View view = pullListView.getChildAt(0);
                            if (pullListView.getFirstVisiblePosition() == 0
                                    && view != null && view.getTop() == 0) {
                                if (paddingY != forumContentView.getPaddingTop()) {
                                    forumContentView.setPadding(0, paddingY, 0, 0);
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private int getTieTypeId(int position) {

            // Position 0 and any position past the end of the list map to -1. Any other position i
            // maps to the id of tieTypes[i - 1].
            if (position >= 1 && forum.tieTypes != null && position <= forum.tieTypes.size()) {
                return forum.tieTypes.get(position - 1).id;
            }

            return -1;
        }

        @Override
        public Fragment getItem(int position) {

            // Fragments are created once per position and then reused. The current sort order is
            // applied each time the pager asks for one.
            ForumPostListFragment fragment = postFragments.get(position);
            if (fragment == null) {
                int tieTypeId = getTieTypeId(position);
                fragment = new ForumPostListFragment(forum.id, tieTypeId, forum.name);
                postFragments.put(position, fragment);
            }

            fragment.setStatus(postStatus);
            return fragment;
        }

        @Override
        public int getCount() {
            return scrollTabs.getTabCount();
        }
    }

    /**
     * Looks up both panels again because on the forumId path initViews has not run yet, so these
     * fields may still be null.
     */
    private void showRetryPanel() {
        connectView = findViewById(R.id.connect);
        forumContentView = findViewById(R.id.forum);
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Still offline, loadForumById leaves the panel up again.
                onReconnectClicked();
                loadForumById();
            }
        });
        showDisconnected();
    }

    private void loadForumById() {

        if (!NetToolUtil.isNetworkAvailable(this)) {
            showRetryPanel();
            return;
        }

        // On success this builds the whole page; on this path it is the only place the views are
        // set up.
        ApiHolder.getCommunityApi().getForum(1, forumId, new ApiCallback2() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(Object result) {
                Forum forum = (Forum) result;
                onForumLoaded(forum);
            }

            private void onForumLoaded(Forum forum) {

                // Results that are null or arrive after finishing are ignored.
                if (!isFinishing() && forum != null) {

                    ForumActivity.this.forum = forum;
                    initViews();
                    refreshForumInfo();
                    setupTabs();

                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }

                    // The postType extra is read from the launching intent.
                    int postType = getIntent().getIntExtra("postType", -1);
                    selectPostType(postType);
                }
            }

            @Override
            public void onApiFailure(int i, String s) {
                if (!isFinishing()) {
                    ToastUtil.showToast(ForumActivity.this, s);
                    showRetryPanel();
                }
            }
        });
    }

    private void loadForumDetail() {

        // A quiet refresh: when offline or on failure, the forum from the extra stays on screen
        // with no message.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            return;
        }

        ApiHolder.getCommunityApi().getForum(1, forum.id, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                Forum forum = (Forum) result;
                onForumLoaded(forum);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            public void onForumLoaded(Forum forum) {

                if (!isFinishing() && forum != null) {

                    ForumActivity.this.forum = forum;

                    refreshForumInfo();
                    setupTabs();
                    // This path runs only after initViews in onCreate created the adapter.
                    pagerAdapter.notifyDataSetChanged();

                    int postType = getIntent().getIntExtra("postType", -1);
                    selectPostType(postType);
                }
            }

            @Override
            public void onApiFailure(int i, String s) {

            }
        });
    }

    private void selectPostType(int postType) {

        // A negative postType means no preselection. The page index is the type's list position
        // plus one, because page 0 is the all-posts tab. Example: type ids 5 and 9 with postType 9
        // select page 2.
        if (postType >= 0 && forum.tieTypes != null && forum.tieTypes.size() > 0) {

            // 未找到对应类型时选中第一个类型标签
            int index = 1;
            for (int i = 0; i < forum.tieTypes.size(); i++) {
                if (forum.tieTypes.get(i).id == postType) {
                    index = i + 1;
                    break;
                }
            }

            postViewPager.setCurrentItem(index);
        }
    }

    private void showDisconnected() {
        forumContentView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        connectView.setVisibility(View.GONE);
        forumContentView.setVisibility(View.VISIBLE);
    }

    private void onReconnectClicked() {

        // Switches panels only when the network is back; it does not reload any data itself.
        if (NetToolUtil.isNetworkAvailable(this)) {
            showContent();
        } else {
            ToastUtil.showToastResId(getApplicationContext(), R.string.connect_net);
        }
    }

    private void openSearch() {
        Intent intent = new Intent(this, PostSearchActivity.class);
        intent.putExtra("forum", forum);
        startActivity(intent);
    }

    private void onWritePostClicked() {

        // Blocks repeated taps while the permission check is in flight. Both callbacks clear the flag, but
        // only when the activity is not finishing.
        if (isSubmitting) {
            return;
        }

        AnalyticsUtil.logEvent(this, "write_post", null);
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "社区-板块-发帖");
            return;
        }

        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, getString(R.string.connect_net));
            return;
        }

        isSubmitting = true;

        // The permission result decides whether the write screen opens. Request code 0 routes that
        // screen's result to onActivityResult.
        ApiHolder.getCommunityApi().getPostPermission(
                forum.id,
                0L, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                PostCanComment permission = (PostCanComment) result;
                onCanCommentLoaded(permission);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            private void onCanCommentLoaded(PostCanComment permission) {

                if (!isFinishing()) {

                    isSubmitting = false;
                    if (permission != null) {

                        // A canSubmitCode of 1 permits posting; any other value shows canSubmitMsg
                        // if present. A null permission just clears the flag.
                        if (permission.canSubmitCode == 1) {

                            Intent intent = new Intent(ForumActivity.this, WritePostActivity.class);
                            intent.putExtra("forumId", forum.id);
                            intent.putExtra("forumName",(Serializable)forum.name);
                            intent.putExtra("canChangeForum", true);
                            startActivityForResult(intent, 0);
                        } else {
                            if (null != permission.canSubmitMsg) {
                                ToastUtil.showToast(ForumActivity.this, permission.canSubmitMsg);
                            }
                        }
                    }
                }
            }

            @Override
            public void onApiFailure(int i, String s) {

                if (!isFinishing()) {
                    isSubmitting = false;

                    ToastUtil.showToast(ForumActivity.this, s);
                }
            }
        });
    }

    private void showSortDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_post_status, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_full);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is three quarters of the screen width, for example 810 pixels on a 1080-pixel
        // screen.
        params.width = (int) (DensityUtil.getScreenWidth(this) * 0.75f);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // Preselects the radio button that matches the current sort order, so the dialog opens
        // with it checked.
        if (postStatus == ForumPostListFragment.PostStatus.NewestReply) {
            radioGroup.check(R.id.radio_newest_reply);
        } else if (postStatus == ForumPostListFragment.PostStatus.NewestPublish) {
            radioGroup.check(R.id.radio_newest_publish);
        } else if (postStatus == ForumPostListFragment.PostStatus.Best) {
            radioGroup.check(R.id.radio_best);
        } else if (postStatus == ForumPostListFragment.PostStatus.Recommend) {
            radioGroup.check(R.id.radio_recommend);
        } else if (postStatus == ForumPostListFragment.PostStatus.Hot) {
            radioGroup.check(R.id.radio_hot);
        }

        // One listener serves every option: it stores the chosen order, logs an event and closes
        // the dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.radio_newest_reply:
                        setPostStatus(ForumPostListFragment.PostStatus.NewestReply);
                        AnalyticsUtil.logEvent(ForumActivity.this,"click_forum_newest_reply",null);
                        break;
                    case R.id.radio_newest_publish:
                        setPostStatus(ForumPostListFragment.PostStatus.NewestPublish);
                        AnalyticsUtil.logEvent(ForumActivity.this,"click_forum_newest_post",null);
                        break;
                    case R.id.radio_best:
                        setPostStatus(ForumPostListFragment.PostStatus.Best);
                        AnalyticsUtil.logEvent(ForumActivity.this,"click_forum_best_post",null);
                        break;
                    case R.id.radio_recommend:
                        setPostStatus(ForumPostListFragment.PostStatus.Recommend);
                        AnalyticsUtil.logEvent(ForumActivity.this,"click_forum_recommend_post",null);
                        break;
                    case R.id.radio_hot:
                        setPostStatus(ForumPostListFragment.PostStatus.Hot);
                        AnalyticsUtil.logEvent(ForumActivity.this,"click_forum_week_hotest",null);
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.radio_newest_reply).setOnClickListener(listener);
        view.findViewById(R.id.radio_newest_publish).setOnClickListener(listener);
        view.findViewById(R.id.radio_best).setOnClickListener(listener);
        view.findViewById(R.id.radio_recommend).setOnClickListener(listener);
        view.findViewById(R.id.radio_hot).setOnClickListener(listener);
    }

    /**
     * Updates the label and pushes the order to every fragment created so far. Fragments created
     * later get it from getItem.
     */
    private void setPostStatus(ForumPostListFragment.PostStatus postStatus) {
        this.postStatus = postStatus;
        tabMoreButton.setText(this.postStatus.getName());
        for(Map.Entry<Integer, ForumPostListFragment> entry : postFragments.entrySet()) {
            ForumPostListFragment fragment = entry.getValue();
            if(fragment != null) {
                fragment.setStatus(postStatus);
            }
        }

    }
}
