/*
 * Shows the message center: a list whose first three rows are fixed entries for official notices
 * (type 1), system messages (type 2) and comment or post replies (type 3), followed by private
 * conversations (type 4) read page by page from a local table. loadMessages rebuilds the in-memory
 * list mItems from MessageCenterDao rows and from the unread counts kept in
 * MessageUpdateTimeStore. Pull-to-refresh and push broadcasts start the four network loaders. Each
 * loader asks for messages since the update time stored for its type, writes the result back to
 * the DAO and the store, and updates the matching row. Because loaders and click handlers reach
 * the fixed rows by index, rows 0, 1 and 2 must keep that order; long presses on private rows
 * offer deletion, which also pulls that conversation's history into the private-message table.
 */
package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.setting.PrivacySettings;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.MessageCenterNotifyResult;
import com.sylavio.model.entity.MessageCenterPrivateResult;
import com.sylavio.model.entity.MessageCenterSystemReplyResult;
import com.sylavio.model.entity.MessageListPrivateResult;
import com.sylavio.model.entity.MessagePrivateEntity;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.model.entity.loginentity.UserInfoList;
import com.sylavio.model.entity.loginentity.UserMiniInfo;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.model.persistence.MessagePrivateList;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.persistence.MessageCenterDao;
import com.sylavio.persistence.MessagePrivateDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen, the class serves as host for MessageViewHelper through MessageChatView
 * (view lookup, context, reload and delete callbacks), and listens for both pull-to-refresh and
 * load-more on the list.
 */
public class MessageCenterActivity extends BaseActionBarActivity
        implements View.OnClickListener, MessageChatView,
                PullToRefreshBase.OnRefreshListener,
                PullToRefreshListView.OnLoadMoreListener {
    private Context mContext;
    private PullToRefreshListView mPullToRefreshView;
    private PullToRefreshListView.MyListView mListView;
    private MessageListAdapter mAdapter;
    private MessageViewHelper mListController;
    private MessageUpdateTimeStore mCountStore;
    private MessageCenterDao mCenterDao;
    /**
     * Backing list read directly by the adapter and changed by every loader; positions 0 to 2 hold
     * the fixed rows, and private rows are appended after them one page at a time.
     */
    private ArrayList<ConversationItem> mItems = new ArrayList<ConversationItem>();
    private long mUserId;
    /**
     * Row count returned by countByUserId, recomputed on each loadMessages call; together with
     * mPrivateOffset it bounds paging.
     */
    private long mPrivateTotal;
    /**
     * Number of DAO rows already consumed by paging; reset to 0 on every full rebuild.
     */
    private long mPrivateOffset = 0;
    /**
     * Unread counters for types 1, 2 and 3, read from the store in loadMessages, increased by
     * network results and written back to the store under the same type key.
     */
    private int mNotifyUnread;
    private int mSystemUnread;
    private int mReplyUnread;
    /**
     * Lets the first onResume skip its reload, since onCreate has already built the list.
     */
    private boolean mFirstLoad = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_center_message);
        setActionBarTitle(getResources().getString(R.string.message_center_title));
        hideMessageButton();
        showMessageSettingButton(this);
        mContext = this;
        // Notifications already shown are cleared when this screen opens, but only once the
        // receiver's static manager has been set.
        if(MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.cancelNotifications(mContext);
        }
        mCountStore = new MessageUpdateTimeStore(this);
        mCenterDao = new MessageCenterDao(this);
        // The logged-in user id scopes every DAO query, store key and persisted row below.
        mUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
        mListController = new MessageViewHelper(this);
        mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.msg_list);
        mPullToRefreshView.setOnRefreshListener(this);
        mListView = mPullToRefreshView.getrefreshableView();
        mListView.setOnLoadMoreListener(this);
        mAdapter = new MessageListAdapter();
        mListView.setAdapter(mAdapter);
        // Fixed rows return false, so no menu appears and the long press is not consumed; private
        // rows get the delete menu and the event is consumed.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItems.get(position).type == 1 || mItems.get(position).type == 2 || mItems.get(position).type == 3) {
                    return false;
                } else {
                    mListController.showDeleteMenu(view, position);
                    return true;
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConversationItem conversationItem = mItems.get(position);
                // The badge is zeroed in memory and redrawn at once, before the next screen opens.
                conversationItem.counts = 0;
                mAdapter.notifyDataSetChanged();
                // For each fixed type the unread state is cleared in three places: the field, the
                // store count and the persisted row's counts. loadMessages takes item.counts from
                // the DAO row, so clearing only the field would bring the badge back on the next
                // rebuild.
                if (conversationItem.type == 1) {
                    AnalyticsUtil.logEvent(mContext, "click_message_center_hezijun", null);
                    mNotifyUnread = 0;
                    MessageStateUtil.setCount(mCountStore, mUserId, 1, mNotifyUnread);
                    MessageCenterList item = mCenterDao.findByType(mUserId, 1);
                    if (item != null) {
                        item.counts = 0;
                        mCenterDao.save(item);
                    }
                    Intent intent = new Intent(MessageCenterActivity.this, SystemOfficialActivity.class);
                    startActivity(intent);
                } else if (conversationItem.type == 3) {
                    mReplyUnread = 0;
                    MessageStateUtil.setCount(mCountStore, mUserId, 3, mReplyUnread);
                    MessageCenterList item = mCenterDao.findByType(mUserId, 3);
                    if (item != null) {
                        item.counts = 0;
                        mCenterDao.save(item);
                    }
                    AnalyticsUtil.logEvent(mContext, "click_message_center_reply", null);
                    Intent intent = new Intent(mContext, MessageCommentAllReplyActivity.class);
                    startActivity(intent);
                } else if (conversationItem.type == 2) {
                    mSystemUnread = 0;
                    MessageStateUtil.setCount(mCountStore, mUserId, 2, mSystemUnread);
                    MessageCenterList item = mCenterDao.findByType(mUserId, 2);
                    if (item != null) {
                        item.counts = 0;
                        mCenterDao.save(item);
                    }
                    AnalyticsUtil.logEvent(mContext, "click_message_center_system", null);
                    Intent intent = new Intent(mContext, SystemMessageActivity.class);
                    startActivity(intent);
                } else {
                    // Private rows clear only the persisted counts for that peer, then pass the
                    // peer id and profile fields to the chat screen as extras.
                    MessageCenterList item = mCenterDao.findByUserAndId(mUserId, conversationItem.userId);
                    if (item != null) {
                        item.counts = 0;
                        mCenterDao.save(item);
                    }
                    Intent intent = new Intent(MessageCenterActivity.this,
                            PrivateChatMainActivity.class);
                    intent.putExtra("sendUserId", conversationItem.userId);
                    intent.putExtra("signature", conversationItem.signature);
                    intent.putExtra("avatarUrl", conversationItem.avatarUrl);
                    intent.putExtra("nickName", conversationItem.nickName);
                    MessageCenterActivity.this.startActivity(intent);
                }
            }
        });
        // Local data is rendered first from the DAO and store, then the list is put into its
        // refreshing state.
        mFirstLoad = true;
        loadMessages(false);
        mListController.bindReloadButton();
        if(mPullToRefreshView != null) {
            mPullToRefreshView.startRefreshing();
        }
        // Writes back the official unread count that loadMessages has just read into
        // mNotifyUnread.
        MessageStateUtil.setCount(mCountStore, mUserId, 1, mNotifyUnread);
        // Settings are refetched only when the last successful sync is over 10 minutes (600000 ms)
        // old; with the default of 0 the first open always fetches. Example: synced 9 minutes ago,
        // so skipped; synced 11 minutes ago, so fetched.
        long lastSync = LauncherUtil.getPrefs(MODE_PRIVATE).getLong("syncInterval_privacy_settings", 0);
        if(System.currentTimeMillis() - lastSync > 10 * 60 * 1000) {
            loadPrivacySettings();
        }

    }

    /**
     * Fetches the user's settings and caches two of their fields, plus the sync time, in launcher
     * prefs. The timestamp is written only when a non-null setting arrives, so a failed or empty
     * response leads to another try on the next open.
     */
    private void loadPrivacySettings() {
        long userId = MyApplication.getInstance().getLoginUserId();
        ApiHolder.getUserApi().getUserSettings(userId, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handleSettings((UserSettingsResult) result);
            }

            @Override
            public boolean isCanceled() {
                // Never reports cancelled, so the result is written to prefs even if this screen
                // has already finished.
                return false;
            }

            private void handleSettings(UserSettingsResult result) {
                if(result != null && result.userSetting != null) {
                    UserSettings us = result.userSetting;
                    LauncherUtil.getPrefs(MODE_PRIVATE).edit().putInt("StrangerPrivateMessage", us.msgUnknown)
                            .putInt("OpenMyMessageBoard", us.msgBoard)
                            .putLong("syncInterval_privacy_settings", System.currentTimeMillis())
                            .apply();
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // On failure the server message is shown as a toast through the application
                // context, not this activity.
                Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //服务后台推送关联消息系统，收到跟消息相关的信息 重新同步拉取
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com_dallevex_sylavio_action_umeng_custom_message")) {
                // A missing type extra becomes -1 and falls through the switch, as do values other
                // than 1 to 4; each known value re-syncs only its own message category.
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1:
                        loadNotifyMessages();
                        break;
                    case 2:
                        loadSystemMessages(2);
                        break;
                    case 3:
                        loadSystemMessages(3);
                        break;
                    case 4:
                        loadPrivateMessages();
                        break;
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so push-triggered syncs run only while
        // the screen is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com_dallevex_sylavio_action_umeng_custom_message");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate only clears the flag; later resumes rebuild the list
        // from local data, picking up changes made on the detail screens.
        if(mFirstLoad) {
            mFirstLoad = false;
        } else {
            loadMessages(false);
        }
        // The red dot reflects the system-message unread count only.
        updateRedDot();
        // With no official unread, row 0's preview is replaced by the title of the first stored
        // official message, but only when row 0 really is the type 1 row.
        if(mNotifyUnread == 0) {
            List<MessageOfficialList> data = new OfficialMessageStore(this).getMessagesByUser(mUserId);
            if(data != null && data.size() > 0 && mItems.size() > 0) {
                MessageOfficialList m = data.get(0);
                ConversationItem item = mItems.get(0);
                if(item.type == 1) {
                    item.content = m.title;
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // The receiver's static foreground flag is set here and cleared only in onDestroy; onPause
        // leaves it unchanged.
        MessageBroadCastReceiver.isForeground = true;
        MessageStateUtil.clearCountsInBackground(mCountStore, mUserId, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBroadCastReceiver.isForeground = false;
    }

    /**
     * Offline, no request is sent and the connection error view is shown. Online, the four
     * requests run independently, and each one ends the loading and refresh state in its own
     * callback.
     */
    private void refreshMessages() {
        if(NetToolUtil.isNetworkAvailable(mContext)) {
            mListController.hideConnectError();
            loadNotifyMessages();
            loadSystemMessages(2);
            loadSystemMessages(3);
            loadPrivateMessages();
        } else {
            mListController.showConnectError();
        }
    }

    /**
     * With more false the list is rebuilt from scratch: three fixed rows, then the first page of
     * private rows. With more true only the next page is appended. Unread counts and the row total
     * are re-read in both cases.
     */
    private void loadMessages(boolean more) {
        //显示未读数
        mNotifyUnread = MessageStateUtil.getCount(mCountStore, mUserId, 1);
        mSystemUnread = MessageStateUtil.getCount(mCountStore, mUserId, 2);
        mReplyUnread = MessageStateUtil.getCount(mCountStore, mUserId, 3);
        // Recomputed on every call, so rows added by a sync since the last call extend the paging
        // range.
        mPrivateTotal = mCenterDao.countByUserId(mUserId);
        if(!more) {
            mItems.clear();
            mPrivateOffset = 0;
            //添加官方消息 取出
            MessageCenterList hezi = mCenterDao.findByType(mUserId, 1);
            // If no official row has been persisted, a placeholder is saved with userId -1 and
            // sendDate -1. Later lookups by type, or by id -1 in loadNotifyMessages, then find it,
            // and the -1 date makes the adapter show no time.
            if(hezi == null) {
                hezi = new MessageCenterList();
                hezi.content = getResources().getString(R.string.message_center_no_new_data_tips);
                hezi.counts = 0;
                hezi.nickName = "盒子君";
                hezi.sendDate = -1;
                hezi.type = 1;
                hezi.userId = -1;
                hezi.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                mCenterDao.save(hezi);
                ConversationItem item = new ConversationItem();
                item.content = hezi.content;
                item.counts = hezi.counts;
                item.nickName = hezi.nickName;
                item.sendDate = hezi.sendDate;
                item.type = hezi.type;
                item.signature = hezi.signature;
                item.userId = hezi.userId;
                // The official row always goes to index 0 of the freshly cleared list.
                mItems.add(0, item);
            } else {
                ConversationItem item = new ConversationItem();
                item.content = hezi.content;
                item.counts = hezi.counts;
                item.nickName = hezi.nickName;
                item.sendDate = hezi.sendDate;
                item.type = hezi.type;
                item.signature = hezi.signature;
                item.userId = hezi.userId;
                mItems.add(0, item);
            }
            //添加系统消息
            MessageCenterList system = mCenterDao.findByType(mUserId, 2);
            // The system placeholder uses userId -3. After the official row the list has size 1,
            // so the size check fails and the row is appended, landing at index 1.
            if(system == null) {
                system = new MessageCenterList();
                system.content = getResources().getString(R.string.message_center_no_new_data_tips);
                system.counts = 0;
                system.nickName = "系统消息";
                system.sendDate = -1;
                system.type = 2;
                system.userId = -3;
                system.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                mCenterDao.save(system);
                ConversationItem item = new ConversationItem();
                item.content = system.content;
                item.counts = system.counts;
                item.nickName = system.nickName;
                item.sendDate = system.sendDate;
                item.type = system.type;
                item.signature = system.signature;
                item.userId = system.userId;
                if(mItems.size() > 1) {
                    mItems.add(1, item);
                } else {
                    mItems.add(item);
                }
            } else {
                ConversationItem item = new ConversationItem();
                item.content = system.content;
                item.counts = system.counts;
                item.nickName = system.nickName;
                item.sendDate = system.sendDate;
                item.type = system.type;
                item.signature = system.signature;
                item.userId = system.userId;
                if(mItems.size() > 1) {
                    mItems.add(1, item);
                } else {
                    mItems.add(item);
                }
            }
            //添加回复消息
            MessageCenterList reply = mCenterDao.findByType(mUserId, 3);
            // The reply placeholder uses userId -2. The list now has size 2, so it is appended at
            // index 2, completing the fixed order 0, 1, 2.
            if(reply == null) {
                reply = new MessageCenterList();
                reply.content = getResources().getString(R.string.message_center_no_new_data_tips);
                reply.counts = 0;
                reply.nickName = "评论/帖子回复";
                reply.sendDate = -1;
                reply.type = 3;
                reply.userId = -2;
                reply.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                mCenterDao.save(reply);
                ConversationItem item = new ConversationItem();
                item.content = reply.content;
                item.counts = reply.counts;
                item.nickName = reply.nickName;
                item.sendDate = reply.sendDate;
                item.type = reply.type;
                item.signature = reply.signature;
                item.userId = reply.userId;
                if(mItems.size() > 2) {
                    mItems.add(2, item);
                } else {
                    mItems.add(item);
                }
            } else {
                ConversationItem item = new ConversationItem();
                item.content = reply.content;
                item.counts = reply.counts;
                item.nickName = reply.nickName;
                item.sendDate = reply.sendDate;
                item.type = reply.type;
                item.signature = reply.signature;
                item.userId = reply.userId;
                if(mItems.size() > 2) {
                    mItems.add(2, item);
                } else {
                    mItems.add(item);
                }
            }
        }
        // Page size is 20, cut down to the rows that remain. Example: total 45, offset 40, so 40 +
        // 20 < 45 is false and limit = 5; at offset 0, limit = 20; once offset equals total, limit
        // is 0 and no query runs.
        long limit = mPrivateOffset + 20 < mPrivateTotal ? 20 : mPrivateTotal - mPrivateOffset;
        List<Long> sendUsers = null;
        if(limit > 0) {
            sendUsers = new ArrayList<>();
            //取出私信消息表数据
            List<MessageCenterList> privateList = mCenterDao.queryPage(mUserId, mPrivateOffset, limit);
            // A page can come back with fewer rows or as null; either way the offset still
            // advances by limit below.
            if(privateList != null) {
                for(MessageCenterList privateItem : privateList) {
                    ConversationItem item = new ConversationItem();
                    item.avatarUrl = privateItem.avatarUrl;
                    item.content = privateItem.content;
                    item.counts = privateItem.counts;
                    item.nickName = privateItem.nickName;
                    item.sendDate = privateItem.sendDate;
                    item.type = privateItem.type;
                    item.signature = privateItem.signature;
                    item.userId = privateItem.userId;
                    // Every returned row's user id is collected for the VIP lookup, including rows
                    // the type filter below leaves out.
                    sendUsers.add(privateItem.userId);
                    //过滤官方、系统以及回复
                    if(item.type != 1 && item.type != 3 && item.type != 2) {
                        mItems.add(item);
                    }
                }
            }
        }
        if(limit > 0) {
            // The offset advances by the number of rows requested, not by how many private rows
            // were actually appended.
            mPrivateOffset += limit;
        }
        // Load-more completion is signalled on every call, full rebuilds included, so the footer
        // never stays in its loading state.
        mListView.onLoadMoreComplete();
        mAdapter.notifyDataSetChanged();
        //拉取用户信息以显示认证标识
        if(sendUsers != null && sendUsers.size() > 0) {
             // A batch profile request marks VIP badges on the rows just loaded. isCanceled
             // returns isFinishing, so late results are dropped once the activity is finishing.
             ApiHolder.getUserApi().getUserInfoBatch(sendUsers, new ApiCallback2() {
                @Override
                public void onApiSuccess(Object result) {
                    handleUserInfo((UserInfoList) result);
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                private void handleUserInfo(UserInfoList result) {
                    if(isFinishing() || null == mItems || mItems.size() < 1) {
                        return;
                    }
                    if (result != null && result.userSimpleList != null && result.userSimpleList.size() != 0) {
                        for (UserMiniInfo item : result.userSimpleList) {
                            for (ConversationItem info : mItems) {
                                if (item.userId == info.userId) {
                                    // A user counts as VIP when permItemCodeStr is non-empty.
                                    // Matching compares each returned user with every row, so rows
                                    // across all loaded pages with that id are updated.
                                    info.isVip = !TextUtils.isEmpty(item.permItemCodeStr);
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // Failure is ignored; the rows keep their current isVip values and names render
                // without the badge.
                @Override
                public void onApiFailure(int code, String msg) {

                }
            });
        }
    }

    private void updateRedDot() {
        if(mSystemUnread > 0) {
            showMessageRedPoint();
        } else {
            hideMessageRedPoint();
        }
    }

    /**
     * Lets MessageViewHelper find views inside this activity's layout.
     */
    @Override
    public View findViewInHost(int id) {
        return findViewById(id);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Called by the helper's reload button to put the list back into its refreshing state.
     */
    @Override
    public void reloadList() {
        if(mPullToRefreshView != null) {
            mPullToRefreshView.startRefreshing();
        }
    }

    /**
     * Pull-to-refresh starts the full network sync of all four categories.
     */
    @Override
    public void onRefresh() {
        refreshMessages();
    }

    /**
     * The settings button registered in onCreate via showMessageSettingButton(this) opens the
     * privacy settings screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_layout:
                AnalyticsUtil.logEvent(mContext, "click_message_center_settings", null);
                startActivity(new Intent(this, PrivacySettings.class));
                break;
        }
    }

    /**
     * Reads mItems directly, so every change to that list must be followed by notifyDataSetChanged
     * on the UI thread.
     */
    class MessageListAdapter extends BaseAdapter {

        class ItemViewHolder {
            ImageView iconView;
            ImageView authTypeImageView;
            TextView pointIconView;
            TextView nameView;
            TextView timeView;
            TextView contentView;
            ImageView enterImageView;
        }

        public MessageListAdapter() {
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ConversationItem getItemAt(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; nothing depends on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Views are inflated once and their children cached in a holder stored as the tag;
            // recycled views reuse the holder.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message_center, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.authTypeImageView = convertView.findViewById(R.id.auth_type_image);
                holder.pointIconView = (TextView) convertView.findViewById(R.id.pointicon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.contentView = (TextView) convertView.findViewById(R.id.c_content);
                holder.enterImageView = convertView.findViewById(R.id.enter_image);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            ConversationItem item = mItems.get(position);
            // Fixed rows use bundled icons and show the entry arrow. Private rows load the avatar,
            // or the default profile image when the URL is empty, and make the arrow INVISIBLE so
            // the layout keeps its width.
            if (item.type == 1) {
                //显示官方图标
                holder.iconView.setImageResource(R.drawable.message_hezijun_icon);
                holder.enterImageView.setVisibility(View.VISIBLE);
            } else if (item.type == 3) {
                holder.iconView.setImageResource(R.drawable.message_reply_icon);
                holder.enterImageView.setVisibility(View.VISIBLE);
            } else if (item.type == 2) {
                holder.iconView.setImageResource(R.drawable.message_system);
                holder.enterImageView.setVisibility(View.VISIBLE);
            } else {
                holder.enterImageView.setVisibility(View.INVISIBLE);
                if (StringUtil.isEmpty(item.avatarUrl)) {
                    holder.iconView.setImageResource(R.drawable.user_profile_default);
                } else {
                    ImageLoader.loadProfile(mContext, item.avatarUrl, holder.iconView);
                }
            }
            // A sendDate of -1 marks a placeholder row with no message yet, so the time field is
            // blanked instead of formatted.
            if(item.sendDate == -1) {
                 holder.timeView.setText("");
            } else {
                holder.timeView.setText(DateUtil.formatRelative(item.sendDate));
            }

            // The plain text is set first, and the emoticon conversion reads it back from the
            // view, with the app's VIP state passed as the size flag. The converted span replaces
            // the text only when it is non-null and non-empty.
            holder.contentView.setText(item.content);
            boolean size = MyApplication.getInstance().isVip();
            SpannableString ss = EmoticonManager.getInstance().toSpannableFixedSize(mContext, holder.contentView.getText(), size);
            if (ss != null && ss.length() > 0) {
                holder.contentView.setText(ss);
            }
            // The badge shows the exact count; zero or negative hides it with GONE, so it takes no
            // space.
            if (item.counts > 0) {
                holder.pointIconView.setText(String.valueOf(item.counts));
                holder.pointIconView.setVisibility(View.VISIBLE);
            } else {
                holder.pointIconView.setVisibility(View.GONE);
            }
            // Fixed rows draw their name in one fixed color; private rows go through
            // UserBadgeHelper, which receives the isVip flag filled by the batch profile request.
            if (item.type == 1) {
                holder.nameView.setTextColor(Color.parseColor("#80c269"));
                holder.nameView.setText(item.nickName);
            } else if (item.type == 3) {
                holder.nameView.setTextColor(Color.parseColor("#80c269"));
                holder.nameView.setText(item.nickName);
            } else if (item.type == 2) {
                holder.nameView.setTextColor(Color.parseColor("#80c269"));
                holder.nameView.setText(item.nickName);
            } else {
                UserBadgeHelper.applyTextWithVip(MessageCenterActivity.this, holder.nameView, item.nickName, item.isVip, null);
            }
            return convertView;
        }

    }

    /**
     * One displayed row. Type 1 to 3 are the fixed rows, and private rows carry the type of their
     * DAO row (4 once synced). userId is the peer's id, or the placeholder ids -1, -3 and -2 for
     * the fixed rows.
     */
    class ConversationItem {
        public long userId;
        public int type;
        public int counts;
        public String nickName;
        public String avatarUrl;
        public String signature;
        public String content;
        public long sendDate;
        public boolean isVip;
    }

    /**
     * The next page loads only while the offset is below the total. Otherwise the footer is closed
     * and a single "no more content" toast appears.
     */
    @Override
    public void onLoadMore() {
        if(mPrivateOffset < mPrivateTotal) {
            loadMessages(true);
        } else {
            mListView.onLoadMoreComplete();
            ToastUtil.showSingleToast(this, "没有更多内容了");
        }
    }

    /**
     * Requests official notices from the update time stored under key 1 up to now.
     */
    private void loadNotifyMessages() {
        final long toTime = System.currentTimeMillis();
        long fromTime = MessageStateUtil.getUpdateTime(mCountStore, mUserId, 1L);
        ApiHolder.getMessageApi().getNotifyCenterMessages(fromTime, toTime, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handleNotifyResult((MessageCenterNotifyResult) result);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            private void handleNotifyResult(MessageCenterNotifyResult result) {
                // Row 0 is overwritten in place, relying on loadMessages having put the official
                // row there; nothing changes unless a latest message is present.
                if(result != null && result.index != null && result.index.latestMessage != null) {
                    ConversationItem item = mItems.get(0);
                    item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                    item.content = result.index.latestMessage.message.title;
                    item.counts = result.index.counts;
                    item.nickName = result.index.latestMessage.sendUser.nickName;
                    item.sendDate = result.index.latestMessage.message.sendDate;
                    item.type = 1;
                    item.userId = result.index.latestMessage.sendUser.userId;
                    // Displayed count = new count from the server + the previous local unread.
                    // Example: local 2, server 3 gives a badge of 5, and 5 is also stored as
                    // mNotifyUnread below.
                    item.counts += mNotifyUnread;
                    mAdapter.notifyDataSetChanged();

                    // The persisted official row is looked up by the fixed id -1 used by the
                    // placeholder, and created if it is missing.
                    MessageCenterList hezi = mCenterDao.findByUserAndId(mUserId, -1L);
                    if (hezi == null) {
                        hezi = new MessageCenterList();
                    }
                    hezi.avatarUrl = item.avatarUrl;
                    hezi.content = item.content;
                    hezi.counts = item.counts;
                    hezi.nickName = item.nickName;
                    hezi.sendDate = item.sendDate;
                    hezi.type = 1;
                    hezi.userId = -1;
                    hezi.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                    mCenterDao.save(hezi);
                    mNotifyUnread = mNotifyUnread + result.index.counts;
                    MessageStateUtil.setCount(mCountStore, mUserId, 1, mNotifyUnread);
                }
                // The server timestamp is stored whenever a result arrives, even with no latest
                // message, so the next request starts from there.
                if(result != null) {
                    MessageStateUtil.setUpdateTime(mCountStore, mUserId, 1L, result.timestamp);
                }
                // The loading and refresh state ends on both success and failure.
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Requests private conversation summaries from the update time stored under key 4 up to now.
     */
    private void loadPrivateMessages() {
        final long toTime = System.currentTimeMillis();
        long fromTime = MessageStateUtil.getUpdateTime(mCountStore, mUserId, 4L);
        ApiHolder.getMessageApi().getPrivateMessageDetail(fromTime, toTime, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handlePrivateResult((MessageCenterPrivateResult) result);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            private void handlePrivateResult(MessageCenterPrivateResult result) {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
                if(result != null && result.index != null) {
                    final List<MessageCenterPrivateResult.MessagePrivateIndex> indexes = result.index;
                    if (indexes != null && indexes.size() > 0) {
                        // DB writes run on a background executor. Each summary is upserted by peer
                        // id as a type 4 row whose counts are replaced by the server value, not
                        // added to the local one.
                        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                int c = 1;
                                for (MessageCenterPrivateResult.MessagePrivateIndex i : indexes) {
                                    MessageCenterList item = mCenterDao.findByUserAndId(mUserId, i.latestMessage.sendUser.userId);
                                    if (item == null) {
                                        item = new MessageCenterList();
                                    } else {
                                        int count = item.counts;
                                    }
                                    item.avatarUrl = i.latestMessage.sendUser.avatarUrl;
                                    item.content = i.latestMessage.message.content;
                                    item.counts = i.counts;
                                    item.nickName = i.latestMessage.sendUser.nickName;
                                    item.sendDate = i.latestMessage.message.sendDate;
                                    item.type = 4;
                                    item.signature = i.latestMessage.sendUser.signature;
                                    item.userId = i.latestMessage.sendUser.userId;
                                    item.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                                    mCenterDao.save(item);
                                    // 条目较多时先刷新一次界面
                                    if (c++ == 100) {
                                        refreshListUi();
                                    }
                                }
                                refreshListUi();
                            }
                        });
                    } else {
                        mListController.hideLoading();
                        mPullToRefreshView.onRefreshComplete();
                    }
                }
                if(result != null) {
                    // Stored on the callback thread as soon as the result arrives, while the
                    // background saves may still be running.
                    MessageStateUtil.setUpdateTime(mCountStore, mUserId, 4L, result.timestamp);
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Used from the executor thread, so the work is posted to the UI thread. It ends the refresh
     * state and rebuilds the whole list from the DAO, which also resets paging to the first page.
     */
    private void refreshListUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
                loadMessages(false);
            }
        });
    }

    /**
     * Handles system messages when type is 2; any other value uses the store key 3 and updates the
     * reply row.
     */
    private void loadSystemMessages(final int type) {
        final long toTime = System.currentTimeMillis();
        long fromTime = 0;
        if(type == 2) {
            fromTime = MessageStateUtil.getUpdateTime(mCountStore, mUserId, 2L);
        } else {
            fromTime = MessageStateUtil.getUpdateTime(mCountStore, mUserId, 3L);
        }
        ApiHolder.getMessageApi().getSystemReplies(fromTime, toTime, type, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handleSystemReplyResult((MessageCenterSystemReplyResult) result);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            private void handleSystemReplyResult(MessageCenterSystemReplyResult result) {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
                if(result != null && result.index != null) {
                    // The system count grows by the server's new count, just like the official
                    // one, and is saved with the new timestamp. Row 1 is updated in place, or a
                    // new row is appended when the list is shorter.
                    if (type == 2) {
                        mSystemUnread = mSystemUnread + result.index.counts;
                        MessageStateUtil.setCount(mCountStore, mUserId, 2, mSystemUnread);
                        MessageStateUtil.setUpdateTime(mCountStore, mUserId, 2L, result.timestamp);
                        ConversationItem item = null;
                        if (mItems.size() > 1) {
                            item = mItems.get(1);
                        } else {
                            item = new ConversationItem();
                            mItems.add(item);
                        }
                        // Preview fields change only when the result has a latest message with a
                        // sender; counts and type are always set.
                        if (result.index.latestMessage != null && result.index.latestMessage.sendUser != null) {

                            item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                            item.content = result.index.latestMessage.message.content;
                            // The display name stays the fixed label rather than the sender's
                            // nickname.
                            item.nickName = "系统消息";
                            item.sendDate = result.index.latestMessage.message.sendDate;
                            item.userId = result.index.latestMessage.sendUser.userId;
                        }
                        item.counts = mSystemUnread;
                        item.type = 2;
                        mAdapter.notifyDataSetChanged();
                        MessageCenterList system = mCenterDao.findByType(mUserId, 2);
                        if (system == null) {
                            system = new MessageCenterList();
                        }
                        system.avatarUrl = item.avatarUrl;
                        system.content = item.content;
                        system.counts = item.counts;
                        system.nickName = item.nickName;
                        system.sendDate = item.sendDate;
                        system.type = 2;
                        // The persisted row keeps the placeholder id -3 even though the in-memory
                        // row now holds the sender's id, so findByType and later rebuilds stay
                        // consistent.
                        system.userId = -3;
                        system.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                        mCenterDao.save(system);

                    } else {
                        mReplyUnread = mReplyUnread + result.index.counts;
                        MessageStateUtil.setCount(mCountStore, mUserId, 3, mReplyUnread);
                        MessageStateUtil.setUpdateTime(mCountStore, mUserId, 3L, result.timestamp);
                        ConversationItem item = null;
                        if(mItems.size() > 2) {
                            item = mItems.get(2);
                        } else {
                            item = new ConversationItem();
                            mItems.add(item);
                        }
                        if(result.index.latestMessage != null && result.index.latestMessage.sendUser != null) {

                            item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                            // The reply preview is the sender's nickname, a colon, then the
                            // message content.
                            item.content = result.index.latestMessage.sendUser.nickName + ":" + result.index.latestMessage.message.content;
                            item.nickName = "评论/帖子回复";
                            item.sendDate = result.index.latestMessage.message.sendDate;
                            item.userId = result.index.latestMessage.sendUser.userId;
                        }
                        item.counts = mReplyUnread;
                        item.type = 3;
                        //更新数据库
                        mAdapter.notifyDataSetChanged();
                        MessageCenterList reply = mCenterDao.findByType(mUserId, 3);
                        if (reply == null) {
                            reply = new MessageCenterList();
                        }
                        reply.avatarUrl = item.avatarUrl;
                        reply.content = item.content;
                        reply.counts = item.counts;
                        reply.nickName = item.nickName;
                        reply.sendDate = item.sendDate;
                        reply.type = 3;
                        // The reply row is persisted with the placeholder id -2, in the same way
                        // as the system row.
                        reply.userId = -2;
                        reply.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                        mCenterDao.save(reply);
                    }
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                mListController.hideLoading();
                mPullToRefreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Called by the helper's delete menu. The history request goes out first and is saved later in
     * its callback. The local center row and the list entry are removed at once.
     */
    @Override
    public void deleteItem(int position) {
        ConversationItem item = mItems.get(position);
        loadPrivateHistory(item.userId);
        MessageCenterList c = mCenterDao.findByUserAndId(mUserId, item.userId);
        if(c != null) {
            // The DAO deletes by the int value of the row's id.
            mCenterDao.deleteById(c.id.intValue());
        }
        mItems.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the full private history with one peer; failures are ignored and nothing is saved.
     */
    private void loadPrivateHistory(final long userId) {
         ApiHolder.getMessageApi().getPrivateMessageList(userId, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object result) {
                handlePrivateHistory((MessageListPrivateResult) result);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            private void handlePrivateHistory(MessageListPrivateResult result) {
                savePrivateHistory(result, userId);
            }

            @Override
            public void onApiFailure(int code, String msg) {

            }
        });
    }

    /**
     * Saves each returned message into the private-message table. sendDate is made up from the
     * current time plus 200 ms per message, so the saved order matches the response order;
     * createTime keeps the server time. Example: three messages get t, t + 200 and t + 400.
     */
    private void savePrivateHistory(MessageListPrivateResult data, long userId) {
        if(data != null) {
            MessagePrivateDao dao = new MessagePrivateDao(this);
            final List<MessagePrivateEntity> entities = data.items;
            if(entities != null && entities.size() > 0) {
                long time = System.currentTimeMillis();
                for(MessagePrivateEntity e : entities) {
                    MessagePrivateList list = new MessagePrivateList();
                    list.avatarUrl = e.sendUser.avatarUrl;
                    list.content = e.message.content;
                    list.nickName = e.sendUser.nickName;
                    list.sendDate = time;
                    list.createTime = e.message.sendDate;
                    list.userId = userId;
                    // messageType 1 marks messages sent by the logged-in user, and 0 marks
                    // messages received from the peer.
                    if(e.sendUser.userId == mUserId) {
                        list.messageType = 1;
                    } else {
                        list.messageType = 0;
                    }
                    list.nativeUserId = mUserId;
                    list.messageId = e.message.id;
                    dao.save(list);
                    time += 200;
                }
            }
            // The sync time is stored under the peer's user id, in the same store that uses keys 1
            // to 4 for the message categories.
            MessageStateUtil.setUpdateTime(mCountStore, mUserId, userId, data.timestamp);
            //清除该会话的未读数
            MessageCenterDao centerDao = new MessageCenterDao(mContext);
            MessageCenterList ms = centerDao.findByUserAndId(mUserId, userId);
            if (ms != null) {
                ms.counts = 0;
                centerDao.save(ms);
            }
        }
    }
}
