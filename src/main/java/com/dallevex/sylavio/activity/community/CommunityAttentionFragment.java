/*
 * Shows the feed of followed users' posts inside the community tabs: a pull-to-refresh list with
 * page-by-page loading, a not-logged-in panel, a no-data panel and a header of up to four
 * recommended users. A refresh first asks for recommended users. When some come back, the header
 * is shown and the list is filled with one batch of hot posts. Otherwise the header is dropped and
 * followed posts load from page 1. Load-more continues the followed-post paging through the shared
 * pageIndex and hasMore fields, and each list fill writes into the shared posts list that the
 * inner adapter reads. Visibility changes and onResume decide when a refresh starts, and
 * skipNextRefresh suppresses one refresh after a recommended user's page is opened.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.ConnectFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.mine.UserMixtureSearchActivity;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserRecommand;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class CommunityAttentionFragment extends ConnectFragment {
    private PostListAdapter adapter;
    private View notLoginLayout;
    private View noDataLayout;
    /**
     * Inner list of the pull-to-refresh widget; it holds the adapter, the recommendation header
     * and the load-more callback.
     */
    private PullToRefreshListView.MyListView listView;
    private PullToRefreshListView pullToRefreshListView;

    private Activity activity;
    /**
     * Next followed-posts page to request. A value of 1 makes the next successful response replace
     * the list instead of appending to it, and each successful followed-posts response advances it
     * by one.
     */
    private int pageIndex;
    /**
     * True only when the last followed-posts page came back full (20 items); hot posts set it
     * false, so load-more then stops with a toast.
     */
    private boolean hasMore;
    /**
     * Backing data for PostListAdapter; null until the first successful response, and the adapter
     * treats null as an empty list.
     */
    private ArrayList<Post> posts;
    /**
     * Set at the end of initViews; setUserVisibleHint ignores visibility changes until then,
     * because the views and adapter it touches are not created yet.
     */
    private boolean initialized;
    /**
     * Optional parent tab; when set, refreshParentState calls its releaseContent.
     */
    private CommunityFragment tabCallback;
    /**
     * Set when a recommended user's home page is opened, so the onResume on return does not
     * restart the refresh; onResume clears it again.
     */
    private boolean skipNextRefresh;
    /**
     * Latest recommended users, replaced whole on each non-empty recommendation response and read
     * by slot index in bindRecommendItem.
     */
    private List<UserItem> recommendUsers = new ArrayList<>();
    /**
     * Recommendation header added to listView; null when no header is attached, and built on
     * demand by showRecommendHeader.
     */
    View recommendHeaderView;
    /**
     * Parent of the four recommended-user slots inside the header; cleared together with the
     * header.
     */
    LinearLayout contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment machinery adds the
        // returned view itself.
        return inflater.inflate(
                R.layout.community_attention_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // initViews finds its views through getView(), so it must run here, after onCreateView has
        // produced the layout.
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logged on every visible hint, even before the views are ready.
            AnalyticsUtil.logEvent(getContext(), "community_tabs_visible/我的关注", "");
        }
        // setUserVisibleHint can arrive before onActivityCreated; without this guard the adapter
        // and layouts used below would still be null.
        if (!initialized) {
            return;
        }
        if (isVisibleToUser) {
            if (NetToolUtil.isNetworkAvailable(activity)) {
                if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                    // A refresh starts only when nothing is shown yet, when the login prompt is
                    // still up (the user has since logged in), or when the host's community tip is
                    // showing; otherwise the loaded list is kept. This branch assumes the host
                    // activity is MainActivity.
                    if (adapter.getCount() == 0 || notLoginLayout.getVisibility() == View.VISIBLE || ((MainActivity) activity).isCommunityTipShown()) {
                        refreshParentState();
                        notLoginLayout.setVisibility(View.GONE);
                        // startRefreshing leads to the OnRefreshListener set in initViews, which
                        // does the actual loading.
                        pullToRefreshListView.startRefreshing();
                    }
                } else {
                    notLoginLayout.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    refreshParentState();
                }
            } else if (adapter.getCount() == 0) {
                // Offline with an empty list falls back to the base fragment's connect view;
                // offline with data keeps the list on screen.
                showDefaultConnectView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                // Refreshes on every resume while this tab is visible, except for the one resume
                // that follows opening a recommended user's page.
                if (getUserVisibleHint() && !skipNextRefresh) {
                    if (notLoginLayout.getVisibility() == View.VISIBLE) {
                        notLoginLayout.setVisibility(View.GONE);
                    } else if (noDataLayout.getVisibility() == View.VISIBLE) {
                        noDataLayout.setVisibility(View.GONE);
                    }
                    refreshParentState();
                    pullToRefreshListView.startRefreshing();
                }
                // Cleared whether or not a refresh was skipped, so the flag only ever suppresses a
                // single resume.
                skipNextRefresh = false;
            } else {
                notLoginLayout.setVisibility(View.VISIBLE);
                refreshParentState();
            }
        } else if (adapter.getCount() == 0) {
            refreshParentState();
            showDefaultConnectView();
        }
    }

    /**************************************************private methods**************************************************/

    private void initViews() {
        // The base class's connect (offline) view gets a white background when it exists.
        View v = getConnectLayout();
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
        }
        // Retry from the offline view repeats the network and login checks before it starts a
        // refresh.
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    hideConnectView();
                    if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                        pullToRefreshListView.startRefreshing();
                    } else {
                        notLoginLayout.setVisibility(View.VISIBLE);
                        refreshParentState();
                    }
                } else {
                    showNoNetToast();
                }
            }
        });
        notLoginLayout = getView().findViewById(R.id.not_login_layout);
        notLoginLayout.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.gotoLogin(getActivity(), null, "社区-关注列表");
            }
        });
        noDataLayout = getView().findViewById(R.id.no_data_layout);
        noDataLayout.findViewById(R.id.btn_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                    // Opens the user search screen and passes the userType extra value 19 as it
                    // stands.
                    startActivity(new Intent(activity, UserMixtureSearchActivity.class).putExtra("userType", 19));
                } else {
                    CommonUtils.gotoLogin(getActivity(), null, "社区-关注列表");
                }
            }
        });
        // Divider height of 5 dp, converted to pixels for the current screen density.
        int margin = DensityUtil.dpToPx(activity, 5);
        pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.ptr_listview);
        listView = pullToRefreshListView.getrefreshableView();
        listView.setDividerHeight(margin);
        adapter = new PostListAdapter();
        listView.setAdapter(adapter);
        // From this point setUserVisibleHint may use the views and the adapter.
        initialized = true;

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    hideConnectView();
                    if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                        // A refresh always goes through the recommendation request first, and its
                        // callback chooses between hot posts and followed posts. Each branch that
                        // does not load must call onRefreshComplete itself, or the header stays in
                        // its loading state.
                        loadRecommendUsers(true, false);
                    } else {
                        pullToRefreshListView.onRefreshComplete();
                        notLoginLayout.setVisibility(View.VISIBLE);
                        refreshParentState();
                    }
                } else {
                    pullToRefreshListView.onRefreshComplete();
                    showNoNetToast();
                }
            }
        });
        listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    hideConnectView();
                    if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                        // Load-more asks for another followed-posts page only while the last page
                        // was full; otherwise it ends the load-more state and tells the user there
                        // is nothing more.
                        if (hasMore) {
                            loadPosts(false);
                        } else {
                            listView.onLoadMoreComplete();
                            ToastUtil.showSingleToast(activity, "没有更多关注内容了");
                        }
                    } else {
                        listView.onLoadMoreComplete();
                        notLoginLayout.setVisibility(View.VISIBLE);
                        refreshParentState();
                    }
                } else {
                    listView.onLoadMoreComplete();
                    showNoNetToast();
                }
            }
        });
    }

    /**
     * Requests one followed-posts page of 20 at pageIndex. fromRefresh only picks the analytics
     * event; whether the list is replaced depends on pageIndex being 1.
     */
    private void loadPosts(final boolean fromRefresh) {
        if (fromRefresh) {
            AnalyticsUtil.logEventWithParams(activity, "m_attention_pulldown_refresh", null);
        } else {
            AnalyticsUtil.logEventWithParams(activity, "m_attention_pullup_loadmore", null);
        }

        ApiHolder.getCommunityApi().getFollowPosts(pageIndex, 20, new ApiCallback2() {
            @Override
            public boolean isCanceled() {
                // Responses that arrive after the fragment is detached are dropped.
                return !isAdded();
            }

            @Override
            public void onApiSuccess(Object result) {
                handlePostList((PostList) result);
            }

            @Override
            public void onApiFailure(int errorType, String msg) {
                if (isAdded()) {
                    // Toasts through the application context, then ends both indicators, since
                    // either a refresh or a load-more could have started this request.
                    Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                    listView.onLoadMoreComplete();
                    pullToRefreshListView.onRefreshComplete();
                }
            }

            public void handlePostList(PostList result) {
                if (isAdded()) {
                    // A page counts as the last one unless it holds exactly 20 items: 20 gives
                    // hasMore true, and 13 or 0 gives false.
                    hasMore = (result != null && result.items != null && result.items.size() == 20);
                    if (posts == null) {
                        posts = new ArrayList<Post>();
                    } else if (pageIndex == 1) {
                        posts.clear();
                    }
                    if (result != null && result.items != null && result.items.size() > 0) {
                        posts.addAll(result.items);
                    }
                    // Advanced even on an empty page, so the next load-more asks for the following
                    // page; after a refresh loads page 1 this field becomes 2.
                    pageIndex++;
                    adapter.notifyDataSetChanged();
                    // Both loading indicators end here because this handler serves both the
                    // pull-down refresh and load-more.
                    listView.onLoadMoreComplete();
                    pullToRefreshListView.onRefreshComplete();
                    // The no-data panel reflects the whole list, not just this page.
                    if (posts.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }
                    refreshParentState();
                }
            }
        });
    }

    /**
     * Called whenever this tab changes what it shows: it hides MainActivity's community tip and
     * lets the parent tab release its content.
     */
    private void refreshParentState() {
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).hideCommunityTip();
        }
        if (tabCallback != null) {
            tabCallback.releaseContent();
        }
    }

    /**
     * Marks the post read so the adapter shows it in the read colors on its next bind, then opens
     * the detail screen. A post without a tieba is only marked read and opens nothing.
     */
    private void openPost(Post post) {
        if (post != null) {
            AnalyticsUtil.logEventWithParams(activity, "m_attention_view_post", null);
            AnalyticsUtil.logEventWithParams(activity, "m_all_view_post", null);
            PostReadHistory.getInstance().markRead(post);
            if (post.tieba != null) {
                Intent intent;
                // typeId 1 selects TopicDetailActivity; any other value, including null, selects
                // VFansTopicDetailActivity.
                if (post.tieba.typeId != null && post.tieba.typeId == 1) {
                    intent = new Intent(activity, TopicDetailActivity.class);
                } else {
                    intent = new Intent(activity, VFansTopicDetailActivity.class);
                }
                intent.putExtra("postId", String.valueOf(post.id));
                intent.putExtra("forumId", post.tieba.id);
                startActivity(intent);
            }
        }
    }

    /**
     * 显示推荐用户
     */
    private void showRecommendHeader() {
        //加数据
        try {
            // A header object that exists but is no longer counted among the list's headers is
            // dropped, so the block below builds and adds a new one instead of binding into a
            // detached view.
            if (listView.getHeaderViewsCount() < 1 && recommendHeaderView != null) {
                removeRecommendHeader();
            }
            // Built only once per attached header, with four fixed slots each inflated from
            // friend_list_item; later calls only rebind.
            if (recommendHeaderView == null) {
                recommendHeaderView = LayoutInflater.from(activity).inflate(R.layout.community_attention_add_friend, null);
                contentLayout = (LinearLayout) recommendHeaderView.findViewById(R.id.content);
                TextView tvChange = (TextView) recommendHeaderView.findViewById(R.id.tv_change);
                // The slot count 4 must match the bind loop below, and users past the fourth are
                // never shown.
                for (int i = 0; i < 4; i++) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.friend_list_item, null);
                    contentLayout.addView(view);
                }
                //换一换
                tvChange.setOnClickListener(new View.OnClickListener() {
                    // The swap button refetches only recommendations (isChangeOther true), so the
                    // post list stays as it is unless that response comes back empty.
                    @Override
                    public void onClick(View v) {
                        //需要请求服务端
                        loadRecommendUsers(false, true);
                    }
                });
                listView.addHeaderView(recommendHeaderView);
            }
            // Rebinds every slot on each call, so new recommendations replace old ones and slots
            // without a user are hidden.
            for (int i = 0; i < 4; i++) {
                //bind data
                bindRecommendItem(i);
            }
        } catch (Exception e) {
            // Any exception while building or binding the header is printed and otherwise ignored,
            // and the list stays usable.
            e.printStackTrace();
        }
    }

    /**
     * 关闭推荐用户
     */
    private void removeRecommendHeader() {
        // Nulling both fields makes the next showRecommendHeader build a fresh header.
        if (recommendHeaderView != null) {
            listView.removeHeaderView(recommendHeaderView);
            contentLayout.removeAllViews();
            contentLayout = null;
            recommendHeaderView = null;
        }
    }

    /**
     * Fills one header slot from recommendUsers at the same index. When the list is shorter than
     * the slot index, the slot's content is hidden: with two users, slots 2 and 3 are hidden. An
     * item whose user is null is made visible but keeps the name, picture and listeners bound to
     * it before.
     */
    private void bindRecommendItem(int position) {
        View v = contentLayout.getChildAt(position);
        final UserItem up;
        if (recommendUsers.size() > position) {
            up = recommendUsers.get(position);
        } else {
            up = null;
        }
        if (v != null && up != null) {
            v.findViewById(R.id.rl_content).setVisibility(View.VISIBLE);
            TextView tvName = (TextView) v.findViewById(R.id.name);
            TextView tvSignature = (TextView) v.findViewById(R.id.signature);
            final Button btnAttention = (Button) v.findViewById(R.id.btn_attention);
            ImageView profile = (ImageView) v.findViewById(R.id.profile);
            if (up.user != null) {
                final UserInfo user = up.user;
                if (user.avatarUrl != null) {
                    ImageLoader.loadProfile(activity, user.avatarUrl, profile);
                } else {
                    profile.setImageResource(R.drawable.user_profile_default);
                }
                // The name is styled with the permission flag true only when permItemCodeStr is
                // non-empty.
                UserBadgeHelper.applyUserName(activity, tvName, up.user, (up.user != null && !TextUtils.isEmpty(up.user.permItemCodeStr)),true, true, true, null);
                // friend == 1 is the only value treated as already following; any other value, or
                // no relation at all, shows the yellow follow button.
                if (up.userRela != null && up.userRela.friend == 1) {
                    btnAttention.setText("已关注");
                    btnAttention.setBackgroundResource(R.drawable.corner_bg_grey);
                } else {
                    btnAttention.setText("关注");
                    btnAttention.setBackgroundResource(R.drawable.corner_bg_yellow);
                }
                btnAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads up.userRela at click time, so a follow that succeeded after
                        // binding is seen here and is not sent again.
                        if (up.userRela != null && up.userRela.friend == 1) {
                            ToastUtil.showToast(activity.getApplication(), "你已关注");
                        } else {
                            followUser(up, btnAttention);
                        }
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Set before leaving, so onResume on return keeps the current list and
                            // header.
                            skipNextRefresh = true;
                            Intent intent = new Intent(getContext(), UserHomePageActivity.class);
                            intent.putExtra("userId", user.getUserId());
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tvSignature.setText(user.signature);
            }
        } else if (v!=null){
            v.findViewById(R.id.rl_content).setVisibility(View.GONE);
        }
    }

    /**
     * 获取类似用户列表
     */
    private void loadRecommendUsers(final boolean fromRefresh, final boolean isChangeOther) {
        // Fetches recommended users. fromRefresh is only passed on to loadPosts for analytics.
        // With isChangeOther true, a non-empty result updates just the header. An empty or missing
        // result removes the header and restarts followed posts from page 1 on either path.
        ApiHolder.getUserApi().getRecommendUsers(new ApiCallback2<ApiResponse<UserRecommand>>() {
            @Override
            public void onApiSuccess(ApiResponse<UserRecommand> result) {
                handleRecommendResponse(result);
            }

            public void handleRecommendResponse(ApiResponse<UserRecommand> response) {
                if (isAdded()) {
                    if (response != null && response.getResult() != null && response.getResult().recommendList != null && response.getResult().recommendList.size() > 0) {
                        recommendUsers.clear();
                        recommendUsers.addAll(response.getResult().recommendList);
                        showRecommendHeader();
                        if (!isChangeOther) {//不是换一换的话才需要加载热门帖子
                            loadHotPosts();
                        }
                    } else {
                        removeRecommendHeader();
                        // Reset before loading, so the followed-posts handler replaces the list
                        // instead of appending to it.
                        pageIndex = 1;
                        loadPosts(fromRefresh);
                    }
                }
            }

            @Override
            public void onApiFailure(int errorType, String msg) {
                if (isAdded()) {
                    ToastUtil.showToast(activity.getApplicationContext(), msg);
                    // Ends both indicators, because this request serves the pull-down refresh and
                    // the swap button alike.
                    listView.onLoadMoreComplete();
                    pullToRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public boolean isCanceled() {
                // Never cancelled here; the handlers check isAdded themselves before touching any
                // view.
                return false;
            }
        });
    }

    /**
     * 获取热门帖子
     */

    private void loadHotPosts() {
        // Requests one batch of up to 10 hot posts from page 1, with no paging for this list.
        ApiHolder.getCommunityApi().getHotPosts(1, 10, new ApiCallback2() {
            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onApiSuccess(Object result) {
                handlePostList((PostList) result);
            }

            @Override
            public void onApiFailure(int errorType, String msg) {
                if (isAdded()) {
                    ToastUtil.showToast(activity.getApplicationContext(), msg);
                    listView.onLoadMoreComplete();
                    pullToRefreshListView.onRefreshComplete();
                }
            }

            public void handlePostList(PostList result) {
                if (isAdded()) {
                    // An empty or missing result leaves the current posts and hasMore untouched; a
                    // non-empty one replaces the whole list and stops load-more.
                    if (result != null && result.items != null && result.items.size() > 0) {
                        hasMore = false;
                        if (posts == null) {
                            posts = new ArrayList<Post>();
                        }
                        posts.clear();
                        posts.addAll(result.items);
                    }
                    // The no-data panel and pageIndex are left as they were; only the list and the
                    // indicators are updated.
                    adapter.notifyDataSetChanged();
                    listView.onLoadMoreComplete();
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Sends a follow request for the recommended user. On success the item gets a fresh relation
     * with friend 1, so later binds and clicks treat it as followed, and the button switches to
     * the grey followed style.
     */
    private void followUser(final UserItem up, final Button btnAttention) {
        ApiHolder.getUserApi().followUser(1, up.user.userId, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handleFollowResponse((ApiResponse) result);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void handleFollowResponse(ApiResponse response) {
                if (isAdded()) {
                    // A delivered but unsuccessful response only shows its message and leaves the
                    // button unchanged.
                    if (response.isSuccess()) {
                        UserRelative relative = new UserRelative();
                        relative.friend = 1;
                        up.userRela = relative;
                        btnAttention.setText("已关注");
                        btnAttention.setBackgroundResource(R.drawable.corner_bg_grey);
                    } else {
                        ToastUtil.showToast(activity.getApplicationContext(), response.getMsg());
                    }
                }
            }

            @Override
            public void onApiFailure(int errorType, String msg) {
                if (isAdded()) {
                    ToastUtil.showToast(activity.getApplicationContext(), msg);
                }
            }
        });
    }

    /**************************************************inner class**************************************************/
    private class PostListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getPost(position);
        }

        @Override
        public int getCount() {
            // posts stays null until the first load, and that counts as an empty list.
            return posts == null ? 0 : posts.size();
        }

        public Post getPost(int position) {
            // Positions out of range, or any position before the first load, give null, and both
            // getView and openPost accept that.
            return (posts != null && position >= 0 && position < posts.size()) ? posts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PostViewHolder holder;
            // View holder pattern: view lookups happen once per inflated row, and later binds
            // reuse the holder stored in the tag.
            if (convertView == null) {
                holder = new PostViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_post_hot, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.replyCountText = (TextView) convertView.findViewById(R.id.like); // 回复
                holder.viewCountText = (TextView) convertView.findViewById(R.id.look); // 浏览量
                holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                holder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
                holder.pic1 = (ImageView) convertView.findViewById(R.id.pic1);
                holder.pic2 = (ImageView) convertView.findViewById(R.id.pic2);
                holder.pic3 = (ImageView) convertView.findViewById(R.id.pic3);
                holder.titleLayout = convertView.findViewById(R.id.title_layout);
                convertView.setTag(holder);
            } else {
                holder = (PostViewHolder) convertView.getTag();
            }
            final Post post = getPost(position);
            // A null post leaves the recycled row's earlier contents in place; only the click
            // listener below is rebound.
            if (post != null) {
                // Read posts get the muted title and summary colors, and both branches set colors,
                // so a recycled row never keeps the wrong read state.
                if (PostReadHistory.getInstance().isRead(post)) {
                    holder.title.setTextColor(getResources().getColor(R.color.post_title_color_read));
                    holder.desc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                } else {
                    holder.title.setTextColor(getResources().getColor(R.color.post_title_color));
                    holder.desc.setTextColor(getResources().getColor(R.color.post_brief_color));
                }
                holder.titleLayout.setVisibility(View.VISIBLE);
                // The hot tag is requested only when the post is not also marked best; each other
                // flag is tested against 1.
                ForumPostListFragment.setTitleWithTags(activity, holder.title, post.title, false, post.best == 1, post.recommend == 1, post.image == 1, post.hotest == 1 && post.best != 1, post.referenceResourceFlag == 1);
                TopicSpans.appendTopics(activity, holder.title, post.topics);
                if (post.user != null) {
                    UserBadgeHelper.applyUserNameToViews(activity, holder.name, holder.title, post.user, post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr), false, true, true, null);
                    ImageLoader.loadProfile(activity, post.user.getAvatarUrl(), holder.icon);
                    holder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.logEventWithParams(activity, "m_user_icon_click", null);
                            Intent intent = new Intent(activity, UserHomePageActivity.class);
                            intent.putExtra("userId", post.user.getUserId());
                            startActivity(intent);
                        }
                    });

                    // The auth badge shows only when the user has an image URL; otherwise it is
                    // hidden, so a recycled row does not keep an old badge.
                    if (!StringUtil.isEmpty(post.user.authTypeImgUrl)) {
                        holder.authTypeImage.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(activity, post.user.authTypeImgUrl, holder.authTypeImage);
                    } else {
                        holder.authTypeImage.setVisibility(View.GONE);
                    }
                } else {
                    // Without a user, the avatar, its click action and the badge are reset; the
                    // name view is left as it was.
                    holder.icon.setImageResource(R.drawable.user_profile_default);
                    holder.icon.setOnClickListener(null);
                    holder.authTypeImage.setVisibility(View.GONE);
                }
                holder.time.setText(DateUtil.formatRelative(post.createTime));
                // Plain text first, then replaced by the emoticon-rendered version when that
                // conversion yields non-empty text.
                holder.desc.setText(post.blankContent);
                SpannableString emoticonString = EmoticonManager.getInstance().toSpannableFixedSize(activity, post.blankContent, post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr));
                if (emoticonString != null && emoticonString.length() > 0) {
                    holder.desc.setText(emoticonString);
                }
                holder.replyCountText.setText(GameUtils.formatCount(post.replyCounts, "%1$s"));
                holder.viewCountText.setText(GameUtils.formatCount(post.pvCounts, "%1$s"));

                if (post.imageList != null && post.imageList.size() > 0) {
                    holder.picLayout.setVisibility(View.VISIBLE);
                    // Picture size is worked out once per holder and reused by later binds of that
                    // row.
                    if (holder.picWidth <= 0) {
                        // Measures the row at exactly the screen width, with an exact height spec
                        // of 0, only to learn picLayout's width before any layout pass has run.
                        convertView.measure(View.MeasureSpec.makeMeasureSpec(DensityUtil.getScreenWidth(getActivity()), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
                        int w = holder.picLayout.getMeasuredWidth();
                        int margin = DensityUtil.dpToPx(getActivity(), 8);
                        // Three square pictures share the width minus two 8 dp gaps: at a density
                        // of 3 each gap is 24 px, so a 1080 px layout width gives (1080 - 48) / 3
                        // = 344 px.
                        holder.picWidth = (w - margin * 2) / 3;
                        LinearLayout.LayoutParams pic1Params = new LinearLayout.LayoutParams(holder.picWidth, holder.picWidth);
                        holder.pic1.setLayoutParams(pic1Params);
                        // pic2 and pic3 share one params object that carries the left gap; pic1
                        // has no gap.
                        LinearLayout.LayoutParams picNextParams = new LinearLayout.LayoutParams(holder.picWidth, holder.picWidth);
                        picNextParams.setMargins(margin, 0, 0, 0);
                        holder.pic2.setLayoutParams(picNextParams);
                        holder.pic3.setLayoutParams(picNextParams);
                    }
                    // Each bind starts from one picture and shows the second and third only when
                    // they have a URL, so a row never keeps pictures from a recycled post.
                    holder.pic1.setVisibility(View.VISIBLE);
                    holder.pic2.setVisibility(View.GONE);
                    holder.pic3.setVisibility(View.GONE);
                    // smallImageUrl is preferred and imageUrl is the fallback; with neither, the
                    // first slot is hidden.
                    if (!StringUtil.isEmpty(post.imageList.get(0).smallImageUrl)) {
                        ImageLoader.loadImage(activity, post.imageList.get(0).smallImageUrl, holder.pic1, true);
                    } else if (!StringUtil.isEmpty(post.imageList.get(0).imageUrl)) {
                        ImageLoader.loadImage(activity, post.imageList.get(0).imageUrl, holder.pic1, true);
                    } else {
                        holder.pic1.setVisibility(View.GONE);
                    }
                    if (post.imageList.size() > 1) {
                        if (!StringUtil.isEmpty(post.imageList.get(1).smallImageUrl)) {
                            holder.pic2.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(1).smallImageUrl, holder.pic2, true);
                        } else if (!StringUtil.isEmpty(post.imageList.get(1).imageUrl)) {
                            holder.pic2.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(1).imageUrl, holder.pic2, true);
                        }
                    }
                    if (post.imageList.size() > 2) {
                        if (!StringUtil.isEmpty(post.imageList.get(2).smallImageUrl)) {
                            holder.pic3.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(2).smallImageUrl, holder.pic3, true);
                        } else if (!StringUtil.isEmpty(post.imageList.get(2).imageUrl)) {
                            holder.pic3.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(2).imageUrl, holder.pic3, true);
                        }
                    }
                } else {
                    holder.picLayout.setVisibility(View.GONE);
                }

                // The forum label is clickable only when typeId is known: 1 opens ForumActivity
                // with the whole tieba object, and any other value opens VFansActivity with its
                // id.
                if (post.tieba != null && post.tieba.typeId != null) {
                    holder.type.setText(post.tieba.name);
                    holder.type.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            if (post.tieba.typeId == 1) {
                                intent = new Intent(activity, ForumActivity.class);
                                intent.putExtra("forum", post.tieba);
                            } else {
                                intent = new Intent(activity, VFansActivity.class);
                                intent.putExtra("groupId", post.tieba.id);
                            }
                            startActivity(intent);
                        }
                    });
                } else {
                    // Posts without a typed tieba get the fixed placeholder label and no click
                    // action.
                    holder.type.setText("xx贴吧");
                    holder.type.setOnClickListener(null);
                }
            }
            // Rebound on every bind, even for a null post, so a recycled row never opens the
            // previous post.
            convertView.findViewById(R.id.post_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mutes the tapped row's colors at once, ahead of the read mark that openPost
                    // records for later binds.
                    if (post != null) {
                        TextView tvTitle = (TextView) v.findViewById(R.id.title);
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.post_title_color_read));
                        }
                        TextView tvDesc = (TextView) v.findViewById(R.id.desc);
                        if (tvDesc != null) {
                            tvDesc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                        }
                    }
                    openPost(post);
                }
            });
            return convertView;
        }

        /**
         * Cached views for one row; picWidth stays 0 until the first post with pictures is bound
         * to that row.
         */
        class PostViewHolder {
            ImageView icon;
            TextView name, time, title, desc, type, replyCountText, viewCountText;
            LinearLayout picLayout;
            ImageView pic1, pic2, pic3;
            View titleLayout;
            ImageView authTypeImage;
            int picWidth = 0;
        }
    }
}
