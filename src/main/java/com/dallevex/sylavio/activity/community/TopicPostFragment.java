/*
 * Lists the posts of one topic group, chosen by groupType and articleGroupId, in a pull-to-refresh
 * list with load-more paging. loadPosts requests the current page from the community API. Its
 * success handler appends the items and advances the page after a non-empty result. It also takes
 * the topic header from the first page and passes it to MTopicDetailActivity. Both callbacks
 * switch between the list, an empty view and, with no network, a retry view. Pull-to-refresh
 * resets paging and data, and load-more continues while hasMore is true. The inner adapter binds
 * each Post to a reused row showing author, title tags, counts, up to three thumbnails and the
 * topic tag; tapping a row marks the post read and opens the matching detail screen.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase.OnLoadMoreListener;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.MPostResult;
import com.sylavio.model.entity.community.MTopic;
import com.sylavio.model.entity.community.Post;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicPostFragment extends BaseFragment implements OnRefreshListener, OnLoadMoreListener {
    private LinearLayout noDataLayout;
    private Activity activity;
    private LinearLayout connectLayout;
    private Button retryButton;
    private PullToRefreshListView refreshListView;
    private MyListView listView;
    private TopicPostAdapter adapter;
    /**
     * Backs the adapter directly; onRefresh clears it and each successful page is appended to it.
     */
    private List<Post> posts = new ArrayList<Post>();
    /**
     * The 1-based page requested next. A value of 1 also marks a fresh load, for which the
     * callbacks end the pull-to-refresh indicator.
     */
    private int page = 1;
    private int pageSize = 20;
    private int groupType;
    private long articleGroupId;
    /**
     * Becomes false after an empty page or a server message, and true again on refresh.
     */
    private boolean hasMore = true;
    /**
     * Taken from the first page that carries a topic and kept for the fragment's life; refresh
     * does not reset it.
     */
    private MTopic topic;
    /**
     * Shown as the link text in every row; it stays empty until a first page arrives with a topic,
     * then reads as the title wrapped in '#'.
     */
    private String topicTag = "";

    /**
     * The two ids are also written to the saved state, so an instance the framework recreates
     * through the no-argument constructor gets them back in onActivityCreated.
     */
    public TopicPostFragment(int groupType, long articleGroupId) {
        this.groupType = groupType;
        this.articleGroupId = articleGroupId;
    }

    public TopicPostFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_topic, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored ids replace the unset defaults left by the no-argument constructor.
        if (savedInstanceState != null) {
            groupType = savedInstanceState.getInt("groupType");
            articleGroupId = savedInstanceState.getLong("articleGroupId");
        }
        activity = getActivity();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        retryButton = (Button)getView().findViewById(R.id.btn_connect);
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.listview);
        noDataLayout = (LinearLayout) getView().findViewById(R.id.no_data_layout);
        // Load-more events come from the inner list, while pull-to-refresh events come from the
        // wrapper view.
        listView = refreshListView.getrefreshableView();
        listView.setOnLoadMoreListener(this);

        refreshListView.setOnRefreshListener(this);
        adapter = new TopicPostAdapter();
        listView.setAdapter(adapter);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current page without resetting paging or data.
                loadPosts();
            }
        });

        showLoading();
        loadPosts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("groupType", groupType);
        outState.putLong("articleGroupId", articleGroupId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadMore() {
        // With no more pages, the load-more spinner is stopped here and a toast is shown instead
        // of sending a request.
        if (hasMore) {
            loadPosts();
        } else {

            listView.onLoadMoreComplete();
            ToastUtil.showToastResId(activity.getApplicationContext(), R.string.no_more_data);
        }
    }

    @Override
    public void onRefresh() {
        // Paging is reset and the list is emptied on screen before the request, so the first page
        // replaces the old data rather than being appended to it.
        page = 1;
        posts.clear();
        adapter.notifyDataSetChanged();
        hasMore = true;
        loadPosts();
    }

    public void loadPosts() {
        // Without a network the list is swapped for the connect layout, whose retry button calls
        // this method again.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            refreshListView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);

            return;
        }

        refreshListView.setVisibility(View.VISIBLE);
        connectLayout.setVisibility(View.GONE);

        // The request uses the current page; only the success handler advances it.
        ApiHolder.getCommunityApi().getMPost(articleGroupId, groupType, page, pageSize, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object o) {
                handleResponse((ApiResponse<MPostResult>) o);
            }

            @Override
            public void onApiFailure(int errorCode, String content) {
                if (isAdded()) {
                    hideLoading();
                    listView.onLoadMoreComplete();
                    // Only a first-page load has a pull-to-refresh indicator to close.
                    if (page == 1) {
                        refreshListView.onRefreshComplete();
                    }
                    if (!StringUtil.isEmpty(content)) {
                        ToastUtil.showToast(activity.getApplicationContext(), content);
                    }
                    // After a failure, existing posts stay visible and the empty view appears only
                    // when nothing has loaded.
                    if (posts.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshListView.setVisibility(View.GONE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        refreshListView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void handleResponse(ApiResponse<MPostResult> response) {
                if (isAdded()) {
                    hideLoading();
                    listView.onLoadMoreComplete();

                    if (page == 1) {
                        // The first page also scrolls the wrapper back to the top.
                        refreshListView.scrollTo(0, 0);
                        refreshListView.onRefreshComplete();
                    }

                    // hasMore is cleared first and restored only when the page returned items. For
                    // example, page 3 with 20 items moves page to 4 with hasMore true; then page 4
                    // with 0 items leaves page at 4 and stops paging.
                    hasMore = false;
                    if (response != null && null != response.getResult()) {
                        // The topic is taken only once, from a first page that has both a topic
                        // and an item list; the hosting activity shows it only when it is an
                        // MTopicDetailActivity.
                        if (topic == null && response.getResult().tiebaTopic != null && response.getResult().tiebaTopicItems != null && page == 1) {
                            topic = response.getResult().tiebaTopic;
                            topicTag = "#" + topic.title + "#";
                            if (activity instanceof MTopicDetailActivity) {
                                MTopicDetailActivity topicActivity = (MTopicDetailActivity) activity;
                                topicActivity.showTopic(topic);
                            }
                        }
                        if (response.getResult().tiebaTopicItems.size() > 0) {
                            hasMore = true;
                            page++;
                        }
                        posts.addAll(response.getResult().tiebaTopicItems);
                        adapter.notifyDataSetChanged();
                        if (posts.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            refreshListView.setVisibility(View.GONE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                            refreshListView.setVisibility(View.VISIBLE);
                        }
                    } else if (null != response && !StringUtil.isEmpty(response.getMsg())) {
                        ToastUtil.showToast(activity.getApplicationContext(), response.getMsg());
                        hasMore = false;
                        if (posts.size() == 0) {
                            noDataLayout.setVisibility(View.VISIBLE);
                            refreshListView.setVisibility(View.GONE);
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                            refreshListView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    private void onPostClick(Post post) {
        // The click is logged even when the post is null.
        AnalyticsUtil.logEvent(activity,"m_mTopic_detail_post_list_onclick", null);
        if (post == null)
            return;

        // Recording the read state makes later binds of this row use the read colours.
        PostReadHistory.getInstance().markRead(post);
        if(post.tieba != null ) {
            AnalyticsUtil.logEventWithParams(activity,"m_all_view_post",null);
            Intent it;
            // A forum typeId of 1 opens TopicDetailActivity; any other value, including null,
            // opens VFansTopicDetailActivity. A post without forum info opens nothing.
            if (post.tieba.typeId != null && post.tieba.typeId.intValue() == 1) {
                it = new Intent(activity, TopicDetailActivity.class);
            } else {
                it = new Intent(activity, VFansTopicDetailActivity.class);
            }
            it.putExtra("postId", String.valueOf(post.id));
            it.putExtra("forumId", post.tieba.id);
            startActivity(it);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public PullToRefreshListView getRefreshListView() {
        return refreshListView;
    }

    class TopicPostAdapter extends BaseAdapter {


        public Post getPost(int position) {
            return posts.get(position);
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return getPost(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, so they change when the list is cleared and refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PostViewHolder holder;
            // Rows are inflated once and their views cached in a holder stored as the tag; the
            // link view is made visible here because every row shows the topic tag.
            if (convertView == null) {
                holder = new PostViewHolder();
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.item_community_post_hot, null);

                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);
                holder.typeView = (TextView) convertView.findViewById(R.id.type);
                holder.replyCountView = (TextView) convertView.findViewById(R.id.like);
                holder.lookView = (TextView) convertView.findViewById(R.id.look);
                holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                holder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
                holder.pic1View = (ImageView) convertView.findViewById(R.id.pic1);
                holder.pic2View = (ImageView) convertView.findViewById(R.id.pic2);
                holder.pic3View = (ImageView) convertView.findViewById(R.id.pic3);
                holder.titleLayout = convertView.findViewById(R.id.title_layout);
                holder.linkView = (TextView) convertView.findViewById(R.id.tv_link);
                holder.linkView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (PostViewHolder) convertView.getTag();
            }

            final Post post = getPost(position);
            if (post != null) {
                // Colours are set on every bind because reused rows may carry the other state.
                if (PostReadHistory.getInstance().isRead(post)) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color_read));
                    holder.descView.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                } else {
                    holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color));
                    holder.descView.setTextColor(getResources().getColor(R.color.post_brief_color));
                }

                holder.titleLayout.setVisibility(View.VISIBLE);
                ForumPostListFragment.setTitleWithTags(activity, holder.titleView, post.title, false, post.best == 1, post.recommend == 1, post.image == 1, post.hotest == 1 && post.best != 1,post.referenceResourceFlag == 1);

                if (post.user != null) {
                    // The user's hash is kept in the name view's tag, so a reused row showing the
                    // same user skips re-applying the name and badges.
                    Integer userHash = post.user.hashCode();// 设置是否更新昵称和点击事件
                    if (!userHash.equals(holder.nameView.getTag())) {
                        holder.nameView.setTag(userHash);
                        UserBadgeHelper.applyUserNameToViews(activity, holder.nameView, holder.titleView, post.user, post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr), false, true, true, null);
                    }
                    ImageLoader.loadProfile(activity, post.user.getAvatarUrl(), holder.iconView);
                    // Tapping the avatar opens that user's home page.
                    holder.iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(activity,UserHomePageActivity.class);
                            it.putExtra("userId",post.user.getUserId());
                            startActivity(it);
                        }
                    });
                    if (!StringUtil.isEmpty(post.user.authTypeImgUrl)) {
                        holder.authTypeView.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(activity, post.user.authTypeImgUrl, holder.authTypeView);
                    } else {
                        holder.authTypeView.setVisibility(View.GONE);
                    }
                }

                // Users with a non-empty permItemCodeStr get one name colour and everyone else
                // another; this runs on every bind, after the badge step.
                if (post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr))
                    holder.nameView.setTextColor(0xfff63d18);
                else
                    holder.nameView.setTextColor(0xffbe9574);
                holder.timeView.setText(DateUtil.formatRelative(post.createTime));
                // The top flag is passed here, and the hot tag shows only for a post that is
                // neither top nor best.
                ForumPostListFragment.setTitleWithTags(activity, holder.titleView, post.title, post.topest == 1, post.best == 1, post.recommend == 1, post.image == 1, post.topest != 1 && post.best != 1 && post.hotest == 1, post.referenceResourceFlag == 1);
                holder.linkView.setText(topicTag);
                holder.descView.setText(post.blankContent);
                holder.replyCountView.setText(GameUtils.formatCount(post.replyCounts, "%1$s"));
                holder.lookView.setText(GameUtils.formatCount(post.pvCounts, "%1$s"));

                if (post.imageList != null && post.imageList.size() > 0) {
                    holder.picLayout.setVisibility(View.VISIBLE);
                    // The thumbnail width is computed once per holder. The row is measured at the
                    // exact screen width and zero height, and the pic layout's width is split into
                    // three squares with two 8dp gaps. For example, a 1000px layout at density 3
                    // gives (1000 - 2*24)/3 = 317px.
                    if (holder.picWidth <= 0) {
                        convertView.measure(View.MeasureSpec.makeMeasureSpec(DensityUtil.getScreenWidth(activity), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
                        int picLayoutWidth = holder.picLayout.getMeasuredWidth();
                        int dp8 = DensityUtil.dpToPx(activity, 8);
                        holder.picWidth = (picLayoutWidth - dp8 * 2) / 3;

                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(holder.picWidth, holder.picWidth);
                        holder.pic1View.setLayoutParams(params);
                        // The second and third thumbnails share one params object with an 8dp left
                        // margin, which forms the gaps.
                        params = new LinearLayout.LayoutParams(holder.picWidth, holder.picWidth);
                        ((LinearLayout.LayoutParams) params).setMargins(dp8, 0, 0, 0);
                        holder.pic2View.setLayoutParams(params);
                        holder.pic3View.setLayoutParams(params);
                    }
                    // Visibility is reset on each bind because the row may be reused. The first
                    // image uses its small URL, then its full URL, and is hidden when both are
                    // empty.
                    holder.pic1View.setVisibility(View.VISIBLE);
                    holder.pic2View.setVisibility(View.GONE);
                    holder.pic3View.setVisibility(View.GONE);
                    if (!StringUtil.isEmpty(post.imageList.get(0).smallImageUrl)) {
                        ImageLoader.loadImage(activity, post.imageList.get(0).smallImageUrl, holder.pic1View,true);
                    } else if (!StringUtil.isEmpty(post.imageList.get(0).imageUrl)) {
                        ImageLoader.loadImage(activity, post.imageList.get(0).imageUrl, holder.pic1View,true);
                    } else {
                        holder.pic1View.setVisibility(View.GONE);
                    }
                    // The second and third thumbnails appear only when their image has a small or
                    // full URL.
                    if (post.imageList.size() > 1) {

                        if (!StringUtil.isEmpty(post.imageList.get(1).smallImageUrl)) {
                            holder.pic2View.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(1).smallImageUrl, holder.pic2View,true);

                        } else if (!StringUtil.isEmpty(post.imageList.get(1).imageUrl)) {
                            holder.pic2View.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(1).imageUrl, holder.pic2View,true);
                        }
                    }
                    if (post.imageList.size() > 2) {
                        if (!StringUtil.isEmpty(post.imageList.get(2).smallImageUrl)) {
                            holder.pic3View.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(2).smallImageUrl, holder.pic3View,true);
                        } else if (!StringUtil.isEmpty(post.imageList.get(2).imageUrl)) {
                            holder.pic3View.setVisibility(View.VISIBLE);
                            ImageLoader.loadImage(activity, post.imageList.get(2).imageUrl, holder.pic3View,true);
                        }
                    }

                } else {
                    holder.picLayout.setVisibility(View.GONE);
                }

                // A typeId of 1 gives the forum badge style and opens ForumActivity with the whole
                // forum; other values give the reply style and open VFansActivity with the forum
                // id.
                if (post.tieba != null && post.tieba.typeId != null) {
                    if (post.tieba.typeId.intValue() == 1) {
                        holder.typeView
                                .setBackgroundResource(R.drawable.message_main_page_bt);
                    } else {
                        holder.typeView.setBackgroundResource(R.drawable.message_reply_bt);
                    }

                    holder.typeView.setText(post.tieba.name);
                    holder.typeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it;
                            if (post.tieba.typeId.intValue() == 1) {
                                it = new Intent(activity, ForumActivity.class);
                                it.putExtra("forum", post.tieba);
                            } else {
                                it = new Intent(activity, VFansActivity.class);
                                it.putExtra("groupId", post.tieba.id);
                            }
                            activity.startActivity(it);
                        }
                    });
                } else {
                    // Posts without forum type info show a fixed label in the type view.
                    holder.typeView.setText("xx贴吧");
                }
            }
            // Tapping the topic tag reloads the list from page 1 through onRefresh.
            holder.linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefresh();
                }
            });
            // The row is recoloured at once because the list is not re-bound on tap; onPostClick
            // stores the read state so later binds keep those colours.
            convertView.findViewById(R.id.post_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post != null) {
                        TextView tv = (TextView) v.findViewById(R.id.title);
                        if (tv != null) {
                            tv.setTextColor(getResources().getColor(R.color.post_title_color_read));
                        }
                        tv = (TextView) v.findViewById(R.id.desc);
                        if (tv != null) {
                            tv.setTextColor(getResources().getColor(R.color.post_brief_color_read));
                        }
                    }
                    onPostClick(post);
                }
            });
            return convertView;
        }

        class PostViewHolder {
            TextView timeView;
            ImageView iconView;
            ImageView authTypeView;
            TextView nameView;
            TextView titleView;
            TextView descView;
            TextView typeView;
            TextView replyCountView;
            TextView lookView;
            TextView linkView;
            LinearLayout picLayout;
            ImageView pic1View;
            ImageView pic2View;
            ImageView pic3View;
            View titleLayout;
            /**
             * Zero means the thumbnails have not been measured for this row yet.
             */
            int picWidth = 0;
        }
    }
}
