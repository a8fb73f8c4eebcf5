/*
 * Shows the signed-in user's official messages, using a local store as the source of the list and
 * syncing that store from the server. On create it shows stored messages, then triggers a refresh.
 * The refresh fetches notifications newer than the stored update time, saves them marked as new,
 * reports their ids as read and reloads the list from the store. While the receiver is registered,
 * a broadcast of the custom message action with type 1 starts the same fetch. Rows are deleted
 * singly from a long-press popup or in a select mode with select-all, and each list rebuild or
 * deletion also updates the official-message entry in the message center table.
 */
package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.MessageListNotifyResult;
import com.sylavio.model.entity.MessageNotifyMsgEntity;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.persistence.MessageCenterDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 官方消息
 *
 */
public class SystemOfficialActivity extends BaseActionBarActivity implements View.OnClickListener, MessageChatView, PullToRefreshBase.OnRefreshListener {
    /**
     * listView adds pull-to-refresh. listContentView is its inner list, which holds the adapter
     * and the long-click handler.
     */
    private PullToRefreshListView listView;
    private PullToRefreshListView.MyListView listContentView;
    private MessageAdapter adapter;
    private TextView noDataTips;
    /**
     * messageDao stores official messages per user. syncDao keeps the per-user update times and
     * counts that MessageStateUtil reads and writes.
     */
    private OfficialMessageStore messageDao;
    private MessageUpdateTimeStore syncDao;
    private long userId;
    /**
     * Session values read from the application in onCreate. cookies and token are passed only to
     * markMessagesRead.
     */
    private Map<String, ?> cookies;
    private String token;
    private Context context;


    /**
     * True while the delete checkboxes are shown. In this mode long-press menus are disabled and
     * row taps toggle selection.
     */
    private boolean inSelectMode;
    private TextView delButton;
    private TextView allButton;
    private TextView cancelButton;
    private View okLayout;
    private TextView okText;

    /**
     * items mirrors the stored messages in the order getMessagesByUser returns and is rebuilt by
     * loadLocalMessages. selectedIds holds the messageId of each selected item and is kept in step
     * with MessageItem.selected.
     */
    private ArrayList<MessageItem> items = new ArrayList<SystemOfficialActivity.MessageItem>();
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();

    private MessageViewHelper viewHelper;

    /**
     * Only type 1 triggers a fetch. Any other type is ignored, including a missing extra, which
     * reads as -1.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("com_dallevex_sylavio_action_umeng_custom_message")) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1:
                        fetchNotifications();
                        break;
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system_official);
        setActionBarTitle(getResources().getString(R.string.message_system_official_title));
        // context must be set before MessageViewHelper is built, because the helper's constructor
        // calls getContext.
        context = this;
        // Pending notifications are cancelled only when the receiver's notification manager
        // exists.
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.cancelNotifications(context);
        }
        messageDao = new OfficialMessageStore(this);
        syncDao = new MessageUpdateTimeStore(this);

        cookies = ((MyApplication) getApplicationContext()).getCookies();
        token = ((MyApplication) getApplicationContext()).getToken();
        userId = ((MyApplication) getApplicationContext()).getLoginUserId();

        // setContentView has already run, so the helper can find the reflash button; this activity
        // is not a PrivateChatMainActivity, so that button gets the reload listener.
        viewHelper = new MessageViewHelper(this);
        viewHelper.bindReloadButton();
        // 初始化控件
        initViews();
        // 去除下标
        MessageStateUtil.clearCountsInBackground(syncDao, userId, MessageBroadCastReceiver.officialMsgNotifyId);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com_dallevex_sylavio_action_umeng_custom_message");
        registerReceiver(receiver, filter);
        // Stored messages are shown first so the list has content while the server refresh runs.
        loadLocalMessages();

        // Requests a refresh through the pull-to-refresh list, whose refresh listener is this
        // activity.
        if (listView != null)
            listView.startRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    private void initViews() {
        noDataTips = (TextView) findViewById(R.id.no_data_tips);
        delButton = (TextView) findViewById(R.id.del);
        allButton = (TextView) findViewById(R.id.all);
        cancelButton = (TextView) findViewById(R.id.cancel);
        okText = (TextView) findViewById(R.id.ok_tv);
        okLayout = findViewById(R.id.ok_layout);
        delButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okLayout.setOnClickListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.system_msg_list);
        listView.setOnRefreshListener(this);
        listContentView = listView.getrefreshableView();
        listView.setOnRefreshListener(this);
        adapter = new MessageAdapter();
        listContentView.setAdapter(adapter);
        // A long press opens the helper's delete popup for that position. In select mode it
        // returns false, so the press is left unhandled.
        listContentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (inSelectMode) {
                    return false;
                }
                viewHelper.showDeleteMenu(arg1, arg2);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                exitSelectMode();
                break;
            case R.id.del:
                enterSelectMode();
                break;
            case R.id.all:
                if (items.size() == 0) {
                    return;
                }
                // Selects everything unless every item is already selected. With 3 items and 2
                // selected the sizes differ, so all 3 become selected and the label switches to
                // cancel-all.
                if (selectedIds.size() == 0 || selectedIds.size() != items.size()) {
                    setAllSelected(true);
                    allButton.setText("取消全选");
                } else {
                    setAllSelected(false);
                    allButton.setText("全选");
                }
                break;
            // Deletes the selected messages, then leaves select mode, which clears the selection
            // and resets the counter.
            case R.id.ok_layout:
                deleteSelected();
                exitSelectMode();
                break;
        }
    }

    /**
     * Clears selectedIds first so it never holds duplicates, sets every item's flag and shows the
     * count: (5) for five items, or (0) when clearing.
     */
    private void setAllSelected(boolean isSelected) {
        selectedIds.clear();
        if (isSelected)
            for (MessageItem item : items) {
                item.selected = true;
                selectedIds.add(item.messageId);
            }
        else
            for (MessageItem item : items) {
                item.selected = false;
            }
        adapter.notifyDataSetChanged();
        okText.setText("(" + selectedIds.size() + ")");
    }

    /**
     * Swaps the delete button for the select-all, cancel and confirm controls and redraws the rows
     * so the checkboxes appear.
     */
    private void enterSelectMode() {
        inSelectMode = true;
        allButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        okLayout.setVisibility(View.VISIBLE);
        delButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets every selection flag and the counter before hiding the controls, so the next select
     * mode starts empty.
     */
    private void exitSelectMode() {
        inSelectMode = false;
        selectedIds.clear();
        for (MessageItem item : items) {
            item.selected = false;
        }
        okText.setText("(" + selectedIds.size() + ")");
        allButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        delButton.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * These MessageChatView methods let MessageViewHelper find views, get the context and start a
     * reload on this screen.
     */
    @Override
    public View findViewInHost(int viewId) {
        return SystemOfficialActivity.this.findViewById(viewId);
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void reloadList() {
        if (listView != null)
            listView.startRefreshing();
    }

    /**
     * 连接服务获取数据
     */
    private void refreshFromServer() {
        // Without a network the error view is shown and no request is made. With a network the
        // error view is hidden and the notification fetch starts.
        if (NetToolUtil.isNetworkAvailable(context)) {
            viewHelper.hideConnectError();
            fetchNotifications();
        } else {
            viewHelper.showConnectError();
        }
    }

    /**
     * 从数据库加载内容至UI
     */
    private void loadLocalMessages() {
        // Rebuilds items from the store for this user, which drops any in-memory state such as
        // selection flags.
        items.clear();
        List<MessageOfficialList> list = messageDao.getMessagesByUser(userId);
        if (list != null && list.size() != 0) {
            noDataTips.setVisibility(View.GONE);
            boolean isFirst = true;
            for (MessageOfficialList item : list) {
                MessageItem mitem = new MessageItem();
                mitem.avatarUrl = item.avatarUrl;
                mitem.content = item.content;
                mitem.nickName = item.nickName;
                mitem.sendDate = item.sendDate;
                mitem.title = item.title;
                mitem.messageId = item.messageId;
                mitem.linkList = item.linkList;
                mitem.imageUrl = item.imageUrl;
                mitem.userId = item.userId;
                // createTime -1 marks a message saved by fetchNotifications that has not yet been
                // shown. It is flagged isNew for this display and stored back with createTime 0,
                // so the highlight appears only on the first load after the fetch.
                if (item.createTime == -1L) {
                    mitem.isNew = true;
                    item.createTime = 0;
                    messageDao.save(item);
                }
                items.add(mitem);
                // The first stored message is treated as the latest and copied into the message
                // center entry.
                if (isFirst) {
                    syncLastMessage(mitem);
                    isFirst = false;
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // With no stored messages the message center entry is removed.
            noDataTips.setVisibility(View.VISIBLE);
            syncLastMessage(null);
        }
    }

    /**
     * 用最新一条消息更新消息中心的官方消息条目，没有消息时删除该条目
     *
     * @param item 最新一条消息，可为null
     */
    private void syncLastMessage(MessageItem item) {
        // Finds the message center row for this user with id -1; if there is none, nothing
        // happens. Given an item, the row's count is set to 0 and its content and date are taken
        // from the item's title and sendDate. Given null, the row is deleted.
        MessageCenterDao dao = new MessageCenterDao(this);
        MessageCenterList list = dao.findByUserAndId(userId, -1L);
        if (list != null) {
            if (item != null) {
                list.counts = 0;
                list.content = item.title;
                list.sendDate = item.sendDate;
                dao.save(list);
            } else {
                dao.deleteById(list.id);
            }
        }

    }

    /**
     * 从Api获取数据
     */
    private void fetchNotifications() {
        // Asks for messages between the update time stored under key 7 and now.
        final long currentTime = System.currentTimeMillis();
        long updateTime = MessageStateUtil.getUpdateTime(syncDao, userId, 7L);
        ApiHolder.getMessageApi().getNotifyList(updateTime, currentTime, new ApiCallback2<MessageListNotifyResult>() {
            @Override
            public void onApiSuccess(MessageListNotifyResult t) {
                viewHelper.hideLoading();
                listView.onRefreshComplete();

                // When the server returns no items, nothing is saved or marked read, but the
                // update times below are still advanced.
                List<MessageListNotifyResult.MessageNotifyItems> notifies = t.items;
                if (notifies != null && notifies.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    int seq = 0;
                    for (MessageListNotifyResult.MessageNotifyItems item : notifies) {
                        MessageOfficialList message = new MessageOfficialList();
                        message.avatarUrl = item.sendUser.avatarUrl;
                        message.content = item.message.content;
                        message.nickName = item.sendUser.nickName;
                        message.sendDate = item.message.sendDate;
                        message.title = item.message.title;
                        message.messageId = item.message.id;
                        message.imageUrl = item.message.coverImage;
                        message.userId = userId;
                        // createTime -1 is what makes loadLocalMessages show this message as new.
                        message.createTime = -1;
                        // Links are stored as a JSON string so that appendLinks can parse them
                        // back. Messages without links leave linkList unset and render as plain
                        // text.
                        List<MessageNotifyMsgEntity.Links> links = item.message.linkList;
                        if (links != null && links.size() > 0) {
                            Gson gson = new Gson();
                            message.linkList = gson.toJsonTree(links).toString();
                        }
                        messageDao.save(message);

                        // Builds a comma-separated id list: ids 12, 15 and 20 give "12,15,20". The
                        // list is sent to markMessagesRead with type 1.
                        if (seq == 0) {
                            sb.append(item.message.id);
                        } else {
                            sb.append("," + item.message.id);
                        }
                        seq++;
                    }
                    // The result of the read report is not used; both of its callbacks do nothing.
                    ApiHolder.getMessageApi().markMessagesRead(cookies, token, userId, 1, sb.toString(), new ApiCallback2<JSONObject>() {
                        @Override
                        public void onApiSuccess(JSONObject t) {
                        }

                        @Override
                        public void onApiFailure(int failureCode, String msg) {
                        }

                        @Override
                        public boolean isCanceled() {
                            return SystemOfficialActivity.this.isFinishing();
                        }
                    });
                }
                // The server timestamp becomes the next lower bound for keys 7 and 1, and the
                // count for key 1 is reset to 0. The list is then reloaded from the store so the
                // new rows appear.
                MessageStateUtil.setUpdateTime(syncDao, userId, 7L, t.timestamp);
                MessageStateUtil.setUpdateTime(syncDao, userId, 1L, t.timestamp);
                MessageStateUtil.setCount(syncDao, userId, 1, 0);
                loadLocalMessages();
            }

            @Override
            public void onApiFailure(int failureCode, String msg) {
                viewHelper.hideLoading();
                listView.onRefreshComplete();
            }

            // Reports the request as canceled once the activity is finishing.
            @Override
            public boolean isCanceled() {
                return SystemOfficialActivity.this.isFinishing();
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshFromServer();
    }

    /*
     * 删除单条消息
     */
    @Override
    public void deleteItem(int position) {
        // Deletes the stored row found by messageId and drops the item from the list. The message
        // center then takes the new first item, or its entry is deleted when the list is empty.
        MessageItem item = items.get(position);
        MessageOfficialList info = messageDao.getMessageById(item.messageId);
        if (info != null) {
            messageDao.deleteMessage(info.id);
        }
        items.remove(position);
        adapter.notifyDataSetChanged();
        if (items.size() == 0) {
            syncLastMessage(null);
        } else {
            syncLastMessage(items.get(0));
        }
    }

    /**
     * Does nothing when nothing is selected. Otherwise it deletes each selected message from the
     * store and reloads the list, which also updates the message center entry.
     */
    private void deleteSelected() {
        if (selectedIds.size() == 0) {
            return;
        } else {
            for (Integer id : selectedIds) {
                MessageOfficialList item = messageDao.getMessageById(id);
                if (item != null)
                    messageDao.deleteMessage(item.id);
            }
            loadLocalMessages();
        }
    }

    private void toggleSelection(MessageItem item) {
        item.selected = !item.selected;
        // remove gets an Integer object, so it removes the id by value instead of treating it as a
        // list index.
        if (item.selected)
            selectedIds.add(item.messageId);
        else
            selectedIds.remove(Integer.valueOf(item.messageId));
        okText.setText("(" + selectedIds.size() + ")");
        adapter.notifyDataSetChanged();
    }

    /**
     * One list row copied from a stored message. selected and isNew exist only in memory.
     */
    class MessageItem {

        public boolean selected;
        public long userId;
        public int messageId;
        public String nickName;
        public String avatarUrl;
        public String imageUrl;
        public String linkList;
        public String title;
        public String content;
        public long sendDate;
        public boolean isNew;
    }

    /**
     * 加载会话列表
     *
     */
    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return getMessageItem(arg0);
        }

        public MessageItem getMessageItem(int arg0) {
            return items == null ? null : items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Row ids are simply the positions.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the row's ViewHolder when the list recycles a view. Every field, background
            // and listener is set again on each call, so a recycled row never keeps another
            // message's state.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_message_system_official, null);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.delIcon = (ImageView) convertView.findViewById(R.id.del_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.actionLayout = convertView.findViewById(R.id.action_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final MessageItem item = items.get(position);
            // Messages from the latest fetch get a different background from the rest.
            if (item.isNew) {
                convertView.setBackgroundResource(R.drawable.new_fans_bg);
            } else {
                convertView.setBackgroundResource(R.drawable.orange_deep_btn);
            }

            // Falls back to a bundled icon when there is no avatar. The cover image view is hidden
            // when there is no image URL.
            if (StringUtil.isEmpty(item.avatarUrl))
                viewHolder.avatar.setImageResource(R.drawable.message_hezijun_icon);
            else
                ImageLoader.loadImage(context, item.avatarUrl, viewHolder.avatar);
            if (StringUtil.isEmpty(item.imageUrl))
                viewHolder.image.setVisibility(View.GONE);
            else {
                viewHolder.image.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, item.imageUrl, viewHolder.image);
            }

            // The listener captures this position's item, so the checkbox toggles the message
            // currently bound to the row.
            viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(item);
                }
            });

            if (inSelectMode) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
                if (item.selected)
                    viewHolder.delIcon.setImageResource(R.drawable.msg_del_on);
                else
                    viewHolder.delIcon.setImageResource(R.drawable.msg_del_chose);
            } else {
                viewHolder.delIcon.setVisibility(View.GONE);
            }
            viewHolder.time.setText(DateUtil.formatRelative(item.sendDate));
            // Content with links is rendered by appendLinks. Plain content is set directly.
            if (StringUtil.isEmpty(item.linkList))
                viewHolder.content.setText(item.content);
            else
                appendLinks(viewHolder.content, item.content, item.linkList);
            viewHolder.title.setText(item.title);
            viewHolder.name.setText(item.nickName);
            // Row taps toggle selection only in select mode and are ignored otherwise.
            viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inSelectMode) {
                        toggleSelection(item);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            ImageView delIcon;
            TextView name;
            TextView time;
            TextView content;
            TextView title;
            ImageView image;
            View actionLayout;
        }
    }

    /**
     * 处理纯文本消息中的连接
     *
     * @param tv      消息内容控件
     * @param content 消息内容
     * @param linkList 消息连接的json数据
     */
    private void appendLinks(TextView tv, String content, String linkList) {
        // Parses the stored JSON back into link objects and sets the content. Each link's text is
        // then appended as a colored, underlined clickable span followed by three spaces, and
        // links without text are skipped. Content "Hi" with links A and B gives "HiA   B   ".
        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
        }.getType();
        List<MessageNotifyMsgEntity.Links> links = gson.fromJson(linkList, type);
        tv.setText(content);
        for (final MessageNotifyMsgEntity.Links link : links) {
            String name = link.text;
            if (StringUtil.isEmpty(name)) {
                continue;
            }
            SpannableString ss = new SpannableString(name);
            // A tap passes the link's url to CommonUtils.handleLink.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#ff8212"));
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    CommonUtils.handleLink(context, link.url);
                }
            };
            ss.setSpan(clickableSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setHighlightColor(Color.parseColor("#00000000"));
            tv.append(ss);
            // LinkMovementMethod is needed for the spans to receive taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.append("   ");
        }
    }

    /**
     * Sets the shared receiver flag that marks the message screens as in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MessageBroadCastReceiver.isForeground = true;
    }


}
