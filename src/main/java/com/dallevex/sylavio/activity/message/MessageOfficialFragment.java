/*
 * Shows the official messages as a day-grouped expandable list backed by PullToRefreshExpandHelper
 * and MessageListManager. Pull-to-refresh first fetches new messages from the server when online,
 * then reloads the first page from the local store and asks the host activity to refresh its
 * official count. Load-more only reads the next page from the store. Tapping a row marks it read,
 * saves it and opens MessageDetailActivity. With no network, the fragment shows a disconnected
 * view whose click reloads from the store alone.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper.Group;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper.ViewHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.ListEntity;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.List;

/**
 * 官方消息
 */
public class MessageOfficialFragment extends Fragment {

    private MessageListManager dataSource;
    private PullToRefreshExpandHelper expandHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.activity_message, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setupListView needs both getView() and a created host activity.
        setupListView();
    }

    private void setupListView() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.expand_listview);
        expandHelper = new PullToRefreshExpandHelper(getActivity(), listView, new PullToRefreshExpandHelper.ExpandCallback() {
            @Override
            public int getGroupLayoutId() {
                return R.layout.message_list_group_item;
            }

            @Override
            public int getChildLayoutId() {
                return R.layout.message_list_child_item;
            }

            @Override
            public ViewHolder createGroupHolder(View convertView) {
                OfficialGroupHolder groupHolder = new OfficialGroupHolder();
                groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.group_title);
                return groupHolder;
            }

            @Override
            public ViewHolder createChildHolder(View convertView) {
                OfficialChildHolder childHolder = new OfficialChildHolder();
                childHolder.title = (TextView) convertView.findViewById(R.id.title);
                childHolder.redDot = convertView.findViewById(R.id.msg_red);
                childHolder.separator = convertView.findViewById(R.id.sep_line);
                return childHolder;
            }

            @Override
            public void bindView(View view, ViewHolder holder, ListEntity entity) {
                if (holder == null || entity == null) {
                    return;
                }
                if (holder instanceof OfficialGroupHolder) {
                    OfficialGroupHolder groupHolder = (OfficialGroupHolder) holder;
                    // Group rows arrive as FakeEntity carrying the day title built by groupByDate.
                    PullToRefreshExpandHelper.FakeEntity fake = (PullToRefreshExpandHelper.FakeEntity) entity;
                    groupHolder.groupTitle.setText(fake.groupTitle);
                } else {
                    final OfficialChildHolder childHolder = (OfficialChildHolder) holder;
                    final MessageOfficialList item = (MessageOfficialList) entity;

                    childHolder.title.setText(item.title);
                    // A state above 0 marks an unread row with a dark title and a red dot; 0 or
                    // below gives grey text and no dot.
                    childHolder.title.setTextColor(item.state > 0 ? Color.parseColor("#323232") : Color.parseColor("#aaaaaa"));
                    childHolder.redDot.setVisibility(item.state > 0 ? View.VISIBLE : View.GONE);

                    // childPosition picks the rounded background: 1 top, 2 bottom, 3 whole,
                    // anything else middle; the separator shows only for top and middle, which
                    // have a row below them.
                    if (entity.childPosition == 1) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_top_selector);
                        childHolder.separator.setVisibility(View.VISIBLE);
                    } else if (entity.childPosition == 2) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_bottom_selector);
                        childHolder.separator.setVisibility(View.GONE);
                    } else if (entity.childPosition == 3) {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_whole_selector);
                        childHolder.separator.setVisibility(View.GONE);
                    } else {
                        view.setBackgroundResource(R.drawable.msg_list_item_bg_middle_selector);
                        childHolder.separator.setVisibility(View.VISIBLE);
                    }

                    // Set on every bind so the listener captures the item now shown in a recycled
                    // view.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 更新未读状态
                            item.state = 0;
                            // The item is changed in place and saved before the detail screen
                            // opens, so the row stays read without a reload.
                            dataSource.saveMessage(item);
                            childHolder.redDot.setVisibility(View.GONE);
                            childHolder.title.setTextColor(Color.parseColor("#aaaaaa"));
                            // 进入二级页面
                            Class<?> clazz = MessageDetailActivity.class;
                            // The detail screen receives the tapped row under the key "msg".
                            startActivity(new Intent(getActivity(), clazz).putExtra("msg", item));
                        }
                    });
                }
            }

            @Override
            public void onRefresh() {
                refreshMessages();
            }

            @Override
            public void onLoadMore() {
                // Load-more reads only the next local page and shows no loading view.
                loadData(false, true);
            }
        }).startRefreshing();
        // Page size 20 is passed to the store, which decides how many rows loadGroups returns per
        // call.
        dataSource = new MessageListManager(getActivity(), 20);
    }

    /**
     * 加载数据
     */
    private void loadData(final boolean isRefresh, boolean silent) {
        // A refresh clears the disconnected and empty views first; the loading view shows only for
        // non-silent loads such as the retry click.
        if (isRefresh) {
            ((BaseActionBarActivity) getActivity()).hideUnConnectView();
            getView().findViewById(R.id.empty).setVisibility(View.GONE);
            if (!silent) {
                ((BaseActionBarActivity) getActivity()).showLoading();
            }
        }

        (new AsyncTask<Void, Void, List<Group>>() {
            @Override
            protected List<Group> doInBackground(Void... params) {
                // Runs on the shared executor, so the store read stays off the UI thread.
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<Group> data) {
                updateFromResult(data);
            }

            protected List<Group> loadInBackground(Void... params) {
                return dataSource.loadGroups(isRefresh);
            }

            protected void updateFromResult(List<Group> data) {
                // The task can finish after the fragment is detached or its view destroyed; the
                // result is then dropped.
                if (!isAdded() || getView() == null) {
                    return;
                }
                // hideLoading runs for silent refreshes too, where showLoading was never called.
                if (isRefresh) {
                    ((BaseActionBarActivity) getActivity()).hideLoading();
                }
                updateViews(isRefresh, data);
            }
        }).executeOnExecutor(AppExecutors.getInstance().getExecutor());
    }

    /**
     * 刷新UI
     */
    private void updateViews(boolean isRefresh, List<Group> data) {
        Log.d("LIST", "updateViews data size:" + (data == null ? 0 : data.size()));
        if (isRefresh) {
            // A refresh replaces all groups and decides the empty view; load-more appends, and an
            // empty page leaves the empty view as it was.
            expandHelper.setData(data);
            if (data == null || data.size() < 1) {
                getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.empty).setVisibility(View.GONE);
            }
        } else {
            expandHelper.appendData(data);
        }
    }

    /**
     * 拉取新消息
     */
    private void refreshMessages() {
        // Online refreshes reach the server; offline ones never call the API.
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            MessageListManager.fetchSystemMessages(getActivity(), new MessageListManager.ResultCallback() {
                @Override
                public void onResult(MessageListSystemResult result) {
                    // Also called with null after an API failure, so the list still reloads from
                    // stored messages; the cast assumes MessageFragmentActivity hosts this
                    // fragment.
                    if (isAdded()) {
                        loadData(true, true);
                        ((MessageFragmentActivity) getActivity()).refreshOfficialCount();
                    }
                }
            });
        } else {
            ((BaseActionBarActivity) getActivity()).showUnConnectView(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActionBarActivity) getActivity()).hideUnConnectView();
                    // The retry reads only the local store, with a visible loading view.
                    loadData(true, false);
                }
            });
            // Ends the pull indicator here, because no API callback will arrive to trigger a
            // reload.
            expandHelper.onRefreshComplete();
            ToastUtil.showSingleToastResId(getContext(), R.string.connect_net);
        }
    }

    /**
     * Holder for group rows, with only the day title.
     */
    private class OfficialGroupHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView groupTitle;
    }

    /**
     * Holder for child rows: title, unread dot and separator line.
     */
    private class OfficialChildHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView title;
        public View redDot;
        public View separator;
    }
}
