/*
 * Shows the user's messages as a pull-to-refresh expandable list of group headers and message
 * rows. setupList builds the list helper with a callback that creates and binds row views, then
 * creates the MessageListManager and starts the first load. loadData runs dataLoader.loadGroups on
 * a background executor and passes the groups to updateList on the main thread, which either
 * replaces the list or appends to it. A pull-to-refresh first fetches system messages from the
 * server and reloads the whole list silently only when the result has items. Tapping a message
 * marks it read, saves it and opens its detail screen.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.ListEntity;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.List;

/**
 * 消息中心（消息列表）
 */

public class MessageActivity extends BaseActionBarActivity {
    /**
     * Created in setupList after expandHelper; used by loadData's background task and by row click
     * handlers to save read state.
     */
    private MessageListManager dataLoader;
    /**
     * Receives full data sets through setData and pages through appendData, and is told
     * onRefreshComplete whenever a refresh ends without a reload.
     */
    private PullToRefreshExpandHelper expandHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setActionBarTitle("我的消息");
        // Runs after setContentView because setupList and the first loadData look up
        // R.id.expand_listview and R.id.empty.
        setupList();
    }

    /**
     * 列表对象设置
     */

    private void setupList() {
        // bindView tells the two row kinds apart by holder type, so group rows must carry a
        // FakeEntity and child rows a MessageOfficialList, or the casts fail.
        expandHelper = new PullToRefreshExpandHelper(MessageActivity.this, (PullToRefreshListView) findViewById(R.id.expand_listview), new PullToRefreshExpandHelper.ExpandCallback() {
            @Override
            public int getGroupLayoutId() {
                return R.layout.message_list_group_item;
            }

            @Override
            public int getChildLayoutId() {
                return R.layout.message_list_child_item;
            }

            @Override
            public PullToRefreshExpandHelper.ViewHolder createGroupHolder(View view) {
                GroupViewHolder groupViewHolder = new GroupViewHolder();
                groupViewHolder.titleView = (TextView) view.findViewById(R.id.group_title);
                return groupViewHolder;
            }

            @Override
            public PullToRefreshExpandHelper.ViewHolder createChildHolder(View view) {
                final ChildViewHolder childViewHolder = new ChildViewHolder();
                childViewHolder.titleView = (TextView) view.findViewById(R.id.title);
                childViewHolder.redDot = view.findViewById(R.id.msg_red);
                childViewHolder.separatorLine = view.findViewById(R.id.sep_line);
                return childViewHolder;
            }

            @Override
            public void bindView(View view, PullToRefreshExpandHelper.ViewHolder viewHolder, final ListEntity dataSource) {
                // A null holder or data leaves the recycled view unchanged.
                if (viewHolder == null || dataSource == null) return;
                if (viewHolder instanceof GroupViewHolder) {
                    GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;
                    groupViewHolder.titleView.setText(((PullToRefreshExpandHelper.FakeEntity) dataSource).groupTitle);
                } else {
                    final ChildViewHolder childViewHolder = (ChildViewHolder) viewHolder;
                    final MessageOfficialList messageOfficialList = (MessageOfficialList) dataSource;
                    childViewHolder.titleView.setText(messageOfficialList.title);
                    // A state above zero is shown as unread, with a dark title and a visible red
                    // dot; zero or below gives grey text and no dot.
                    childViewHolder.titleView.setTextColor(messageOfficialList.state > 0 ? Color.parseColor("#323232") : Color.parseColor("#aaaaaa"));
                    childViewHolder.redDot.setVisibility(messageOfficialList.state > 0 ? View.VISIBLE : View.GONE);
                    // childPosition picks the background shape: 1 is the top item with a
                    // separator, 2 the bottom item without one, 3 a single whole item without one,
                    // and any other value a middle item with one. For example, childPosition 2
                    // gives the bottom selector and hides the line.
                    if (dataSource.childPosition == 1) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_top_selector);
                        childViewHolder.separatorLine.setVisibility(View.VISIBLE);
                    } else if (dataSource.childPosition == 2) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_bottom_selector);
                        childViewHolder.separatorLine.setVisibility(View.GONE);
                    } else if (dataSource.childPosition == 3) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_whole_selector);
                        childViewHolder.separatorLine.setVisibility(View.GONE);
                    } else {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_middle_selector);
                        childViewHolder.separatorLine.setVisibility(View.VISIBLE);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the unread state and saves it before opening the detail
                            // screen, and updates this row's views directly instead of rebinding
                            // the list.
                            messageOfficialList.state = 0;
                            dataLoader.saveMessage(messageOfficialList);
                            childViewHolder.redDot.setVisibility(View.GONE);
                            childViewHolder.titleView.setTextColor(Color.parseColor("#aaaaaa"));

                            // The message object itself travels as the extra "msg", so its type
                            // must fit one of the Intent putExtra overloads.
                            startActivity(new Intent(MessageActivity.this, MessageDetailActivity.class).putExtra("msg", messageOfficialList));
                        }
                    });
                }
            }

            @Override
            public void onRefresh() {
                // A refresh asks the server first instead of reloading local data directly.
                loadSystemMessages();
            }

            @Override
            public void onLoadMore() {
                // Passing false for isFirstRun means the result is appended, and the loading
                // dialog and empty view are left alone.
                loadData(false, false);
            }
        });
        dataLoader = new MessageListManager(this, 20);
        loadData(true, false);
    }

    /**
     * 得到消息列表数据
     *
     * @param isFirstRun      是否重新加载整个列表
     * @param silent 为 true 时不显示加载框
     */
    private void loadData(final boolean isFirstRun, final boolean silent) {
        if (NetToolUtil.isNetworkAvailable(this)) {
            // Only a full reload clears the offline and empty views and, unless silent, shows the
            // loading dialog.
            if (isFirstRun) {
                hideUnConnectView();
                findViewById(R.id.empty).setVisibility(View.GONE);
                if (!silent) showLoading();
            }
            // Runs on the app's shared executor; onPostExecute then delivers the groups on the
            // main thread.
            new AsyncTask<Void, Void, List<PullToRefreshExpandHelper.Group>>() {
                @Override
                protected List<PullToRefreshExpandHelper.Group> doInBackground(Void... params) {
                    return loadItems(params);
                }

                @Override
                protected void onPostExecute(List<PullToRefreshExpandHelper.Group> list) {
                    showItems(list);
                }

                protected List<PullToRefreshExpandHelper.Group> loadItems(Void... params) {
                    return dataLoader.loadGroups(isFirstRun);
                }

                protected void showItems(List<PullToRefreshExpandHelper.Group> list) {
                    // hideLoading is called on every full reload, including silent ones where
                    // showLoading was skipped.
                    if (isFirstRun) hideLoading();
                    updateList(isFirstRun, list);
                }
            }.executeOnExecutor(AppExecutors.getInstance().getExecutor());
        } else {
            // While offline no task runs; the retry view starts a full, non-silent reload when
            // tapped.
            showUnConnectView(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideUnConnectView();
                    loadData(true, false);
                }
            });
            // Ends any pull-to-refresh animation, which would otherwise keep spinning with no load
            // to finish it.
            expandHelper.onRefreshComplete();
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
        }
    }

    private void updateList(boolean isFirstRun, List<PullToRefreshExpandHelper.Group> list) {
        // A full reload replaces the data and shows the empty view when the list is null or has no
        // groups; paging only appends.
        if (isFirstRun) {
            expandHelper.setData(list);
            if (list == null || list.size() < 1) {
                View empty = findViewById(R.id.empty);
                empty.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.empty).setVisibility(View.GONE);
            }
        } else {
            expandHelper.appendData(list);
        }
    }

    //读取系统消息（服务器）
    private void loadSystemMessages() {
        MessageListManager.fetchSystemMessages(this, new MessageListManager.ResultCallback() {
            @Override
            public void onResult(MessageListSystemResult result) {
                // A null result or a result with no items just ends the refresh; any items trigger
                // a silent full reload, so no loading dialog covers the list.
                if (result == null) {
                    expandHelper.onRefreshComplete();
                } else {
                    if (result.items != null && result.items.size() > 0) {
                        loadData(true, true);
                    } else {
                        expandHelper.onRefreshComplete();
                    }
                }
            }
        });
    }

    /**
     * Holds the header title view that bindView fills from FakeEntity.groupTitle.
     */
    private class GroupViewHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView titleView;
    }

    /**
     * Holds the views that bindView changes for a message row: title, unread dot and the separator
     * that depends on childPosition.
     */
    private class ChildViewHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView titleView;
        public View redDot;
        public View separatorLine;
    }
}
