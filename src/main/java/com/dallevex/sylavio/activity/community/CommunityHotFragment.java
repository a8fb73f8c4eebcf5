/*
 * Shows hot community posts in a pull-to-refresh list, topped by a header that holds a looping
 * banner of image ads and a one-row grid of text-link ads. onActivityCreated calls initViews,
 * which wires the list listeners; setTab then starts the first refresh. Each refresh or load-more
 * goes through loadData, which requests both ad slots and then a page of posts. The loaders write
 * into the shared listState (page, hasMore, posts), which PostListAdapter reads directly, so every
 * change to posts is followed by notifyDataSetChanged. A first load, or a refresh of an empty
 * list, uses the paged endpoint; a refresh of a non-empty list prepends random hot posts instead.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.AdViewHolder;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.mycontribute.ContributeUtil;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AdViews;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoScrollViewPager;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.AdInfo;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostAd;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Needs its host activity to be a MainActivity, because onActivityCreated casts getActivity() to
 * that type.
 */
public class CommunityHotFragment extends BaseFragment {
    /**
     * Set in onActivityCreated and null before it; used as the context for inflation, analytics,
     * image loading and intents.
     */
    private MainActivity activity;
    /**
     * Built from activity in onActivityCreated; createBannerHeader and PostListAdapter.getView
     * inflate through it, so both must run after that point.
     */
    LayoutInflater inflater;
    /**
     * Pull-to-refresh wrapper around listView; a refresh ends through onRefreshComplete, or
     * through completeWithTip on the random-posts path.
     */
    private com.sylavio.app.widget.pulltorefresh.PullToRefreshListView recommendList;
    /**
     * Inner list with a load-more footer; its positions include header views, so the item click
     * handler subtracts them before indexing posts.
     */
    private com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.MyListView listView;
    private PostListAdapter postAdapter;
    /**
     * Current tab; only Recommend is ever set here, and buildTabParams uses it for the analytics
     * parameters in openPost.
     */
    private PostType postType;
    /**
     * Empty LinearLayout added to the list as a header; bannerView is put into it by whichever ad
     * load succeeds first, and its child count check stops a second add.
     */
    private LinearLayout headerContainer;
    /**
     * Shared by the adapter and both post loaders. Its page and hasMore default to 0 and false
     * until a refresh sets them to 1 and true.
     */
    private PostListState listState = new PostListState(PostType.Recommend);
    /**
     * Inflated once in createBannerHeader; holds the banner pager, the dot row and the ad grid,
     * and is only attached to the list once an ad load succeeds.
     */
    private View bannerView;
    /**
     * Replaced by a new instance on every successful banner load.
     */
    private BannerPagerAdapter bannerAdapter;
    private AutoScrollViewPager bannerPager;
    private String pageTag;
    /**
     * Holds one indicator ImageView per banner ad, or none when there is a single ad.
     */
    private LinearLayout dotLayout;

    // connect view
    private LinearLayout connectView;
    private View contentHolder;

    /**
     * Ad slot passed to AdFeedLoader when inserting ads into page 1 of the list.
     */
    private int adSlotId = 82 ;

    /**
     * Text-link ad grid inside bannerView; loadBottomAds sets its column count to the number of
     * ads.
     */
    private GridView bottomGrid;
    private AdGridAdapter gridAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates without a parent, so the root's layout_ attributes are not applied; child views
        // are looked up later in initViews through getView().
        return inflater.inflate(R.layout.community_hot_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired here instead of in onCreateView because initViews needs both getView()
        // and the activity.
        activity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(activity);
        // Must follow the two assignments above, since createBannerHeader and PostListAdapter use
        // activity and inflater.
        initViews();
    }

    private void initViews() {
        connectView = (LinearLayout) getView().findViewById(R.id.connect_view);
        TextView content = (TextView) getView().findViewById(R.id.connnet_desc);
        content.setText(activity.getResources().getString(R.string.no_wifi_map));
        // The retry button in the no-network panel goes through the same path as a pull-down
        // gesture.
        getView().findViewById(R.id.reflash).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        recommendList.startRefreshing();
                    }
                });
        contentHolder = getView().findViewById(R.id.content_holder);
        // A 5dp gap converted to pixels, used as the divider height between rows.
        int itemSpace = DensityUtil.dpToPx(getActivity(), 5);

        recommendList = (PullToRefreshListView) getView().findViewById(R.id.recommend_list);
        listView = recommendList.getrefreshableView();
        listView.setDividerHeight(itemSpace);

        // The adapter keeps the listState reference, not a copy, so whatever the loaders put into
        // listState.posts shows after notifyDataSetChanged.
        postAdapter = new PostListAdapter(listState);
        // Builds bannerView and the banner and grid widgets but does not attach them; they only
        // enter the list once ads arrive.
        createBannerHeader();
        headerContainer = new LinearLayout(activity);
        // The header is added before setAdapter, which older ListView versions require for
        // addHeaderView.
        listView.addHeaderView(headerContainer);

        listView.setAdapter(postAdapter);
        // A pull-down resets paging and reloads with refresh set to true; offline, it closes the
        // spinner at once and shows the no-network message.
        recommendList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (NetToolUtil.isNetworkAvailable(getActivity())){
                    listState.page = 1;
                    listState.hasMore = true;
                    loadData(PostType.Recommend, true);
                } else {
                    recommendList.onRefreshComplete();
                    ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });

        // Load-more only requests when online and hasMore is true; every other branch calls
        // onLoadMoreComplete itself, since no request callback will.
        listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(getActivity())) {
                    if (listState.hasMore) {
                        loadData(PostType.Recommend, false);
                    } else {
                        listView.onLoadMoreComplete();
                        ToastUtil.showSingleToast(getActivity(), "没有更多推荐了");
                    }
                } else {
                    listView.onLoadMoreComplete();
                    ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Converts the list position to a post index; with one header view, tapping list
                // position 3 opens post 2.
                position -= listView.getHeaderViewsCount();
                // Footer taps give a position at or past the count and are ignored; header taps
                // give a negative index, for which getPost returns null.
                if (postAdapter.getCount() > position) {
                    final Post post = postAdapter.getPost(position);
                    if (post != null) {
                        // Recolors the tapped row to the read colors at once; the next bind picks
                        // the same colors from PostReadHistory, which openPost updates.
                        TextView colorTv = (TextView)view.findViewById(R.id.title);
                        if(colorTv != null) {
                            colorTv.setTextColor(getResources().getColor(R.color.post_title_color_read));
                        }
                        colorTv = (TextView)view.findViewById(R.id.desc);
                        if(colorTv != null) {
                            colorTv.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                        }
                        openPost(post);
                    }
                }
            }
        });
        // Runs last, because it may start a refresh that relies on the listeners registered above.
        setTab(PostType.Recommend);
    }

    /**
     * Shows the list only for Recommend; an empty or missing post list there starts a refresh, and
     * entering the tab logs an analytics event.
     */
    private void setTab(PostType type) {
        this.postType = type;
        recommendList.setVisibility(type == PostType.Recommend ? View.VISIBLE : View.INVISIBLE);

        if (type == PostType.Recommend && (listState.posts == null || listState.posts.size() == 0)) {
            recommendList.startRefreshing();
        }
        if (type == PostType.Recommend) {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_recommend", null);
        }
    }

    /**
     * Builds analytics parameters; only Recommend adds a tab entry, so other types yield an empty
     * map.
     */
    private Map<String, String> buildTabParams(PostType postType) {
        Map<String, String> params = new HashMap<String, String>();
        if (postType == PostType.Recommend) {
            params.put("tab", "推荐");
        }
        return params;
    }

    /**
     * Logs the view, marks the post read, then opens a detail screen only when the post has a
     * tieba. A typeId of exactly 1 opens TopicDetailActivity; a null or other typeId opens
     * VFansTopicDetailActivity. A post without a tieba is marked read but opens nothing.
     */
    private void openPost(final Post post) {
        if (post != null) {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_view_post", buildTabParams(postType));
            AnalyticsUtil.logEventWithParams(activity, "m_all_view_post", null);
            PostReadHistory.getInstance().markRead(post);
            Intent intent;
            if (post.tieba != null) {
                // typeId is checked for null before the comparison with 1 unboxes it.
                if (post.tieba.typeId != null && post.tieba.typeId == 1) {
                    intent = new Intent(activity, TopicDetailActivity.class);
                } else {
                    intent = new Intent(activity, VFansTopicDetailActivity.class);
                }
                // The post id is sent as a string and the forum id as the tieba's own id value.
                intent.putExtra("postId", String.valueOf(post.id));
                intent.putExtra("forumId", post.tieba.id);
                startActivity(intent);
            }
        }
    }

    /**
     * Every call also re-requests both ad slots. A refresh while posts are already shown uses
     * loadRecommendPosts; a first load, a refresh of an empty list and every load-more use
     * loadPagedPosts. For example, a pull-down with 30 posts shown fetches random hot posts, while
     * a pull-up fetches page listState.page.
     */
    private void loadData(PostType postType, boolean refresh) {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            loadBanners();
            loadBottomAds();
            if (postType == PostType.Recommend) {
                if (refresh && listState.posts != null && listState.posts.size() > 0) {
                    loadRecommendPosts(refresh);
                } else {
                    loadPagedPosts(refresh);
                }
            }
        } else {
            ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * 加载推荐帖子
     */
    private void loadRecommendPosts(final boolean refresh) {
        // loadData only reaches this with refresh true, so the pull-up event branch is not taken
        // on the current call path.
        if (refresh) {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_pulldown_refresh", buildTabParams(PostType.Recommend));
        } else {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_pullup_loadmore", buildTabParams(PostType.Recommend));
        }
        // The random endpoint takes no page number; isCanceled drops the response once the
        // fragment is detached.
        ApiHolder.getCommunityApi().getRandomHotPosts(new ApiCallback2() {
            @Override
            public void onApiSuccess(Object object) {
                handlePostList((PostList) object);
            }

            @Override
            public void onApiFailure(int responseCode, String responseMessage) {
                // After detach the views may be gone, so failures are dropped.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(MyApplication.getInstance(), responseMessage,
                        Toast.LENGTH_SHORT).show();
                // Both completions are called because the request may have come from either a
                // pull-down or a pull-up.
                listView.onLoadMoreComplete();
                recommendList.onRefreshComplete();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            // Puts only posts whose ids are not already listed at the front, in server order, and
            // counts them. With existing ids 1, 2, 3 and a response of 3, 4, 5, post 3 is dropped,
            // newCount is 2 and the list becomes 4, 5, 1, 2, 3. When the list is empty, all items
            // are appended and newCount stays 0.
            void handlePostList(PostList postList) {

                if (!isAdded()) {
                    return;
                }
                // Captures the page before it is incremented below, so the check further down sees
                // the page this response belongs to.
                int page = listState.page;
                if (listState.posts == null) {
                    listState.posts = new ArrayList<Post>();
                }
                int newCount = 0;
                if (postList != null && postList.items != null && postList.items.size() > 0) {
                    if (listState.posts.size() > 0) {
                        newCount = postList.items.size();
                        Collection<Post> repeat = new HashSet<>();
                        for (Post item : postList.items) {
                            for (Post post : listState.posts) {
                                if (post.id == item.id) {
                                    repeat.add(item);
                                    newCount--;
                                    break;
                                }
                            }
                        }
                        postList.items.removeAll(repeat);
                        listState.posts.addAll(0, postList.items);
                    } else {
                        listState.posts.addAll(postList.items);
                        newCount = 0;
                    }
                    // Ads are inserted only for page 1: AdFeedLoader gets the adapter, the live
                    // list and position 4 when there are more than four posts, otherwise -1.
                    if (listState.page == 1) {
                        if(listState.posts.size() > 4) {
                            new AdFeedLoader().loadPostAd(CommunityHotFragment.this, adSlotId,
                                    postAdapter, listState.posts, 4);
                        } else {
                            new AdFeedLoader().loadPostAd(CommunityHotFragment.this, adSlotId,
                                    postAdapter, listState.posts, -1);
                        }
                    }
                    // The page only advances when the response had items, so an empty response
                    // leaves the next request on the same page.
                    listState.page++;
                }
                postAdapter.notifyDataSetChanged();

                if (page == 1) {
                    // On page 1 the stack-from-bottom flag is switched on and back off;
                    // setStackFromBottom asks for a layout when the value changes, so the list is
                    // laid out again.
                    if (!listView.isStackFromBottom()) {
                        listView.setStackFromBottom(true);
                    }
                    listView.setStackFromBottom(false);
                }
                listView.onLoadMoreComplete();
                // Ends the refresh with a tip showing newCount in a coloured HTML font span,
                // passing 1500 as the duration; for example, two new posts show the number 2.
                recommendList.completeWithTip(Html.fromHtml(String.format("为您拉到了<font color=\"#ffac2b\">%d</font>条新帖子", newCount)), 1500);
            }
        });
    }

    /**
     * 分页加载帖子
     */
    private void loadPagedPosts(final boolean refresh) {
        // Every paged load hides the no-network panel before requesting.
        connectView.setVisibility(View.GONE);
        if (refresh) {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_pulldown_refresh", buildTabParams(PostType.Recommend));
        } else {
            AnalyticsUtil.logEventWithParams(activity, "m_hot_pullup_loadmore", buildTabParams(PostType.Recommend));
        }
        // Requests 20 posts for listState.page, read at call time; the refresh listener has
        // already reset it to 1 for a pull-down.
        ApiHolder.getCommunityApi().getHotPosts(listState.page, 20, new ApiCallback2() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(Object object) {
                handlePostList((PostList) object);
            }

            // Unlike the random-posts path, the page is captured before the isAdded check, but it
            // is used the same way further down.
            void handlePostList(PostList postList) {
                int page = listState.page;
                if (!isAdded()) {
                    return;
                }
                // hasMore is true only when exactly 20 items came back: 20 items allow another
                // load-more, 13 items or a null response mark the last page.
                listState.hasMore = postList != null && postList.items != null && postList.items.size() == 20;

                // Page 1 replaces the list, so a refresh clears the old posts; later pages are
                // added after them.
                if (listState.posts == null) {
                    listState.posts = new ArrayList<Post>();
                } else if (listState.page == 1) {
                    listState.posts.clear();
                }
                if (postList != null && postList.items != null && postList.items.size() > 0) {
                    // Appends each new post whose id is not already listed, keeping server order.
                    // If the server's pages shift and page 2 repeats a post from page 1, that post
                    // is skipped.
                    if (listState.posts.size() > 0) {
                        for (Post item : postList.items) {
                            boolean has = false;
                            for (Post post : listState.posts) {
                                if (post.id == item.id) {
                                    has = true;
                                    break;
                                }
                            }
                            if (!has) {
                                listState.posts.add(item);
                            }
                        }
                    } else {
                        listState.posts.addAll(postList.items);
                    }
                    // Same ad placement as the random-posts path: position 4 when more than four
                    // posts are listed, otherwise -1, and only for page 1.
                    if (listState.page == 1) {
                        if(listState.posts.size() > 4) {
                            new AdFeedLoader().loadPostAd(CommunityHotFragment.this, adSlotId,
                                    postAdapter, listState.posts, 4);
                        } else {
                            new AdFeedLoader().loadPostAd(CommunityHotFragment.this, adSlotId,
                                    postAdapter, listState.posts, -1);
                        }
                    }
                    listState.page++;
                }
                postAdapter.notifyDataSetChanged();

                if (page == 1) {
                    if (!listView.isStackFromBottom()) {
                    }
                    listView.setStackFromBottom(false);
                }

                // Both completions are called, since either gesture may have started this load;
                // this path closes the refresh without a tip.
                listView.onLoadMoreComplete();
                recommendList.onRefreshComplete();
            }

            @Override
            public void onApiFailure(int responseCode, String responseMessage) {
                if (!isAdded()) {
                    return;
                }
                // Shows the server's message through the application context, so the toast does
                // not depend on this fragment's activity.
                Toast.makeText(MyApplication.getInstance(), responseMessage,
                        Toast.LENGTH_SHORT).show();

                listView.onLoadMoreComplete();
                recommendList.onRefreshComplete();
            }
        });
    }

    /**
     * 创建头部banner
     */
    private View createBannerHeader() {
        // The banner is one sixth of the screen height; a 1920px-tall screen gives a 320px banner.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int bannerHeight = screenHeight / 6;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
        bannerView = inflater.inflate(R.layout.community_top_banner_item_layout, null);
        bannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
        dotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
        bottomGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
        // On API level 10 and below the grid gets a fixed background colour and, when it has
        // layout params, a height of 30dp.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            bottomGrid.setBackgroundColor(Color.parseColor("#fffbe9"));
            if(bottomGrid.getLayoutParams()!=null) {
                bottomGrid.getLayoutParams().height = DensityUtil.dpToPx(activity,30);
            }
        }
        gridAdapter = new AdGridAdapter(activity);
        bottomGrid.setAdapter(gridAdapter);

        // A grid tap acts only when the ad has a non-empty orgUrl: it logs an event named with the
        // ad's name, reports a stat and hands the link to CommonUtils.handleLink.
        bottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdInfo ad = (AdInfo)gridAdapter.getItem(position);
                if(ad != null && !StringUtil.isEmpty(ad.getOrgUrl())) {
                    AnalyticsUtil.logEvent(activity, "community_hot_list_ad_txt_link/" + ad.getName(), "community_top_ad_txt_link");
                    GameUtils.reportStat(activity, 2, ad.getId(), 300, 1);
                    CommonUtils.handleLink(activity, ad.getOrgUrl());
                }
            }
        });

        // The pager scrolls every 4000 and loops; the looping pages themselves come from
        // BannerPagerAdapter, which adds a copy of an ad at each end.
        bannerPager.setLayoutParams(params);
        bannerPager.setInterval(4000L);
        bannerPager.setCycle(true);
        bannerPager.setBorderAnimation(true);
        bannerPager.setStopScrollWhenTouch(true);
        bannerPager.setSlideBorderMode(1);
        // Callers use the bannerView field; the returned view is that same object.
        return bannerView;
    }

    /**
     * 更新指示点
     */
    private void updateIndicator(int index) {
        // Resets every dot to normal, then focuses the one at index. An index past the last dot
        // makes getChildAt return null, and the resulting exception is caught and printed. With a
        // single ad there are no dots, so nothing changes.
        try {
            if (null != dotLayout) {
                int count = dotLayout.getChildCount();
                if(count > 0) {
                    for (int i = 0; i < count; i++) {
                        ImageView imageView = (ImageView) dotLayout.getChildAt(i);
                        imageView.setImageResource(R.drawable.indicator_normal);
                    }
                    ImageView imageView = (ImageView) dotLayout.getChildAt(index);
                    imageView.setImageResource(R.drawable.indicator_focus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDots(List<AdInfo> list) {
        // A null or empty list leaves the current dots as they are; a one-ad list clears them and
        // adds none.
        if(null != dotLayout && list != null && list.size() > 0) {
            dotLayout.removeAllViews();
            if(list.size() > 1) {
                for(int i = 0; i < list.size(); i++) {
                    ImageView imageView = new ImageView(activity);
                    if (i == 0) {
                        imageView.setImageResource(R.drawable.indicator_focus);
                    } else {
                        imageView.setImageResource(R.drawable.indicator_normal);
                    }
                    // Each dot gets 4dp of padding on its left and right; the first dot starts
                    // focused, matching the first real banner page.
                    imageView.setPadding(ContributeUtil.dpToPx(activity, 4.0F), 0, ContributeUtil.dpToPx(activity, 4.0F), 0);
                    dotLayout.addView(imageView);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restarts banner scrolling and rebinds the rows, so posts opened from another screen
            // show the read colours.
            bannerPager.startAutoScroll();
            postAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops banner scrolling while the fragment is not in front; onResume restarts it.
            bannerPager.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the zero-based ad index from BannerPagerAdapter.onPageSelected, parses it from its
     * first parameter's string form and moves the focused dot. For example, selecting page 2
     * passes 1 and focuses the second dot.
     */
    class IndexCallback implements Executable {

        @Override
        public void execute(Object... params) {
            if (params != null) {
                Integer index = Integer.valueOf(params[0].toString());
                if (index != null) {
                    updateIndicator(index);
                }
            }
        }
    }

    /**
     * Wraps n ads in n + 2 pages, with a copy of the last ad in front and a copy of the first at
     * the end; onPageSelected jumps from a copy to the real page, so swiping past either end
     * loops.
     */
    class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Holds the ads copied in by setBannerData; page positions map to it with an offset of
         * one.
         */
        private List<AdInfo> ads;

        private Activity activity;
        /**
         * One ImageView per page, created up front in refreshPages; destroyItem removes a view
         * from the pager but keeps it here for the next instantiateItem.
         */
        private LinkedList<View> pageViews;

        private ViewPager pager;

        /**
         * Called with the zero-based index of the selected ad.
         */
        private Executable listener;
        private String pageTag;

        public BannerPagerAdapter(Activity activity, String pageTag, ViewPager pager, Executable listener) {
            this.ads = new ArrayList<AdInfo>();
            this.pageViews = new LinkedList<View>();
            this.activity = activity;
            this.pager = pager;
            this.listener = listener;
            this.pageTag = pageTag;

            // Registers itself for page changes, replacing the earlier listener; since loadBanners
            // builds a new adapter per load, the newest adapter handles page events.
            pager.setOnPageChangeListener(this);
        }


        /**
         * A null or empty list is ignored, so the pages already shown stay.
         */
        public void setBannerData(List<AdInfo> data) {
            if (data != null && data.size() > 0) {
                this.ads.clear();
                this.ads.addAll(data);
                refreshPages();
            }
        }

        /**
         * Rebuilds every page: ads A, B, C give pages C, A, B, C, A. A single ad A gives three
         * pages of A.
         */
        private void refreshPages() {
            if (ads.size() > 0) {
                pageViews.clear();

                AdInfo lastInfo = ads.get(ads.size() - 1);
                addPageView(lastInfo);

                for (AdInfo adInfo : ads) {
                    addPageView(adInfo);
                }

                addPageView(ads.get(0));
            }
            notifyDataSetChanged();
        }

        /**
         * Pages are offset by one from ads because of the leading copy, which shows the last ad.
         * An out-of-range position is caught and returns null, and the click handler ignores a
         * null result.
         */
        public AdInfo getAdAt(int position) {
            // With three ads, position 0 maps to C and position 2 maps to ads[1], which is B.
            AdInfo adInfo = null;
            try {
                adInfo = position == 0 ? ads.get(ads.size() - 1) : ads.get(position - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return adInfo;
        }

        /**
         * Each page view takes the ad's id as its view id, and its image is loaded from the ad's
         * image URL.
         */
        public void addPageView(AdInfo adInfo) {

            String picUrl = adInfo.getImgUrl();
            int bannerId = adInfo.getId();
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setId(bannerId);
            ImageLoader.loadImage(activity, picUrl, imageView);

            pageViews.add(imageView);
        }

        @Override
        public int getCount() {
            // The count includes both copy pages, so it is the number of ads plus two.
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Pages are the stored views themselves, so the key object and the view are the same
            // instance.
            return view.equals(object);
        }

        /**
         * Adds the prebuilt view for this position and binds a click listener that maps the
         * position back to an ad through getAdAt. A tap does anything only when that ad has a
         * non-empty orgUrl.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = pageViews.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdInfo info = getAdAt(position);
                    if(info != null && !StringUtil.isEmpty(info.getOrgUrl())) {
                        AnalyticsUtil.logEvent(activity, "community_hot_list_ad_image_link/" + info.getName(), "community_top_ad_image_link");
                        GameUtils.reportStat(activity, 2, info.getId(), 300, 1);
                        CommonUtils.handleLink(activity, info.getOrgUrl());
                    }
                }
            });
            ViewPager pager = (ViewPager) container;
            pager.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            // The cast holds because addPageView only creates ImageViews.
            ImageView imageView = (ImageView) object;
            pager.removeView(imageView);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * With n ads the pages run from 0 to n + 1. Landing on page 0 jumps without animation to
         * page n, and landing on page n + 1 jumps to page 1. For three ads, page 0 becomes page 3
         * and reports index 2; page 4 becomes page 1 and reports index 0.
         */
        @Override
        public void onPageSelected(int position) {
            int index = position;
            if(pageViews.size() > 1) {
                if (position < 1) {
                    index = ads.size();
                    pager.setCurrentItem(index, false);
                } else if (position > ads.size()) {
                    index = 1;
                    pager.setCurrentItem(index, false);
                }
            }
            // Page p shows ad p - 1, so the listener gets the zero-based ad index.
            if (listener != null && index >= 1) {
                listener.execute(index - 1);
            }
        }

    }



    /**
     * Reads listState.posts directly and has two row types: PostAd items, which are type 0, and
     * every other post, which is type 1.
     */
    class PostListAdapter extends BaseAdapter {
        private PostListState state;

        @Override
        public Object getItem(int position) {
            return getPost(position);
        }

        PostListAdapter(PostListState state) {
            this.state = state;
        }

        @Override
        public int getCount() {
            // A null state or null list counts as empty.
            return state == null || state.posts == null ? 0 : state.posts
                    .size();
        }

        /**
         * Returns null for any position outside the list, so callers such as the item click
         * handler can pass header or footer positions.
         */
        public Post getPost(int position) {
            return state != null && state.posts != null && position >= 0
                    && position < state.posts.size() ? state.posts
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getPost(position);
            int type = 1;
            // A null post is not a PostAd, so it falls through to type 1.
            if (obj instanceof PostAd) {
                type = 0;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, so the ListView only hands back a
            // convertView of the same type; each branch relies on that when it casts the view's
            // tag.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case 0:
                    final PostAd ad = (PostAd) getPost(position);
                    AdViewHolder adViewHolder;
                    if (convertView == null) {
                        adViewHolder = new AdViewHolder();
                        // Ad rows are a RelativeLayout built in code, with the ad view created
                        // inside it using 85 and margins of 10; the holder is kept in the tag for
                        // reuse.
                        convertView = new RelativeLayout(activity);

                        adViewHolder.adView = AdViews.createAdView(activity,
                                (ViewGroup) convertView, 85, 10, 10, 10, 10);
                        convertView.setTag(adViewHolder);
                    } else {
                        adViewHolder = (AdViewHolder) convertView.getTag();
                    }
                    // The ad image is reloaded on every bind, passing 15.f as its last argument.
                    adViewHolder.adView.loadAd(activity,
                            ad.imgUrl, 15.f);

                    // Records an impression stat on every bind, so an ad scrolled back into view
                    // is recorded again; a click records a stat with 2 and then opens the ad's
                    // link.
                    GameUtils.recordUserStat(activity, 1, ad.adCode, 300, 1, null );
                    adViewHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameUtils.recordUserStat(activity, 2, ad.adCode, 300, 1, null );
                            CommonUtils.handleLink(activity, ad.linkUrl);
                        }
                    });
                    break;
                case 1:

                    PostHolder postHolder;
                    if (convertView == null) {
                        postHolder = new PostHolder();
                        convertView = inflater.inflate(R.layout.item_community_post_hot, null);

                        postHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        postHolder.name = (TextView) convertView.findViewById(R.id.name);
                        postHolder.time = (TextView) convertView.findViewById(R.id.time);
                        postHolder.title = (TextView) convertView.findViewById(R.id.title);
                        postHolder.desc = (TextView) convertView.findViewById(R.id.desc);
                        postHolder.type = (TextView) convertView.findViewById(R.id.type);
                        postHolder.replyCountText = (TextView) convertView.findViewById(R.id.like);
                        postHolder.viewCountText = (TextView) convertView.findViewById(R.id.look);
                        postHolder.authIcon = (ImageView) convertView.findViewById(R.id.auth_type_image);

                        postHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
                        postHolder.pic1 = (ImageView) convertView.findViewById(R.id.pic1);
                        postHolder.pic2 = (ImageView) convertView.findViewById(R.id.pic2);
                        postHolder.pic3 = (ImageView) convertView.findViewById(R.id.pic3);

                        postHolder.titleLayout = convertView.findViewById(R.id.title_layout);
                        convertView.setTag(postHolder);
                    } else {
                        postHolder = (PostHolder) convertView.getTag();
                    }
                    // Read state is checked on every bind, because a recycled row still carries
                    // the previous post's colours.
                    final Post post = getPost(position);
                    if (post != null) {
                        if(PostReadHistory.getInstance().isRead(post)) {
                            postHolder.title.setTextColor(getResources().getColor(R.color.post_title_color_read));
                            postHolder.desc.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                        } else {
                            postHolder.title.setTextColor(getResources().getColor(R.color.post_title_color));
                            postHolder.desc.setTextColor(getResources().getColor(R.color.post_brief_color));
                        }
                        postHolder.titleLayout.setVisibility(View.VISIBLE);
                        // The hot tag is shown only for posts that are hot and not best; the
                        // topics are then appended to the same title view.
                        ForumPostListFragment.setTitleWithTags(activity,postHolder.title, post.title, false, post.best == 1,
                                post.recommend == 1, post.image == 1, post.hotest == 1 && post.best != 1, post.referenceResourceFlag == 1);
                        TopicSpans.appendTopics(activity, postHolder.title, post.topics);

                        // With a user, binds the name and badge, avatar, profile click and, only
                        // when authTypeImgUrl is non-empty, the auth icon. Without one, it clears
                        // all four, so a recycled row shows nothing from the previous user.
                        if(post.user != null) {
                            UserBadgeHelper.applyUserNameToViews(activity,
                                    postHolder.name, postHolder.title, post.user,
                                    post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr),
                                    false, true, true, null);
                            ImageLoader.loadProfile(activity,
                                    post.user.getAvatarUrl(), postHolder.icon);
                            postHolder.icon
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            AnalyticsUtil.logEventWithParams(activity, "m_user_icon_click", null);
                                            Intent intent = new Intent(
                                                    activity,
                                                    UserHomePageActivity.class);
                                            intent.putExtra("userId", post.user.getUserId());
                                            startActivity(intent);
                                        }
                                    });
                            if (!StringUtil.isEmpty(post.user.authTypeImgUrl)) {
                                postHolder.authIcon.setVisibility(View.VISIBLE);
                                ImageLoader.loadImage(activity, post.user.authTypeImgUrl, postHolder.authIcon);
                            } else {
                                postHolder.authIcon.setVisibility(View.GONE);
                            }
                        } else {
                            postHolder.name.setText("");
                            postHolder.icon.setImageDrawable(null);
                            postHolder.icon.setOnClickListener(null);
                            postHolder.authIcon.setVisibility(View.GONE);
                        }

                        postHolder.time.setText(DateUtil.formatRelative(post.createTime));
                        // The brief is turned into emoticon spans, with a flag that is true when
                        // the user has a non-empty permItemCodeStr; an empty result clears the
                        // text.
                        SpannableString blankContent = EmoticonManager.getInstance().toSpannableFixedSize(activity, post.blankContent, post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr));
                        if (blankContent != null && blankContent.length() > 0) {
                            postHolder.desc.setText(blankContent);
                        } else {
                            postHolder.desc.setText("");
                        }

                        postHolder.replyCountText.setText(GameUtils.formatCount(post.replyCounts, "%1$s"));
                        postHolder.viewCountText.setText(GameUtils.formatCount(post.pvCounts, "%1$s"));

                        // Shows up to three thumbnails, preferring each image's small URL over its
                        // full URL.
                        if(post.imageList != null && post.imageList.size() > 0) {
                            postHolder.picLayout.setVisibility(View.VISIBLE);

                            // The thumbnail size is measured once per holder: the row is measured
                            // exactly at screen width with height 0, and the width is split into
                            // three squares with two gaps. A 1000px layout with an 8dp gap of 24px
                            // gives (1000 - 48) / 3 = 317px.
                            if(postHolder.picWidth <= 0) {
                                convertView.measure(View.MeasureSpec.makeMeasureSpec(DensityUtil.getScreenWidth(getActivity()), View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
                                int layoutWidth = postHolder.picLayout.getMeasuredWidth();
                                int padding = DensityUtil.dpToPx(getActivity(), 8);
                                postHolder.picWidth = (layoutWidth - padding * 2)/3;

                                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(postHolder.picWidth, postHolder.picWidth);
                                postHolder.pic1.setLayoutParams(lp1);

                                // pic2 and pic3 share these params, each with a left margin of one
                                // gap; pic1 has no margin.
                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(postHolder.picWidth, postHolder.picWidth);
                                lp2.setMargins(padding, 0, 0, 0);
                                postHolder.pic2.setLayoutParams(lp2);
                                postHolder.pic3.setLayoutParams(lp2);
                            }
                            // Visibility is reset on every bind, because a recycled row may still
                            // show three pictures.
                            postHolder.pic1.setVisibility(View.VISIBLE);
                            postHolder.pic2.setVisibility(View.GONE);
                            postHolder.pic3.setVisibility(View.GONE);
                            if(!StringUtil.isEmpty(post.imageList.get(0).smallImageUrl)) {
                                ImageLoader.loadImage(activity, post.imageList.get(0).smallImageUrl, postHolder.pic1, true);
                            } else if(!StringUtil.isEmpty(post.imageList.get(0).imageUrl)) {
                                ImageLoader.loadImage(activity, post.imageList.get(0).imageUrl, postHolder.pic1, true);
                            } else {
                                // A first image with no URL at all hides pic1 while the picture
                                // row stays visible.
                                postHolder.pic1.setVisibility(View.GONE);
                            }

                            // The second and third thumbnails are shown only when a URL exists for
                            // them; otherwise they stay hidden from the reset above.
                            if(post.imageList.size() > 1) {
                                if(!StringUtil.isEmpty(post.imageList.get(1).smallImageUrl)) {
                                    postHolder.pic2.setVisibility(View.VISIBLE);
                                    ImageLoader.loadImage(activity, post.imageList.get(1).smallImageUrl, postHolder.pic2, true);
                                } else if(!StringUtil.isEmpty(post.imageList.get(1).imageUrl)) {
                                    postHolder.pic2.setVisibility(View.VISIBLE);
                                    ImageLoader.loadImage(activity, post.imageList.get(1).imageUrl, postHolder.pic2, true);
                                }
                            }
                            if(post.imageList.size() > 2) {
                                if(!StringUtil.isEmpty(post.imageList.get(2).smallImageUrl)) {
                                    postHolder.pic3.setVisibility(View.VISIBLE);
                                    ImageLoader.loadImage(activity, post.imageList.get(2).smallImageUrl, postHolder.pic3, true);
                                } else if(!StringUtil.isEmpty(post.imageList.get(2).imageUrl)) {
                                    postHolder.pic3.setVisibility(View.VISIBLE);
                                    ImageLoader.loadImage(activity, post.imageList.get(2).imageUrl, postHolder.pic3, true);
                                }
                            }
                        } else {
                            postHolder.picLayout.setVisibility(View.GONE);
                        }

                        // A post with a forum gets a clickable forum label: typeId 1 opens
                        // ForumActivity, others open VFansActivity. A post without one shows fixed
                        // text and no listener.
                        if(post.tieba != null && post.tieba.typeId != null) {
                            postHolder.type.setText(post.tieba.name);
                            postHolder.type.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent it;
                                    // Safe to unbox here because the bind-time check already
                                    // required typeId to be non-null.
                                    if (post.tieba.typeId == 1) {
                                        it = new Intent(activity, ForumActivity.class);
                                        it.putExtra("forum", post.tieba);
                                    } else {
                                        it = new Intent(activity, VFansActivity.class);
                                        it.putExtra("groupId", post.tieba.id);
                                    }
                                    startActivity(it);
                                }
                            });
                        } else {
                            // Clearing the listener stops a recycled row from opening the previous
                            // post's forum.
                            postHolder.type.setText("xx贴吧");
                            postHolder.type.setOnClickListener(null);
                        }
                    }
                    // Set on every bind for post rows; a null post skips the recolouring, and
                    // openPost ignores null.
                    convertView.findViewById(R.id.post_layout)
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if(post != null) {
                                        TextView colorTv = (TextView)v.findViewById(R.id.title);
                                        if(colorTv != null) {
                                            colorTv.setTextColor(getResources().getColor(R.color.post_title_color_read));
                                        }
                                        colorTv = (TextView)v.findViewById(R.id.desc);
                                        if(colorTv != null) {
                                            colorTv.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                                        }
                                    }
                                    openPost(post);
                                }
                            });
                    break;
            }

            // For ad rows this is the RelativeLayout built above; for post rows, the inflated post
            // layout.
            return convertView;
        }

        /**
         * Caches a post row's child views; picWidth 0 means the thumbnail size has not been
         * measured for this row yet.
         */
        class PostHolder {

            ImageView icon;

            TextView name;

            TextView time;

            TextView title;

            TextView desc;

            TextView type;

            TextView replyCountText;

            TextView viewCountText;

            ImageView authIcon;

            LinearLayout picLayout;

            ImageView pic1;

            ImageView pic2;

            ImageView pic3;

            View titleLayout;

            int picWidth = 0;
        }

    }

    /**
     * Paging state shared by the adapter and both loaders; posts stays null until the first
     * response creates it.
     */
    class PostListState {
        private PostType type;

        private int page;

        private boolean hasMore;

        private ArrayList<Post> posts;

        PostListState(PostType type) {
            this.type = type;
        }

    }

    /**
     * setTab hides the list for any value other than Recommend, and loadData loads posts only for
     * Recommend.
     */
    enum PostType {
        Recommend,

        NewBoard,

        Monthly
    }

    /**
     * Binds the text-link ads shown in the grid under the banner.
     */
    class AdGridAdapter extends BaseAdapter {

        private List<AdInfo> ads;

        private Activity activity;

        public AdGridAdapter(Activity activity) {
            this.activity = activity;
        }

        public void setAds(List<AdInfo> ads) {
            // Keeps the list it is given, not a copy; callers must call notifyDataSetChanged after
            // setting it.
            this.ads = ads;
        }

        @Override
        public int getCount() {
            return ads == null ? 0 : ads.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when no list is set; positions come from the grid and stay within
            // its count.
            return ads == null ? null : ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.item_community_top_grid_view, null);
                holder = new GridHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.tag_image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (GridHolder) convertView.getTag();
            }
            try {
                AdInfo ad = (AdInfo)getItem(position);
                if(ad != null) {
                    // Records an impression stat with 1 on every bind; any exception while binding
                    // is caught and printed, leaving whatever the view held before.
                    GameUtils.recordUserStat(activity, 1, ad.getId(), 300, 1, null);

                    ImageLoader.loadImage(activity, ad.getImgUrl(), holder.image);
                    holder.title.setText(ad.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class GridHolder {
            ImageView image;
            TextView title;
        }

    }

    public void loadBanners() {

        // Requests ad slot 22 for the banner; isCanceled drops the response once the fragment is
        // detached.
        ApiHolder.getAdApi().getAd(22, new ApiCallback<AdResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> result) {
                if(isAdded()) {
                    if(result != null && result.getResult() != null && result.getResult().getData() != null && result.getResult().getData().size() > 0) {
                        // A new adapter is built for each successful load and registers itself as
                        // the pager's page listener.
                        bannerAdapter = new BannerPagerAdapter(activity, pageTag,bannerPager, new IndexCallback());
                        bannerPager.setAdapter(bannerAdapter);
                        bannerAdapter.setBannerData(result.getResult().getData());

                        if (bannerPager != null) {
                            // Adds the header once; loadBottomAds does the same check, so
                            // whichever load succeeds first attaches bannerView.
                            if(headerContainer.getChildCount() == 0) {
                                headerContainer.addView(bannerView);
                            }
                            // With more than one ad, the pager starts on page 1, the first real
                            // ad, since page 0 is the copy of the last. With one ad it stays on
                            // page 0, which shows that ad.
                            if (result.getResult().getData().size() > 1) {
                                bannerPager.setCurrentItem(1);
                            }
                            bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                        } else {
                            bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                        }
                        showDots(result.getResult().getData());
                    } else {
                        // No ad data, or the failure below, hides the banner area while bannerView
                        // itself stays in the header.
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if(isAdded()) {
                    bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadBottomAds() {
        // Requests ad slot 25 for the grid; an empty or missing result hides it.
        ApiHolder.getAdApi().getAd(25, new ApiCallback<AdResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if(isAdded()) {
                    if(response != null && response.getResult() != null && response.getResult().getData() != null) {
                        if(gridAdapter != null && response.getResult().getData().size() > 0 ) {
                            if(headerContainer.getChildCount() == 0) {
                                headerContainer.addView(bannerView);
                            }
                            bottomGrid.setVisibility(View.VISIBLE);
                            gridAdapter.setAds(response.getResult().getData());
                            // One column per ad keeps every ad on a single row; three ads give
                            // three columns.
                            bottomGrid.setNumColumns(gridAdapter.getCount());
                            gridAdapter.notifyDataSetChanged();
                        } else {
                            bottomGrid.setVisibility(View.GONE);
                        }
                    } else {
                        bottomGrid.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if(isAdded()) {
                    bottomGrid.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Public way to reload from the top: it resets paging and starts the same pull-to-refresh path
     * as the retry button. Offline, it closes any refresh in progress and shows the no-network
     * message.
     */
    public void refreshFromTop() {
        if (NetToolUtil.isNetworkAvailable(getActivity())){
            listState.page = 1;
            listState.hasMore = true;
            recommendList.startRefreshing();
        } else {
            recommendList.onRefreshComplete();
            ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }
}
