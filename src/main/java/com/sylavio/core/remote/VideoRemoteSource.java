/*
 * Adapts the blocking network client in com.sylavio.netapi.VideoApi to the callback-based core
 * VideoApi interface. Each request method wraps one blocking client call in an AsyncTask:
 * doInBackground makes the call off the main thread, and onPostExecute passes the ApiResponse to
 * an ApiCallback2 as either success or failure. The callback's isCanceled flag is checked before
 * the call and again before delivery. Requests that need login state read every entry of the
 * "user_cookie" SharedPreferences through getUserCookie on the worker thread, so the Context given
 * to the constructor must remain usable while tasks are running.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.VideoApi;
import com.sylavio.model.entity.headline.HeadLineStrategyRecommendResult;
import com.sylavio.model.entity.video.DanmaCollectionResult;
import com.sylavio.model.entity.video.DanmaSendResult;
import com.sylavio.model.entity.video.VideoDetail;
import com.sylavio.model.entity.video.VideoGroupInfo;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.entity.video.VideoStatInfo;
import com.sylavio.model.entity.video.VideoUserInfo;
import com.sylavio.model.result.VideoApiResultWrapper;
import com.sylavio.model.result.VideoHeadlineListResult;
import com.sylavio.netapi.impl.VideoApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VideoRemoteSource implements VideoApi {
    /**
     * Static, so it is fetched once when the class loads and every instance queues its tasks on
     * the same executor.
     */
    private static ExecutorService EXECUTOR = AppExecutors.getInstance().getExecutor();
    /**
     * Read only by getUserCookie, which runs inside background tasks.
     */
    private Context context;
    /**
     * Fully qualified because the implemented interface, com.sylavio.core.api.VideoApi, has the
     * same simple name.
     */
    private com.sylavio.netapi.VideoApi api;

    /**
     * Each instance builds its own VideoApiImpl client; nothing else is set up, so the object is
     * ready as soon as the constructor returns.
     */
    public VideoRemoteSource(Context context) {
        this.context = context;
        api = new VideoApiImpl();
    }

    /**
     * Fetches detail by video id and group id and sends no cookie. A null callback still lets the
     * fetch run, but nothing is delivered. A null response, whether from an early cancel or from
     * the client, gives neither onApiSuccess nor onApiFailure, so callers cannot count on exactly
     * one callback.
     */
    @Override
    public void getVideoDetail(final long videoId, final long videoGroupId, final ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback) {
        // As an anonymous inner class, the task keeps a reference to this VideoRemoteSource and
        // its client until the task finishes.
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoDetail>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoDetail>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoDetail>> doInBackground(Void... params) {
                // Checking before the network call lets a request that was canceled while queued
                // skip the fetch; the null it returns is dropped in onPostExecute.
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.fetchVideoDetail(videoId,videoGroupId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoDetail>> result) {
                // Checked again on the main thread because the callback may be canceled while the
                // fetch is in flight; without this check a canceled caller would still receive a
                // result.
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                // A null result is dropped silently, so the caller gets no failure callback for
                // it.
                if (callback != null && result != null) {
                    // isSuccess decides the branch: success passes only the unwrapped result, and
                    // failure passes the response's code and message.
                    if (result.isSuccess()) {
                        callback.onApiSuccess(result.getResult());
                    } else {
                        callback.onApiFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        // executeOnExecutor exists only from API 11 (Honeycomb), so older platforms fall back to
        // plain execute() and do not use the shared executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Sends the author id together with the current cookie map, so the reply can depend on the
     * logged-in user.
     */
    @Override
    public void getVideoUser(final long videoId, final long authorId, final ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoUserInfo>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoUserInfo>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoUserInfo>> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                // getUserCookie is called here on the worker thread, so the preferences read stays
                // off the main thread and uses the cookie stored at the moment the request runs,
                // not when it was queued.
                return api.fetchVideoUserInfo(videoId, authorId,getUserCookie());
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoUserInfo>> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onApiSuccess(result.getResult());
                    } else {
                        callback.onApiFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Needs only the video id and sends no cookie; delivery follows the same cancel and null rules
     * as the other requests.
     */
    @Override
    public void getVideoStat(final long videoId, final ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoStatInfo>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoStatInfo>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoStatInfo>> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.fetchVideoStats(videoId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoStatInfo>> result) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onApiSuccess(result.getResult());
                    } else {
                        callback.onApiFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Takes no arguments, and its result type is not wrapped in VideoApiResultWrapper, unlike most
     * of the other fetches.
     */
    @Override
    public void getHeadlineVideos(final ApiCallback2<VideoHeadlineListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoHeadlineListResult>> task = new AsyncTask<Void, Void, ApiResponse<VideoHeadlineListResult>>(){
            @Override
            protected ApiResponse<VideoHeadlineListResult> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchVideoHeadlines();
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoHeadlineListResult> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Delegates to the client's fetchRecommendedVideos and passes no paging arguments or cookie.
     */
    @Override
    public void getRecentVideos(final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>(){
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchRecommendedVideos();
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Forwards both a page number and a lastId; how the two combine for paging is left to the
     * client.
     */
    @Override
    public void getVideoList(long typeId, int page, final int pageSize, final long lastId,final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        // typeId and page are not declared final, so final copies are made for the anonymous task to
        // capture.
        final long _typeId = typeId;
        final int _page = page;
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>(){
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchVideoSimpleList(_typeId,_page, pageSize,lastId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Fire-and-forget: there is no callback and no cancel check, and the client's return value is
     * ignored. videoId is captured as an effectively final parameter, so reassigning it in this
     * method would stop the code from compiling.
     */
    @Override
    public void reportVideoView(long videoId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Any exception thrown here is not caught in this task.
                api.reportVideoView(videoId);
                return null;
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Same fire-and-forget pattern as reportVideoView, but it reports a play instead of a view.
     */
    @Override
    public void reportVideoPlay(long videoId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                api.reportVideoPlay(videoId);
                return null;
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Pages through groups with a page number, a page size and a lastId, all passed unchanged to
     * the client with no cookie.
     */
    @Override
    public void getVideoGroups(final int pageNo, final int pageSize, final long lastId,final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>>(){
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchVideoGroups(pageNo,pageSize,lastId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Lists the items of one group; groupId selects the group, and the remaining paging values are
     * passed unchanged.
     */
    @Override
    public void getGroupItems(final long groupId,final int page,final int pageSize, final long lastId, final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>>(){
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> doInBackground(Void... params) {
                // With no braces, this if guards only the return; the fetch below runs whenever
                // the callback is null or not canceled.
                if(callback!=null&&callback.isCanceled())
                    return null;
                return api.fetchVideoGroupItems(groupId,page,pageSize,lastId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Sends objectType and showTime with the cookie map, so the collection returned can depend on
     * both the playback position and the logged-in user.
     */
    @Override
    public void getDanmaCollection(final long videoId, final int objectType,final long showTime,final ApiCallback2<DanmaCollectionResult> callback) {
        AsyncTask<Void, Void, ApiResponse<DanmaCollectionResult>> task = new AsyncTask<Void, Void, ApiResponse<DanmaCollectionResult>>(){
            @Override
            protected ApiResponse<DanmaCollectionResult> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchDanmakuCollection(videoId,objectType,showTime,getUserCookie());
            }

            @Override
            protected void onPostExecute(ApiResponse<DanmaCollectionResult> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Posts one danmaku. objectType, subjectType and showTime are forwarded with the cookie, and
     * the server's verdict comes back through the callback as a DanmaSendResult or a failure code.
     */
    @Override
    public void sendDanmaku(final long videoId, final int objectType, final int subjectType, final String content, final long showTime,final ApiCallback2<DanmaSendResult> callback) {
        AsyncTask<Void, Void, ApiResponse<DanmaSendResult>> task = new AsyncTask<Void, Void, ApiResponse<DanmaSendResult>>(){
            @Override
            protected ApiResponse<DanmaSendResult> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                // content is passed through untouched, with no null or length check in this class.
                return api.sendDanmaku(videoId,objectType,subjectType,content ,showTime, getUserCookie());
            }

            @Override
            protected void onPostExecute(ApiResponse<DanmaSendResult> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Takes no arguments; the result type is HeadLineStrategyRecommendResult and is not wrapped in
     * VideoApiResultWrapper.
     */
    @Override
    public void getHeadlineStrategy(final ApiCallback2<HeadLineStrategyRecommendResult> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadLineStrategyRecommendResult>> task = new AsyncTask<Void, Void, ApiResponse<HeadLineStrategyRecommendResult>>(){
            @Override
            protected ApiResponse<HeadLineStrategyRecommendResult> doInBackground(Void... params) {
                if(callback!=null&&callback.isCanceled()){
                    return null;
                }
                return api.fetchHeadlineRecommend();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadLineStrategyRecommendResult> result) {
                if(callback!=null&&callback.isCanceled()){
                    return;
                }
                if(callback!=null&&result!=null){
                    if(result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else {
            task.executeOnExecutor(EXECUTOR);
        }
    }

    /**
     * Returns every entry of the private "user_cookie" preferences file as the cookie map. For
     * example, a file holding token=abc yields {token=abc}, and an empty file yields an empty map.
     * It is public and is called from worker threads inside the tasks above.
     */
    public Map<String,String> getUserCookie(){
        // The file name matches the cookieName value in UserRemoteSource, so both classes refer to
        // the same preferences file.
        SharedPreferences preferences = context.getSharedPreferences("user_cookie",Context.MODE_PRIVATE);
        if(preferences==null)
            return null;
        // getAll returns Map<String, ?>, so this cast is unchecked: a stored value that is not a
        // String passes through here and fails only when the receiver reads it as a String.
        return (Map<String, String>) preferences.getAll();
    }
}
