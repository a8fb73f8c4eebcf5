/*
 * Loads official messages from a local store for the logged-in user, splits them into day-titled
 * groups for the pull-to-refresh list, and pulls new system messages from the server into that
 * store. loadGroups reads one page from the store and passes it through groupByDate.
 * fetchSystemMessages sends the stored sync time to the message API. On success it stores the new
 * sync time, converts and saves each item on a background executor, and then reports on the UI
 * thread. checkUnread reports whether the store holds unread messages. Results reach callers
 * through ResultCallback, whose methods default to doing nothing.
 */
package com.dallevex.sylavio.activity.message;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper.Group;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.entity.MessagePublicEntity;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表管理对象
 */
public class MessageListManager {

    /**
     * Store built with the page size given to the constructor and used by loadGroups and
     * saveMessage; the static methods build their own store with the one-argument constructor
     * instead.
     */
    private OfficialMessageStore persistence;

    public MessageListManager(Context context, int pageSize) {
        persistence = new OfficialMessageStore(context, pageSize, false);
    }

    /**
     * 加载官方消息
     *
     * @param isRefresh 是否刷新
     * @return 消息组的集合
     */
    public List<Group> loadGroups(boolean isRefresh) {
        // The user id is read on every call, so each page load uses whichever account is logged in
        // at that moment.
        long userId = MyApplication.getInstance().getLoginUserId();
        List<MessageOfficialList> list = persistence.loadPage(isRefresh, userId);
        return groupByDate(list);
    }

    /**
     * 按天分组
     *
     * @param list 消息列表
     * @return 消息组的集合
     */
    public static List<Group> groupByDate(List<MessageOfficialList> list) {
        // Groups only consecutive messages, so the input order decides the result: titles A, A, B
        // give [A: m1, m2] and [B: m3], while A, B, A give three groups.
        List<Group> groups = new ArrayList<>();
        // Null or empty input yields an empty list, never null, so callers can pass the result
        // straight to setData.
        if (list == null || list.size() == 0) {
            return groups;
        }
        Group curGroup = new Group();
        curGroup.children = new ArrayList<>();
        groups.add(curGroup);

        for (MessageOfficialList msg : list) {
            String timeTitle = DateUtil.formatMonthDay(msg.sendDate);
            // A new group opens only when the day title is non-null, differs from the current one
            // and the current group already has children; a message whose date formats to null
            // joins the current group.
            if (timeTitle != null && !timeTitle.equals(curGroup.groupTitle) && !curGroup.children.isEmpty()) {
                curGroup = new Group();
                curGroup.groupTitle = timeTitle;
                curGroup.children = new ArrayList<>();
                groups.add(curGroup);
            }
            // This check only matters for the first group, because later groups get their title
            // when they are created; if the first message's title is null, that group keeps a null
            // title.
            if (curGroup.groupTitle == null) {
                curGroup.groupTitle = timeTitle;
            }
            curGroup.children.add(msg);
        }
        return groups;
    }

    /**
     * 保存数据
     *
     * @param officialMessage 消息
     */
    public void saveMessage(MessageOfficialList officialMessage) {
        // The fragment calls this after setting state to 0, so the read flag is kept in the store.
        persistence.save(officialMessage);
    }

    /**
     * 获取网络消息
     *
     * @param activity Activity
     * @param callback ResultCallback
     */
    public static void fetchSystemMessages(final Activity activity, final ResultCallback callback) {
        // The last stored sync time is sent as the first argument, so only the server's newer
        // messages are requested.
        long syncTime = AppPrefs.getSyncTime(activity);
        ApiHolder.getMessageApi().getSystemMessages(syncTime, 0L, new ApiCallback2<MessageListSystemResult>() {

            @Override
            public void onApiSuccess(final MessageListSystemResult result) {
                // Drops the result when the screen is gone, so no work is queued for a dead
                // activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Conversion and saving run on the shared executor so the store is not written on
                // the callback thread.
                AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity may finish while the task waits in
                        // the executor queue.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (result != null) {
                            // The sync time advances to the server timestamp even when no items
                            // came back, and before any message is saved.
                            AppPrefs.setSyncTime(activity, result.timestamp);
                            if (result.items != null && result.items.size() > 0) {
                                long nativeUserId = MyApplication.getInstance().getLoginUserId();
                                OfficialMessageStore persistence = new OfficialMessageStore(activity);
                                List<MessagePublicEntity> list = result.items;
                                if (list != null && list.size() > 0) {
                                    for (MessagePublicEntity pub : list) {
                                        if (pub != null) {
                                            // Maps one API item to a stored row tagged with the
                                            // local user id; a missing sender or message part
                                            // leaves those fields at their defaults.
                                            MessageOfficialList msg = new MessageOfficialList();
                                            msg.nativeUserId = nativeUserId;
                                            if (pub.sendUser != null) {
                                                msg.userId = pub.sendUser.userId;
                                                msg.avatarUrl = pub.sendUser.avatarUrl;
                                                msg.nickName = pub.sendUser.nickName;
                                            }
                                            if (pub.message != null) {
                                                msg.content = pub.message.content;
                                                msg.title = pub.message.title;
                                                msg.sendDate = pub.message.sendDate;
                                                msg.messageId = pub.message.id;
                                                if (pub.message.linkList != null && pub.message.linkList.size() > 0) {
                                                    try {
                                                        // The link list is stored as a JSON text via Gson;
                                                        // if serialization throws, linkList stays unset and
                                                        // the message is still saved.
                                                        JsonElement linkJson = new Gson().toJsonTree(pub.message.linkList);
                                                        msg.linkList = linkJson.toString();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            persistence.save(msg);
                                        }
                                    }
                                }
                            }
                            // Reached only for a non-null result; a null success result saves
                            // nothing and never calls the callback.
                            if (activity != null && !activity.isFinishing() && callback != null) {
                                // Hands the result to the UI thread, where the activity state is
                                // checked again because it may change before the runnable runs.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null && !activity.isFinishing() && callback != null) {
                                            callback.onResult(result);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onApiFailure(int err_code, String err_msg) {
                // Failure reports onResult(null) directly on the API callback's thread, so callers
                // must treat null as "nothing new".
                if (callback != null && activity != null && !activity.isFinishing()) {
                    callback.onResult(null);
                }
            }

            @Override
            public boolean isCanceled() {
                return activity == null || activity.isFinishing();
            }
        });
    }

    /**
     * 检查本地是否有未读的官方消息
     *
     * @param activity Activity
     * @param callback ResultCallback
     */
    public static void checkUnread(final Activity activity, final ResultCallback callback) {
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (callback != null) {
                            callback.onStateChanged(new OfficialMessageStore(activity).hasUnread(MyApplication.getInstance().getLoginUserId()));
                        }
                    }
                });
            }
        });
    }

    /**
     * 结果回调
     */
    public abstract static class ResultCallback {
        /**
         * Both methods are no-ops so a caller overrides only the one it needs: fetchSystemMessages
         * uses onResult, checkUnread uses onStateChanged.
         */
        public void onResult(MessageListSystemResult result) {
        }

        public void onStateChanged(boolean hasUnread) {
        }
    }
}
