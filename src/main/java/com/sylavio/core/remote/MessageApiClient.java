/*
 * Turns the message-center network calls into asynchronous callbacks. Each public method builds a
 * one-shot AsyncTask. Its background step takes cookies either from the "user_cookie" preferences
 * through getCookies or, for the send, delete and mark-read calls, from the caller, and then calls
 * the matching MessageCenterApi method. Its main-thread step passes the ApiResponse to an
 * ApiCallback2. Every task runs on the static executor shared by all instances, or through plain
 * execute() below SDK 11. The callback's isCanceled flag is checked before the request and again
 * before delivery, so a canceled callback receives nothing.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.MessageApi;
import com.sylavio.model.entity.GlobalMessageInfo;
import com.sylavio.model.entity.MessageCenterCounts;
import com.sylavio.model.entity.MessageCenterNotifyResult;
import com.sylavio.model.entity.MessageCenterPrivateResult;
import com.sylavio.model.entity.MessageCenterSystemReplyResult;
import com.sylavio.model.entity.MessageListNotifyResult;
import com.sylavio.model.entity.MessageListPrivateResult;
import com.sylavio.model.entity.MessageListReplyResult;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.entity.MessageListTieResult;
import com.sylavio.model.entity.MessagePrivateSendResponeEntity;
import com.sylavio.netapi.MessageCenterApi;
import com.sylavio.netapi.impl.MessageCenterApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Keeps no per-request state, because each call creates its own AsyncTask, so one instance can
 * have several requests in flight and each callback is invoked when its own task finishes.
 */
public class MessageApiClient implements MessageApi {
    /**
     * Created once in the constructor and shared by every task this instance starts, so its
     * methods are called from background threads.
     */
    private MessageCenterApi api;
    /**
     * Kept for the lifetime of the instance and read in this class only by getCookies, which the
     * tasks call from their background step.
     */
    private Context context;
    /**
     * Static, so it is taken from AppExecutors once when the class is initialised, and every
     * MessageApiClient instance queues its tasks on the same executor.
     */
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
    private final String prefsName = "user_cookie";

    /**
     * Each client gets its own MessageCenterApiImpl. The context must stay usable for as long as
     * requests may run, because getCookies reads preferences through it.
     */
    public MessageApiClient(Context context) {
        this.context = context;
        api = new MessageCenterApiImpl();
    }

    /**
     * Returns every entry of the "user_cookie" preference file as a map. It is read afresh on each
     * call, so a request sends whatever cookies are stored when its background step runs.
     */
    public Map<String, String> getCookies() {
        SharedPreferences prefs = context.getSharedPreferences("user_cookie", Context.MODE_PRIVATE);
        return prefs == null ? null : (Map<String, String>) prefs.getAll();
    }

    /**
     * Fetches notify messages for fromTime and toTime. Every other method in this class repeats this
     * task's pattern, so the rules noted here apply to all of them.
     */
    @Override
    public void getNotifyCenterMessages(final long fromTime, final long toTime, final ApiCallback2<MessageCenterNotifyResult> callback) {
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once. The final parameters are captured by the anonymous class.
        AsyncTask<Void, Void, ApiResponse<MessageCenterNotifyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterNotifyResult>>() {
                    // Runs on a background thread, so both the network call and the preference
                    // read inside getCookies stay off the main thread.
                    @Override
                    protected ApiResponse<MessageCenterNotifyResult> doInBackground(
                            Void... params) {
                        // If the callback is already canceled, no request is made and null is
                        // returned, which onPostExecute then ignores. Otherwise the ApiResponse
                        // from fetchNotifyMessages is passed on as it is.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchNotifyMessages(getCookies(), fromTime, toTime);
                    }

                    // Runs on the main thread after doInBackground returns, so onApiSuccess and
                    // onApiFailure are invoked on the main thread.
                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterNotifyResult> response) {
                        // Checked again because the callback can be canceled while the request is
                        // in flight. For example, a fetch that completes after isCanceled has
                        // turned true is dropped here, and neither onApiSuccess nor onApiFailure
                        // runs.
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // A null response, whether from the cancel shortcut or returned by the
                        // network layer, reaches no callback method at all, so the caller gets no
                        // signal in that case.
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                // The failure path gets the code and message carried by the
                                // response, and no result object.
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        // executeOnExecutor exists only from API level 11, so older devices fall back to
        // execute(). For example, SDK_INT 10 takes this branch and SDK_INT 11 takes the other one.
        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            // Queues the task on the executor shared by all instances, so how many requests run at
            // once depends on that executor.
            task.executeOnExecutor(executor);

        }
    }

    /**
     * Fetches private message detail for fromTime and toTime, with the same cancellation and delivery
     * rules as getNotifyCenterMessages.
     */
    @Override
    public void getPrivateMessageDetail(final long fromTime, final long toTime, final ApiCallback2<MessageCenterPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageCenterPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageCenterPrivateResult> doInBackground(
                            Void... params) {
                        // Cookies are read inside the background step, so a cookie change made
                        // after this method returns but before the task starts is picked up by the
                        // request.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchPrivateMessageDetail(getCookies(), fromTime, toTime);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterPrivateResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // With a null callback the request is still made in doInBackground, but
                        // its response is discarded here.
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * type is forwarded to fetchSystemReplies after fromTime and toTime.
     */
    @Override
    public void getSystemReplies(final long fromTime, final long toTime, final int type, final ApiCallback2<MessageCenterSystemReplyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageCenterSystemReplyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterSystemReplyResult>>() {
                    @Override
                    protected ApiResponse<MessageCenterSystemReplyResult> doInBackground(
                            Void... params) {
                        // fromTime, toTime and type are not checked here. Any values, including a
                        // fromTime greater than toTime, reach fetchSystemReplies as given.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchSystemReplies(getCookies(), fromTime, toTime, type);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterSystemReplyResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * Fetches the notify list for fromTime and toTime.
     */
    @Override
    public void getNotifyList(final long fromTime, final long toTime, final ApiCallback2<MessageListNotifyResult> callback) {
        // This is independent of getNotifyCenterMessages: the two methods use different fetch
        // calls and deliver different result types, so a caller that needs both makes two separate
        // requests.
        AsyncTask<Void, Void, ApiResponse<MessageListNotifyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListNotifyResult>>() {
                    @Override
                    protected ApiResponse<MessageListNotifyResult> doInBackground(
                            Void... params) {
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchNotifyList(getCookies(), fromTime, toTime);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListNotifyResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * This method takes no time window; only the stored cookies and sendUserId are sent to
     * fetchPrivateMessageList.
     */
    @Override
    public void getPrivateMessageList(final long sendUserId, final ApiCallback2<MessageListPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageListPrivateResult> doInBackground(
                            Void... params) {
                        // sendUserId is forwarded unchanged, and zero or negative ids are not
                        // rejected here.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchPrivateMessageList(getCookies(), sendUserId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListPrivateResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * toTime is forwarded between fromTime and sendUserId to fetchPrivateConversation. The result type
     * is the same one getPrivateMessageList delivers.
     */
    @Override
    public void getPrivateMessages(final long fromTime, final long toTime, final long sendUserId, final ApiCallback2<MessageListPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageListPrivateResult> doInBackground(
                            Void... params) {
                        // Argument order matters here. fromTime, toTime and sendUserId are all
                        // long, so passing them in the wrong order still compiles and sends the
                        // wrong values.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchPrivateConversation(getCookies(), fromTime, toTime, sendUserId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListPrivateResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * Fetches system messages for fromTime and toTime.
     */
    @Override
    public void getSystemMessages(final long fromTime, final long toTime, final ApiCallback2<MessageListSystemResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListSystemResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListSystemResult>>() {
                    @Override
                    protected ApiResponse<MessageListSystemResult> doInBackground(
                            Void... params) {
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchSystemMessages(getCookies(), fromTime, toTime);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListSystemResult> response) {
                        // If the callback is canceled before the task starts, the task still
                        // reaches this method with a null response and returns here at once.
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * bizType comes first here, matching the argument order of fetchTieMessages.
     */
    @Override
    public void getTieMessages(final int bizType, final long fromTime, final long toTime, final ApiCallback2<MessageListTieResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListTieResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListTieResult>>() {
                    @Override
                    protected ApiResponse<MessageListTieResult> doInBackground(
                            Void... params) {
                        // bizType is an int and the window bounds are longs, so an int passed in a
                        // time position widens silently. Keep the order bizType, fromTime, toTime.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchTieMessages(getCookies(), bizType, fromTime, toTime);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListTieResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * Forwards fromTime, toTime and bizType to fetchReplyMessages in that order.
     */
    @Override
    public void getReplyMessages(final long fromTime, final long toTime, final int bizType, final ApiCallback2<MessageListReplyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListReplyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListReplyResult>>() {
                    @Override
                    protected ApiResponse<MessageListReplyResult> doInBackground(
                            Void... params) {
                        // Here bizType follows the window, the reverse of getTieMessages, so
                        // callers that use both must order the arguments differently.
                        return callback != null && callback.isCanceled() ? null
                                : api.fetchReplyMessages(getCookies(), fromTime, toTime, bizType);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListReplyResult> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * Sends content from userId to receiveUserId using the cookies and token the caller supplies,
     * not getCookies. If the callback is canceled before the task starts, the message is not sent.
     * If it is canceled during the request, the send still goes ahead but its result is not
     * delivered.
     */
    @Override
    public void sendPrivateMessage(final Map<String, ?> cookies, final String token, final long userId, final String content, final long receiveUserId, final ApiCallback2<MessagePrivateSendResponeEntity> callback) {

        AsyncTask<Void, Void, ApiResponse<MessagePrivateSendResponeEntity>> task =
                new AsyncTask<Void, Void, ApiResponse<MessagePrivateSendResponeEntity>>() {
                    @Override
                    protected ApiResponse<MessagePrivateSendResponeEntity> doInBackground(
                            Void... params) {
                        // cookies, token and the ids are captured from the caller when this method
                        // is invoked and are used as they stand when the background step runs.
                        return callback != null && callback.isCanceled() ? null
                                : api.sendPrivateMessage(cookies,token,userId, content, receiveUserId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessagePrivateSendResponeEntity> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }

    }

    /**
     * The result reaches the callback as a raw JSONObject.
     */
    @Override
    public void deleteSystemMessages(final Map<String, ?> cookies, final String token, final long userId, final String msgIds, final ApiCallback2<JSONObject> callback) {

        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
                    @Override
                    protected ApiResponse<JSONObject> doInBackground(
                            Void... params) {
                        // msgIds is a single String handed over unchanged, so its format is
                        // decided by the network layer and not here.
                        return callback != null && callback.isCanceled() ? null
                                : api.deleteSystemMessages(cookies,token,userId, msgIds);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> response) {
                        // A delete whose callback is canceled mid-request may still have
                        // completed. Only the notification to the callback is dropped.
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * Takes the same arguments as deleteSystemMessages.
     */
    @Override
    public void deleteBizMessages(final Map<String, ?> cookies, final String token, final long userId, final String msgIds, final ApiCallback2<JSONObject> callback) {
        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
                    @Override
                    protected ApiResponse<JSONObject> doInBackground(
                            Void... params) {
                        // The only differences from deleteSystemMessages are that this calls
                        // deleteBizMessages on the api and keeps its own anonymous task.
                        return callback != null && callback.isCanceled() ? null
                                : api.deleteBizMessages(cookies, token, userId, msgIds);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * bizType is passed between userId and msgIds to markMessagesRead.
     */
    @Override
    public void markMessagesRead(final Map<String, ?> cookies, final String token, final long userId, final int bizType, final String msgIds, final ApiCallback2<JSONObject> callback) {

        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
                    @Override
                    protected ApiResponse<JSONObject> doInBackground(
                            Void... params) {
                        // cookies, token and userId come from the caller. bizType and msgIds are
                        // passed through unchanged, in that order.
                        return callback != null && callback.isCanceled() ? null
                                : api.markMessagesRead(cookies, token, userId, bizType, msgIds);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }

    }

    /**
     * Fetches the global message for queryTime using the stored cookies.
     */
    @Override
    public void getGlobalMessage(final long queryTime, final ApiCallback2<GlobalMessageInfo> callback) {
        AsyncTask<Void, Void, ApiResponse<GlobalMessageInfo>> task =
                new AsyncTask<Void, Void, ApiResponse<GlobalMessageInfo>>() {
                    @Override
                    protected ApiResponse<GlobalMessageInfo> doInBackground(Void... params) {
                        // Only queryTime and the stored cookies are sent; no end time is passed.
                        return callback != null && callback.isCanceled()
                                ? null :
                                api.fetchGlobalMessage(getCookies(),queryTime);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<GlobalMessageInfo> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            task.executeOnExecutor(executor);

        }
    }

    /**
     * fromTime and type are forwarded to fetchMessageCounts, with the same delivery rules as
     * the other methods.
     */
    @Override
    public void getMessageCountsById(final long fromTime, final int type, final ApiCallback2<MessageCenterCounts> callback) {

        AsyncTask<Void, Void, ApiResponse<MessageCenterCounts>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterCounts>>() {
                    @Override
                    protected ApiResponse<MessageCenterCounts> doInBackground(Void... params) {
                        // fromTime and type go through unchanged. If the callback is canceled
                        // before the task starts, this yields null, and onPostExecute then returns
                        // before calling anything.
                        return callback != null && callback.isCanceled()
                                ? null : api.fetchMessageCounts(getCookies(), fromTime, type);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterCounts> response) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // The result is delivered only when the response's success flag is set
                        if (callback != null && response != null) {
                            if (response.isSuccess()) {
                                callback.onApiSuccess(response.getResult());
                            } else {
                                callback.onApiFailure(response.getCode(), response.getMsg());
                            }
                        }
                    }


                };


        if (Build.VERSION.SDK_INT < 11) {

            task.execute();

        } else {

            // Same shared-executor branch as the other methods, taken on API level 11 and above.
            task.executeOnExecutor(executor);

        }
    }
}
