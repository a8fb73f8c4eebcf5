/*
 * Shows the detail page of one resource project group, identified by the groupId extra. initViews
 * wires the header views and creates a PagedListController whose fetchPage calls loadItems.
 * loadItems requests one page, binds the header from the group returned with page 1, and passes
 * the items back through the controller's callback. The two collect buttons share a single
 * favourite state, which toggleCollect sends to the server and mirrors in likedCount. The collapse
 * state of the app bar drives a fading title bar, and a spinning loading overlay covers the page
 * until the first response or failure.
 */
package com.dallevex.sylavio.activity.resource;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.list.PagedListController;
import com.dallevex.sylavio.activity.list.recyclerView.RecyclerItemView;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AspectRatioImageView;
import com.sylavio.app.widget.recyclerview.AppBarStateChangeListener;
import com.sylavio.app.widget.recyclerview.PullToRefreshRecyclerView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.util.StringUtil;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItem;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItemResponse;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @包类名: com.dallevex.sylavio.activity.resource
 * @类描述: 资源项目列表详情页面
 */
public class ResourceProjectDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private RelativeLayout topLayout, titleBar;
    private PullToRefreshRecyclerView recyclerView;
    private PagedListController listAdapter;
    /**
     * The two collect buttons always take the same selected state, and either one toggles it.
     */
    private ImageView backButton, authorAvatar, collectButton, collectButton2;
    private TextView authorText, readCountText, countText, likePeopleText, titleText, descText;
    /**
     * A local copy of the group's like count: bindGroup seeds it, and each successful collect or
     * uncollect moves it by one without refetching.
     */
    private int likedCount;
    private AspectRatioImageView coverImage;
    /**
     * Set to 0 when the intent carries no "groupId"; every request on this page uses it.
     */
    private long groupId;
    private AppBarLayout appBar;
    /**
     * Ensures markProjectGroupRead is sent at most once per activity instance, on the first list
     * response that arrives while the user is logged in.
     */
    private boolean subscribed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_project_detail_activity);
        groupId = getIntent().getLongExtra("groupId", 0);
        initViews();
    }


    public void initViews() {
        titleBar = (RelativeLayout) findViewById(R.id.rl_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (PullToRefreshRecyclerView) findViewById(R.id.recyclerView);
        descText = (TextView) findViewById(R.id.tv_desc);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        coverImage = (AspectRatioImageView) findViewById(R.id.tv_icon);
        authorAvatar = (ImageView) findViewById(R.id.profile);
        collectButton = (ImageView) findViewById(R.id.iv_collect);
        collectButton2 = (ImageView) findViewById(R.id.iv_collect2);
        authorText = (TextView) findViewById(R.id.tv_author);
        readCountText = (TextView) findViewById(R.id.tv_read);
        countText = (TextView) findViewById(R.id.tv_count);
        likePeopleText = (TextView) findViewById(R.id.tv_like_people);
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        backButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        collectButton2.setOnClickListener(this);
        setSupportActionBar(toolbar);
        recyclerView.setCanRefresh(false);
        getSupportActionBar().setTitle("");
        // The title bar fades in only when the app bar is fully collapsed; the expanded state and
        // every in-between state hide it.
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {
                    setTitleBarVisible(false);
                } else if (state == State.COLLAPSED) {
                    setTitleBarVisible(true);
                } else {
                    setTitleBarVisible(false);
                }
            }
        });
        // The overlay is shown only when a network is available, so an offline start shows no
        // spinner while the first request runs.
        if (NetToolUtil.isNetworkAvailable(getApplicationContext()))
            showLoading();
        // fetchPage hands every page request to loadItems, and every item is rendered with the
        // resource-project view type; the chained calls hide headers and call refresh(true) on the
        // controller.
        listAdapter = new PagedListController(this, recyclerView) {
            @Override
            public void fetchPage(int page, LoadCallback callback) {
                loadItems(page, callback);
            }

            @Override
            public int getItemType(ListItem item) {
                return RecyclerItemView.VIEW_TYPE_RESOURCE_PROJECT;
            }

        }.self().setHeadersHidden(true).refresh(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a user event for this group on every resume, the first one included, and then
        // redraws the list so its rows reflect any changes made on other screens.
        ApiHolder.getUserApi().reportUserEvent(1, 110, groupId, MyApplication.getInstance().getLoginUserId());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Fills the header from the group; everything runs in one try block, so an exception such as
     * Color.parseColor rejecting a bad color string skips the remaining fields, including the
     * tags.
     */
    public void bindGroup(final ResourceProjectGroup group) {
        try {
            if (group.authorIcon != null) {
                ImageLoader.loadProfile(this, group.authorIcon, authorAvatar);
            }
            ImageLoader.loadImage(this, group.headerImage, coverImage);
            likedCount = group.totalLikedCount;
            descText.setText(group.introduction);
            titleText.setText(group.title);
            authorText.setText(group.authorName);
            // totalPvCount is unboxed with intValue, so a null value throws and is caught by the
            // handler below.
            readCountText.setText(GameUtils.formatCount(group.totalPvCount.intValue(),
                    getResources().getString(R.string.read_count)));
            countText.setText(GameUtils.formatCount(group.total,
                    getResources().getString(R.string.read_count)));
            // A liked value above 0 counts as already collected, and both buttons start in that
            // state.
            collectButton.setSelected(group.liked > 0);
            collectButton2.setSelected(group.liked > 0);
            likePeopleText.setText(String.format("%s人收藏", GameUtils.formatCount(likedCount,
                    getResources().getString(R.string.read_count))));
            // An empty background color is replaced with a default, so the top area, the list and
            // the title bar always get a color.
            if (StringUtil.isEmpty(group.backgroundColor)) {
                group.backgroundColor = "#502E4F";
            }
            if (group.backgroundColor != null) {
                topLayout.setBackgroundColor(Color.parseColor(group.backgroundColor));
                recyclerView.setBackgroundColor(Color.parseColor(group.backgroundColor));
                titleBar.setBackgroundColor(Color.parseColor(group.backgroundColor));
            }
            // Up to four tags fill the fixed slots attrs1 to attrs4 in order, and any tags after
            // the fourth are ignored; with 2 tags only attrs1 and attrs2 are made visible and the
            // others are left as they were.
            if (group.tags != null && group.tags.size() != 0) {
                if (group.tags.size() >= 1) {
                    String text1 = group.tags.get(0).name;
                    TextView textView = (TextView) findViewById(R.id.attrs1);
                    textView.setText(text1);
                    textView.setVisibility(View.VISIBLE);
                }
                if (group.tags.size() >= 2) {
                    String text2 = group.tags.get(1).name;
                    TextView textView = (TextView) findViewById(R.id.attrs2);
                    textView.setText(text2);
                    textView.setVisibility(View.VISIBLE);
                }
                if (group.tags.size() >= 3) {
                    String text3 = group.tags.get(2).name;
                    TextView textView = (TextView) findViewById(R.id.attrs3);
                    textView.setText(text3);
                    textView.setVisibility(View.VISIBLE);
                }
                if (group.tags.size() >= 4) {
                    String text4 = group.tags.get(3).name;
                    TextView textView = (TextView) findViewById(R.id.attrs4);
                    textView.setText(text4);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * page is passed through unchanged to the request and to every callback.onLoaded call; a
     * non-empty page reports (true, false), an empty or missing result reports (true, true), and a
     * failure reports (false, true), always with no groups in the last two cases.
     */
    private void loadItems(final int page, final PagedListController.LoadCallback callback) {
        ApiHolder.getResourceApi().getProjectGroupItem(groupId, page, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object response) {
                handleResponse((ApiResponse<ResourceProjectGroupItemResponse>) response);
            }

            public void handleResponse(ApiResponse<ResourceProjectGroupItemResponse> response) {
                try {
                    // Responses that arrive after the activity starts finishing are dropped, so no
                    // views are touched and no callback runs.
                    if (!isFinishing()) {
                        hideLoading();
                        // The app bar is revealed once any response arrives, whether or not it
                        // holds data.
                        if (appBar.getVisibility() == View.GONE)
                            appBar.setVisibility(View.VISIBLE);
                        if (!subscribed&&MyApplication.getInstance().isLoggedIn()){
                            subscribed = true;
                            ApiHolder.getResourceApi().markProjectGroupRead(groupId);
                        }
                        if (response != null && response.getResult() != null) {
                            ResourceProjectGroupItemResponse g = response.getResult();
                            List<ResourceProjectGroupItem> items = g.items;
                            ResourceProjectGroup group = g.group;
                            // Only the first page's group binds the header, so later pages do not
                            // reset the colors, the texts or likedCount.
                            if (group != null && page == 1) {
                                bindGroup(group);
                            }
                            List<PagedListController.ItemGroup> groups = new ArrayList<PagedListController.ItemGroup>();
                            if (items != null && items.size() > 0) {
                                // All items of one page are wrapped in a single ItemGroup.
                                PagedListController.ItemGroup itemGroup = new PagedListController.ItemGroup();
                                itemGroup.items = new ArrayList<ListItem>();
                                itemGroup.items.addAll(items);
                                groups.add(itemGroup);
                                callback.onLoaded(true, false, page, groups);
                            } else {
                                callback.onLoaded(true, true, page, null);
                            }
                        } else {
                            callback.onLoaded(true, true, page, null);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onApiFailure(int code, String message) {
                // The failure path also removes the overlay, so the spinner does not keep running
                // after an error.
                if (!isFinishing()) {
                    hideLoading();
                    if (message != null) {
                        ToastUtil.showToast(getApplicationContext(), message);
                    }
                    callback.onLoaded(false, true, page, null);
                }
            }

            // Requests made by this page count as canceled once the activity is finishing.
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            closePage();
        } else if (view == collectButton || view == collectButton2) {
            // The new state is the inverse of the tapped button's current state, which is the same
            // on both buttons.
            boolean collect = !view.isSelected();
            toggleCollect(groupId, collect);
        }
    }

    /**
     * A user who is not logged in is sent to login and nothing is requested. Otherwise the
     * server's answer decides the outcome: on code 200 both buttons switch, and the count moves by
     * one (for example 12 becomes 13 on collect), while any other code only shows the server's
     * message.
     */
    public void toggleCollect(final long groupId, final boolean collect) {
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "资源详情页");
        } else {
            ApiHolder.getResourceApi().storeProjectGroup(groupId, collect, new ApiCallback2() {
                @Override
                public void onApiSuccess(Object response) {
                    handleResponse((ApiResponse<Object>) response);
                }

                public void handleResponse(ApiResponse<Object> messageResponse) {
                    if (!isFinishing() && messageResponse.getCode() == 200) {
                        ToastUtil.showToast(getApplicationContext(), messageResponse.getMsg());
                        collectButton.setSelected(collect);
                        collectButton2.setSelected(collect);
                        if (collect) {
                            likedCount++;
                            likePeopleText.setText(String.format("%s人收藏", GameUtils.formatCount(likedCount,
                                    getResources().getString(R.string.read_count))));
                            // The extra user event is reported only when collecting, not when
                            // uncollecting.
                            ApiHolder.getUserApi().reportUserEvent(5, 110, groupId, MyApplication.getInstance().getLoginUserId());
                        } else {
                            likedCount--;
                            likePeopleText.setText(String.format("%s人收藏", GameUtils.formatCount(likedCount,
                                    getResources().getString(R.string.read_count))));
                        }
                    } else {
                        if (!isFinishing() && messageResponse.getMsg() != null) {
                            ToastUtil.showToast(getApplicationContext(), messageResponse.getMsg());
                        }
                    }
                }

                @Override
                public void onApiFailure(int code, String message) {
                    if (!isFinishing()) {
                        ToastUtil.showToast(getApplicationContext(), message);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }
            });
        }
    }

    /**
     * Both fade animations are created on first use and then reused for every later call.
     */
    Animation showAnimation;
    Animation hideAnimation;

    /**
     * Showing restarts the 600ms fade-in on every call, even if the bar is already visible. Hiding
     * runs a 300ms fade-out only when the bar is currently visible, and sets it to GONE at the
     * end. fillAfter keeps the final alpha after each fade.
     */
    public void setTitleBarVisible(boolean visible) {
        if (visible) {
            if (showAnimation == null) {
                showAnimation = new AlphaAnimation(0, 1);
                showAnimation.setFillAfter(true);
                showAnimation.setDuration(600);
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        titleBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        titleBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            titleBar.startAnimation(showAnimation);
        } else {
            if (titleBar.getVisibility() == View.VISIBLE) {
                if (hideAnimation == null) {
                    hideAnimation = new AlphaAnimation(1, 0);
                    hideAnimation.setFillAfter(true);
                    hideAnimation.setDuration(300);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            titleBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                titleBar.startAnimation(hideAnimation);
            }
        }
    }

    /**
     * The overlay is inflated once and added on top of the activity's content FrameLayout; later
     * calls only show or hide it.
     */
    View loadingView;
    ImageView loadingImage;

    public void showLoading() {
        try {
            if (loadingView == null) {
                loadingView = LayoutInflater.from(this).inflate(R.layout.loading_view, null);
                loadingImage = (ImageView) loadingView.findViewById(R.id.img);
                ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content)).addView(loadingView);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                // The spinner animation is loaded afresh on each show, with a linear interpolator
                // so it turns at a steady speed.
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                loadingImage.startAnimation(operatingAnim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if showLoading never created the overlay; the change goes through
     * runOnUiThread, so it lands on the UI thread whichever thread calls this.
     */
    public void hideLoading() {
        try {
            if (loadingView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        loadingImage.clearAnimation();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls super, which already finishes the activity, and then closePage, which finishes it
     * again through the same path as the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closePage();
    }

    private void closePage() {
        finish();
    }
}
