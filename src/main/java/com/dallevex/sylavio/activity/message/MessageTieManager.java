/*
 * Keeps tie messages for the logged-in user in a local store and shapes them for an expandable
 * list. Instance methods read pages from a store built with the given page size and split a page
 * into one group per send day. The static fetchTies asks the server for ties newer than the sync
 * time kept in app preferences, turns each returned entity into a stored row on a background
 * executor, moves the sync time forward and then passes the raw result to a callback on the UI
 * thread. Work and callbacks are dropped once the activity is null or finishing.
 */
package com.dallevex.sylavio.activity.message;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandHelper;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.MessageListTieResult;
import com.sylavio.model.entity.MessageNotifyMsgEntity;
import com.sylavio.model.entity.MessageSendUserEntity;
import com.sylavio.model.entity.MessageTieEntity;
import com.sylavio.model.persistence.MessageTieList;
import com.sylavio.persistence.TieMessageStore;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and groups tie messages, and syncs new ones from the server.
 */
public class MessageTieManager {
    /**
     * Built per instance with a page size; fetchTies uses a separate store made with the
     * one-argument constructor.
     */
    private TieMessageStore tieDao;

    public MessageTieManager(Context context, int pageSize) {
        this.tieDao = new TieMessageStore(context, pageSize, false);
    }

    /**
     * Loads the current user's next page, or the first page again when isRefresh is true, and
     * groups it by send day.
     */
    public List<PullToRefreshExpandHelper.Group> loadGroupedTies(boolean isRefresh) {
        long userId = MyApplication.getInstance().getLoginUserId();
        // isRefresh is passed straight to the store, which keeps its own paging position.
        List<MessageTieList> groupEntities = tieDao.loadPage(isRefresh, userId);
        return groupByDate(groupEntities);
    }

    /**
     * Walks the items in the given order and opens a new group whenever the formatted month-day
     * title changes from the current group's. Same-day items share a group only when they are next
     * to each other, so titles A, A, B give groups of 2 and 1, while A, B, A give three groups. A
     * null or empty input returns an empty list.
     */
    public static List<PullToRefreshExpandHelper.Group> groupByDate(List<MessageTieList> sources) {
        List<PullToRefreshExpandHelper.Group> groups = new ArrayList<PullToRefreshExpandHelper.Group>();
        if ((sources == null) || (sources.size() == 0)) {
            return groups;
        }

        // The first group starts with no title and no children, so the first item fills it instead
        // of opening a second group.
        PullToRefreshExpandHelper.Group group = new PullToRefreshExpandHelper.Group();
        group.children = new ArrayList<>();
        groups.add(group);

        for (MessageTieList item : sources) {
            String groupTitle = DateUtil.formatMonthDay(item.sendDate);
            // A null title never opens a group; such an item joins the current group.
            if (groupTitle != null && !groupTitle.equals(group.groupTitle) && !group.children.isEmpty()) {
                group = new PullToRefreshExpandHelper.Group();
                group.groupTitle = groupTitle;
                group.children = new ArrayList<>();
                groups.add(group);
            }
            // The first group takes the first non-null title seen, which can belong to a later
            // item.
            if (group.groupTitle == null) {
                group.groupTitle = groupTitle;
            }
            group.children.add(item);
        }
        return groups;
    }

    public void saveTie(MessageTieList tieList) {
        tieDao.save(tieList);
    }

    /**
     * onResult receives null after a request failure and the server result otherwise; subclasses
     * override only what they need.
     */
    public abstract static class TieResultCallback {
        public void onResult(MessageListTieResult tieResult) {
        }
    }

    public static void fetchTies(final Activity activity, final TieResultCallback callback) {
        // The request starts from the sync time stored in app preferences.
        ApiHolder.getMessageApi().getTieMessages(3, AppPrefs.getSyncTieTime(activity), 0L, new ApiCallback2() {
            @Override
            public void onApiSuccess(Object o) {
                handleTieResult((MessageListTieResult) o);
            }

            @Override
            public void onApiFailure(int i, String s) {
                // Failure is reported as null only while the activity is still alive.
                if (callback != null && activity != null && !activity.isFinishing()) {
                    callback.onResult(null);
                }
            }

            @Override
            public boolean isCanceled() {
                return activity == null || activity.isFinishing();
            }

            // 保存到本地数据库
            public void handleTieResult(final MessageListTieResult tieResult) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                AppExecutors.getInstance().getExecutor()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity may finish before the
                                // executor runs this task.
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                // When the result is null nothing is saved and the callback is
                                // never called.
                                if (tieResult != null) {
                                    // The sync time is stored before the items are saved, so a
                                    // later fetch starts from the new time even if saving is cut
                                    // short.
                                    AppPrefs.setSyncTieTime(activity,
                                            tieResult.timestamp);
                                    if (tieResult.items != null
                                            && tieResult.items.size() > 0) {
                                        long userId = MyApplication.getInstance().getLoginUserId();
                                        TieMessageStore tieDao = new TieMessageStore(activity);
                                        List<MessageTieEntity> items = tieResult.items;
                                        if (items != null && items.size() > 0) {
                                            for (MessageTieEntity item : items) {
                                                if (item == null)
                                                    continue;
                                                MessageTieList tie = new MessageTieList();
                                                tie.nativeUserId = userId;
                                                if (item.fromUsers != null
                                                        && item.fromUsers.size() > 0) {
                                                    // Sender and link lists are stored as Gson JSON
                                                    // strings; if serialising fails, the field is left
                                                    // unset and the tie is still saved.
                                                    try {
                                                        tie.userList = new Gson()
                                                                .toJsonTree(
                                                                        item.fromUsers,
                                                                        new TypeToken<List<MessageSendUserEntity>>() {
                                                                        }
                                                                                .getType())
                                                                .toString();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (item.links != null
                                                        && item.links.size() > 0) {
                                                    try {
                                                        tie.linkList = new Gson()
                                                                .toJsonTree(
                                                                        item.links,
                                                                        new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
                                                                        }
                                                                                .getType())
                                                                .toString();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // A missing sender or message leaves those fields at
                                                // their defaults rather than skipping the tie.
                                                if (item.sendUser != null) {
                                                    tie.userId = item.sendUser.userId;
                                                    tie.avatarUrl = item.sendUser.avatarUrl;
                                                    tie.nickName = item.sendUser.nickName;
                                                }
                                                if (item.message != null) {
                                                    tie.content = item.message.content;
                                                    tie.context = item.message.context;
                                                    tie.contextObjectId = item.message.contextObjectId;
                                                    tie.contextObjectType = item.message.contextObjectType;
                                                    tie.messageId = item.message.id;
                                                    tie.objectId = item.message.objectId;
                                                    tie.sendDate = item.message.sendDate;
                                                    tie.subType = item.message.subType;
                                                    tie.title = item.message.title;
                                                    tie.type = item.message.type;
                                                }

                                                tieDao.save(tie);
                                            }
                                        }
                                    }

                                    // The result is handed back on the UI thread, and the activity
                                    // state is checked again inside the posted task because it may
                                    // finish before the task runs.
                                    if (activity != null
                                            && !activity.isFinishing() && callback != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null
                                                        && !activity
                                                        .isFinishing() && callback != null) {
                                                    callback.onResult(tieResult);
                                                }

                                            }
                                        });

                                    }

                                }

                            }
                        });
            }
        });

    }
}
