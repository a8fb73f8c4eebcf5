/*
 * Shows reply notifications as a day-grouped expandable list, using PullToRefreshExpandHelper for
 * display and MessageTieManager for data. Pull-to-refresh calls fetchTies when online and, in its
 * callback, reloads the first page through loadGroupedTies and asks the host activity to refresh
 * its comment count. Load-more only reads the next local page. Each row shows either one reply
 * with its sender's avatar or up to five sender avatars from a JSON user list, plus the text of
 * the first stored link. A tap marks the row read and opens that link.
 */
package com.dallevex.sylavio.activity.message;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper.Group;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper.ViewHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.ListEntity;
import com.sylavio.model.entity.MessageListTieResult;
import com.sylavio.model.entity.MessageNotifyMsgEntity;
import com.sylavio.model.entity.MessageSendUserEntity;
import com.sylavio.model.persistence.MessageTieList;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 回复消息
 */
public class MessageTieFragment extends Fragment {

    private MessageTieManager dataSource;
    private PullToRefreshExpandHelper expandHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Shares the same list layout as the official-message screen; only the child row layout
        // differs.
        return inflater.inflate(R.layout.activity_message, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setupListView needs getView() and the host activity.
        setupListView();
    }

    private void setupListView() {
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.expand_listview);
        // The callback supplies layouts and holders to the helper, binds each row, and routes pull
        // and load-more events back into this fragment.
        expandHelper = new PullToRefreshExpandHelper(getActivity(), listView, new PullToRefreshExpandHelper.ExpandCallback() {
            @Override
            public int getGroupLayoutId() {
                return R.layout.message_list_group_item;
            }

            @Override
            public int getChildLayoutId() {
                return R.layout.message_tie_list_child_item;
            }

            @Override
            public ViewHolder createGroupHolder(View convertView) {
                TieGroupHolder groupHolder = new TieGroupHolder();
                groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.group_title);
                return groupHolder;
            }

            @Override
            public ViewHolder createChildHolder(View convertView) {
                TieChildHolder childHolder = new TieChildHolder();
                childHolder.title = (TextView) convertView.findViewById(R.id.title);
                childHolder.redDot = convertView.findViewById(R.id.msg_red);
                childHolder.separator = convertView.findViewById(R.id.sep_line);
                childHolder.avatar1 = (ImageView) convertView.findViewById(R.id.image1);
                childHolder.avatar2 = (ImageView) convertView.findViewById(R.id.image2);
                childHolder.avatar3 = (ImageView) convertView.findViewById(R.id.image3);
                childHolder.avatar4 = (ImageView) convertView.findViewById(R.id.image4);
                childHolder.avatar5 = (ImageView) convertView.findViewById(R.id.image5);
                childHolder.moreImage = (ImageView) convertView.findViewById(R.id.image_more);
                childHolder.replyContent = (TextView) convertView.findViewById(R.id.txt_reply_content);
                childHolder.postContent = (TextView) convertView.findViewById(R.id.txt_post_content);
                return childHolder;
            }

            @Override
            public void bindView(View view, ViewHolder holder, ListEntity entity) {
                if (holder == null || entity == null) {
                    return;
                }
                if (holder instanceof TieGroupHolder) {
                    TieGroupHolder groupHolder = (TieGroupHolder) holder;
                    // Group rows come in as FakeEntity carrying the day title text.
                    PullToRefreshExpandHelper.FakeEntity fake = (PullToRefreshExpandHelper.FakeEntity) entity;
                    groupHolder.groupTitle.setText(fake.groupTitle);
                } else {
                    final TieChildHolder childHolder = (TieChildHolder) holder;
                    final MessageTieList item = (MessageTieList) entity;
                    // Filled below and captured by the click listener, so a tap opens the first
                    // link shown in this row.
                    final List<MessageNotifyMsgEntity.Links> links = new ArrayList<>();

                    // 有昵称时显示单条回复，否则显示发送者头像列表
                    if (!StringUtil.isEmpty(item.nickName)) {
                        // Single-reply mode shows the reply text and avatar1 with the item's own
                        // avatar URL, and hides the other four avatars and the more marker.
                        childHolder.replyContent.setVisibility(View.VISIBLE);
                        childHolder.replyContent.setText(item.content);
                        ImageLoader.loadProfile(getActivity(), item.avatarUrl, childHolder.avatar1);
                        childHolder.avatar2.setVisibility(View.GONE);
                        childHolder.avatar3.setVisibility(View.GONE);
                        childHolder.avatar4.setVisibility(View.GONE);
                        childHolder.avatar5.setVisibility(View.GONE);
                        childHolder.moreImage.setVisibility(View.GONE);
                    } else {
                        int senderCount = 0;
                        // userList is a JSON array of senders; Gson returns null for a null
                        // string, which the check below handles.
                        List<MessageSendUserEntity> list = new Gson().fromJson(item.userList, new TypeToken<List<MessageSendUserEntity>>() {
                        }.getType());
                        if (list != null && list.size() > 0) {
                            // senderCount stays 0 when the list is missing or empty.
                            senderCount = list.size();
                            ImageLoader.loadProfile(getActivity(), list.get(0).avatarUrl, childHolder.avatar1);
                            Log.d("MessageReplyFragment1", list.get(0).avatarUrl);
                        }
                        // Clears avatar1 so a recycled view does not keep the previous row's
                        // picture when no senders are listed.
                        if (senderCount == 0) {
                            childHolder.avatar1.setImageDrawable(null);
                        }
                        // All extra avatars are hidden first and then revealed by count: 3 senders
                        // show avatar1 to avatar3, and 7 senders show all five plus moreImage.
                        childHolder.avatar2.setVisibility(View.GONE);
                        childHolder.avatar3.setVisibility(View.GONE);
                        childHolder.avatar4.setVisibility(View.GONE);
                        childHolder.avatar5.setVisibility(View.GONE);
                        childHolder.moreImage.setVisibility(View.GONE);
                        // A null entry leaves its slot hidden while later slots can still show.
                        if (senderCount >= 2 && list.get(1) != null) {
                            childHolder.avatar2.setVisibility(View.VISIBLE);
                            ImageLoader.loadProfile(getActivity(), list.get(1).avatarUrl, childHolder.avatar2);
                            Log.d("MessageReplyFragment2", list.get(1).avatarUrl);
                        }
                        if (senderCount >= 3 && list.get(2) != null) {
                            childHolder.avatar3.setVisibility(View.VISIBLE);
                            ImageLoader.loadProfile(getActivity(), list.get(2).avatarUrl, childHolder.avatar3);
                            Log.d("MessageReplyFragment3", list.get(2).avatarUrl);
                        }
                        if (senderCount >= 4 && list.get(3) != null) {
                            childHolder.avatar4.setVisibility(View.VISIBLE);
                            ImageLoader.loadProfile(getActivity(), list.get(3).avatarUrl, childHolder.avatar4);
                            Log.d("MessageReplyFragment4", list.get(3).avatarUrl);
                        }
                        if (senderCount >= 5 && list.get(4) != null) {
                            childHolder.avatar5.setVisibility(View.VISIBLE);
                            ImageLoader.loadProfile(getActivity(), list.get(4).avatarUrl, childHolder.avatar5);
                            Log.d("MessageReplyFragment5", list.get(4).avatarUrl);
                        }
                        // moreImage marks senders beyond the five avatar slots.
                        if (senderCount > 5) {
                            childHolder.moreImage.setVisibility(View.VISIBLE);
                        }
                        // Multi-sender mode hides the reply text; avatar1's visibility is never
                        // changed in either mode.
                        childHolder.replyContent.setVisibility(View.GONE);
                    }
                    // The first link's text, or its title when the text is empty, becomes the post
                    // line; "..." shows when there is no link.
                    if (!StringUtil.isEmpty(item.linkList)) {
                        links.addAll(new Gson().fromJson(item.linkList, new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
                        }.getType()));
                        if (links.size() <= 0) {
                            childHolder.postContent.setText("...");
                        } else {
                            childHolder.postContent.setText(StringUtil.isEmpty(links.get(0).text) ? links.get(0).title : links.get(0).text);
                        }
                    } else {
                        childHolder.postContent.setText("...");
                    }

                    childHolder.title.setText(item.title);
                    Log.d("MessageReplyTitle", item.title);
                    // A state above 0 marks the row unread with a dark title and a red dot;
                    // otherwise the title is grey and the dot hidden.
                    childHolder.title.setTextColor(item.state > 0 ? Color.parseColor("#323232") : Color.parseColor("#aaaaaa"));
                    childHolder.redDot.setVisibility(item.state > 0 ? View.VISIBLE : View.GONE);

                    // The background follows childPosition: 1 top, 2 bottom, 3 whole, anything
                    // else middle; the separator shows only for top and middle.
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

                    // Rebound every time so the listener uses the current item and its links in a
                    // recycled view.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 更新未读状态
                            item.state = 0;
                            // The state is changed in place and saved first, so the read look
                            // stays without a reload.
                            dataSource.saveTie(item);
                            childHolder.redDot.setVisibility(View.GONE);
                            childHolder.title.setTextColor(Color.parseColor("#aaaaaa"));
                            // Rows with no stored link are only marked read on tap.
                            if (links.size() > 0) {
                                CommonUtils.handleLink(getContext(), links.get(0).url);
                            }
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
                // Load-more reads the next local page silently and appends it.
                loadData(false, true);
            }
        }).startRefreshing();
        // The page size of 20 is passed to MessageTieManager, which decides how many rows each
        // call returns.
        dataSource = new MessageTieManager(getActivity(), 20);
    }

    /**
     * 加载数据
     */
    private void loadData(final boolean isRefresh, boolean silent) {
        // A refresh hides the disconnected and empty views; the loading view shows only for
        // non-silent loads.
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
                // Runs on the shared executor so the local read stays off the UI thread.
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(List<Group> data) {
                updateFromResult(data);
            }

            protected List<Group> loadInBackground(Void... params) {
                return dataSource.loadGroupedTies(isRefresh);
            }

            protected void updateFromResult(List<Group> data) {
                // The result is dropped once the fragment has lost its activity or its view.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                // hideLoading also runs after silent refreshes that never showed it.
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
        if (isRefresh) {
            // A refresh replaces all groups and sets the empty view; load-more appends and leaves
            // the empty view alone.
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
        // Only an online refresh reaches the server.
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            MessageTieManager.fetchTies(getActivity(), new MessageTieManager.TieResultCallback() {
                @Override
                public void onResult(MessageListTieResult result) {
                    // The list reloads whatever fetchTies reports; the cast assumes
                    // MessageFragmentActivity hosts this fragment.
                    if (isAdded()) {
                        loadData(true, true);
                        ((MessageFragmentActivity) getActivity()).refreshCommentCount();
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
            // Stops the pull indicator, since no fetch callback will follow.
            expandHelper.onRefreshComplete();
            ToastUtil.showSingleToastResId(getContext(), R.string.connect_net);
        }
    }

    /**
     * Holder for group rows, with only the day title.
     */
    private class TieGroupHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView groupTitle;
    }

    /**
     * Holder for child rows: the title and unread dot, five avatar slots with a more marker, and
     * the reply and post lines.
     */
    private class TieChildHolder implements PullToRefreshExpandHelper.ViewHolder {
        public TextView title;
        public View redDot;
        public View separator;
        public ImageView avatar1;
        public ImageView avatar2;
        public ImageView avatar3;
        public ImageView avatar4;
        public ImageView avatar5;
        public ImageView moreImage;
        public TextView replyContent;
        public TextView postContent;
    }
}
