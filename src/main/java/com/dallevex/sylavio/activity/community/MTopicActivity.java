/*
 * Shows a paged list of hot community topics and opens a topic's detail screen when a row is
 * tapped. loadTopics requests the current page from the community API, and its callback changes
 * the shared page, hasMore and topics state before TopicAdapter redraws from topics.
 * Pull-to-refresh resets to page 1, and load-more asks for the next page only while hasMore is
 * set. With no network, a connect layout with a retry button replaces the list.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.MTopic;
import com.sylavio.model.entity.community.MTopicResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MTopic活动
 */

public class MTopicActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener,
        com.sylavio.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener,
        com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.OnLoadMoreListener {
    /**
     * The next page number to request. It starts at 1 and goes up only when a request returns at
     * least one topic.
     */
    private int page;
    private int pageSize;
    /**
     * Gates onLoadMore. It stays true until a page comes back empty or without usable items.
     */
    private boolean hasMore;
    private Context context;
    /**
     * Backs TopicAdapter. Only the API callback changes it, and that callback clears it when page
     * 1 arrives.
     */
    private List<MTopic> topics = new ArrayList<MTopic>();

    private TopicAdapter adapter;
    private int itemImageWidth;
    private LinearLayout connectLayout;
    private com.sylavio.app.widget.pulltorefresh.PullToRefreshListView refreshListView;
    private com.sylavio.app.widget.pulltorefresh.PullToRefreshListView.MyListView listView;
    private Button connectButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getResources().getString(R.string.topic_title));
        setContentView(R.layout.activity_topic);
        page = 1;
        pageSize = 20;
        hasMore = true;
        context = this;
        refreshListView = (com.sylavio.app.widget.pulltorefresh.PullToRefreshListView) findViewById(R.id.listview);
        listView = refreshListView.getrefreshableView();
        adapter = new TopicAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);
        refreshListView.setOnRefreshListener(this);

        connectLayout = (LinearLayout) findViewById(R.id.connect);
        connectButton = (Button) findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTopics();
            }
        });
        // Screen width minus 16 dp, in pixels. For example, a 1080 px screen at density 3 gives
        // 1080 - 48 = 1032, and each cover is then 1032 / 3.4 = 303 px tall.
        itemImageWidth = (int) (DensityUtil.getScreenWidth(context) - 16 * DensityUtil.getDensity(context));
        // The first request runs at once. Without a network, loadTopics shows the connect layout
        // instead.
        loadTopics();
        AnalyticsUtil.logEvent(context, "m_mTopic_list_onclick", null);
    }

    public void onLoadMore() {
        if (hasMore) {
            loadTopics();
        } else {
            // The list entered its load-more state before this call, so that state is ended here
            // even though nothing is fetched.
            listView.onLoadMoreComplete();
            ToastUtil.showToastResId(context.getApplicationContext(), R.string.no_more_data);
        }
    }

    @Override
    public void onRefresh() {
        // Starts over from the first page. The old topics stay until the first page arrives,
        // which then replaces them.
        page = 1;
        hasMore = true;
        loadTopics();
    }

    public void loadTopics() {
        // The list and the connect layout are swapped on every call, so the retry button brings
        // the list back once the network is available.
        if (NetToolUtil.isNetworkAvailable(this)) {
            connectLayout.setVisibility(View.GONE);
            refreshListView.setVisibility(View.VISIBLE);
            ApiHolder.getCommunityApi().getHotTopics(page, pageSize, new ApiCallback2<ApiResponse<MTopicResult>>() {
                // Returning isFinishing lets the API layer drop the result once the activity is
                // closing, and handleResponse checks isFinishing again before it touches views.
                public boolean isCanceled() {
                    return MTopicActivity.this.isFinishing();
                }

                public void handleResponse(final ApiResponse<MTopicResult> response) {
                    if (!isFinishing()) {
                        listView.onLoadMoreComplete();
                        // page still holds the requested page here because it is only advanced
                        // further down, so the pull-to-refresh indicator is ended only for a
                        // first-page load.
                        if (page == 1) {
                            refreshListView.onRefreshComplete();
                        }
                        // hasMore is cleared first and set again only for a non-empty page. For
                        // example, after pages 1 and 2 return 20 topics each, page is 3; if page 3
                        // comes back empty, hasMore stays false and page stays 3.
                        hasMore = false;
                        if (response != null && response.getResult() != null && response.getResult().items != null) {
                            // A first-page response replaces the list, so a refresh never appends
                            // duplicates.
                            if (page == 1) {
                                topics.clear();
                            }
                            topics.addAll(response.getResult().items);
                            // A page with fewer than pageSize items still counts as more, so the
                            // end of the list is detected only by an empty page.
                            if (response.getResult().items.size() > 0) {
                                hasMore = true;
                                page = page + 1;
                            }
                            adapter.notifyDataSetChanged();
                        } else if (response != null && !StringUtil.isEmpty(response.getMsg())) {
                            hasMore = false;
                            ToastUtil.showToast(context.getApplicationContext(), response.getMsg());
                        }
                    }
                }

                public void onApiSuccess(ApiResponse<MTopicResult> response) {
                    handleResponse(response);
                }

                // A failure leaves page and hasMore as they were, so the next load or refresh asks
                // for the same page again.
                public void onApiFailure(int code, String msg) {
                    if (!isFinishing()) {
                        listView.onLoadMoreComplete();
                        if (page == 1) {
                            refreshListView.onRefreshComplete();
                        }
                        if (!StringUtil.isEmpty(msg)) {
                            ToastUtil.showToast(context.getApplicationContext(), msg);
                        }
                    }
                }
            });
        } else {
            refreshListView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id extra is the value MTopicDetailActivity reads as articleGroupId.
        MTopic topic = adapter.getTopic(position);
        if (topic != null) {
            Intent i = new Intent(context, MTopicDetailActivity.class);
            i.putExtra("articleGroupId", topic.id);
            startActivity(i);
        }
    }

    /**
     * Reads the activity's topics list directly, so it shows changes only after
     * notifyDataSetChanged.
     */
    class TopicAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getTopic(position);
        }

        @Override
        public int getCount() {
            return topics.size();
        }

        public MTopic getTopic(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the topic id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated once and then reused. The ViewHolder in its tag keeps the child
            // views, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_topic_item, null);
                holder = new ViewHolder();
                holder.checkCountView = (TextView) convertView.findViewById(R.id.tv_check);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.postCountView = (TextView) convertView.findViewById(R.id.tv_post);
                holder.replyCountView = (TextView) convertView.findViewById(R.id.tv_reply);
                holder.coverView = (ImageView) convertView.findViewById(R.id.tv_img);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                // The cover height is fixed when the row is inflated, at itemImageWidth / 3.4
                // truncated to an int.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (itemImageWidth / 3.4));
                holder.coverView.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MTopic topic = getTopic(position);
            if (topic != null) {
                holder.titleView.setText(topic.title);
                holder.checkCountView.setText(GameUtils.formatCount(topic.pv, "%1$s"));
                holder.replyCountView.setText(GameUtils.formatCount(topic.comment, "%1$s"));
                holder.postCountView.setText(GameUtils.formatCount(topic.total, "%1$s"));
                holder.descView.setText(topic.introduction);
                // Visibility is set in both branches because a recycled row may still carry the
                // previous topic's state.
                if (StringUtil.isEmpty(topic.coverImage)) {
                    holder.coverView.setVisibility(View.GONE);
                } else {
                    holder.coverView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(context, topic.coverImage, holder.coverView);
                }
            }
            return convertView;
        }
    }

    class ViewHolder {
        ImageView coverView;
        TextView postCountView;
        TextView replyCountView;
        TextView checkCountView;
        TextView titleView;
        TextView descView;
    }
}
