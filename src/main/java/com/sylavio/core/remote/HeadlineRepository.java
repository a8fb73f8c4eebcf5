/*
 * Implements the banner, headline, project, search and tab requests of LoginApi by wrapping each
 * HeadlineApi call in its own AsyncTask, all run on one static executor. In every method
 * doInBackground skips the request if the listener reports cancellation, load() makes the blocking
 * call, and onPostExecute on the main thread passes the response to deliver(). deliver() checks
 * cancellation a second time and drops a null response without calling the listener. Each method
 * tags its failure event with its own label. The context is used only to log those events.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.core.api.LoginApi;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.HeadlineApi;
import com.sylavio.netapi.impl.HeadlineApiImpl;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;

import java.util.concurrent.ExecutorService;

/**
 * Runs each LoginApi request as a one-shot AsyncTask off the main thread. On success the
 * listener gets only the unwrapped result. On failure an analytics event is logged before
 * onApiFailure is called.
 */
public class HeadlineRepository implements LoginApi{

    /**
     * Passed only as the first argument to AnalyticsUtil.logEvent in the failure branches.
     */
    private Context context;

    /**
     * Declared as the HeadlineApi interface but set to a HeadlineApiImpl in the constructor; each
     * load() calls it from a worker thread.
     */
    private HeadlineApi api;

    /**
     * Static, so all HeadlineRepository instances queue their tasks on the single executor fetched
     * when the class loads.
     */
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();

    public HeadlineRepository(Context context) {
        this.context = context;
        this.api = new HeadlineApiImpl();
    }



    @Override
    public void loadBanner(final String url, final ApiResultListener<AdResult> callback) {
        // The task is not stored, so only the listener's isCanceled() can stop the request or its
        // delivery.
        final AsyncTask<Void,Void,ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(Void... params) {
                // A listener cancelled before the task starts means no request is made at all; the
                // null returned here reaches deliver() and is dropped there.
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            // deliver() is only ever called from here, so onApiSuccess and onApiFailure are always
            // invoked on the main thread.
            @Override
            protected void onPostExecute(ApiResponse<AdResult> result) {
                deliver(result);
            }

            //not ui thread

            private ApiResponse<AdResult> load(){
                // The caller supplies the full URL; no page or device values are added to this
                // request.
                return api.getByUrl(url);
            }

            private void deliver(ApiResponse<AdResult> result){
                // A listener cancelled while load() was running gets nothing, neither success nor
                // failure.
                if (callback!=null&&!callback.isCanceled()){

                    if (callback==null)
                        return;
                    // A null response, whether from the early cancel return or from load(), ends
                    // delivery with no callback, so callers cannot count on one of the two
                    // listener methods firing.
                    if (result==null)
                        return;

                    // Only getResult() is passed on success, so the listener never sees the code
                    // or message of a successful response.
                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        // The event is logged with a null extra value and before onApiFailure is
                        // called, so it is recorded even if the listener throws.
                        AnalyticsUtil.logEvent(context,"headlineapi_error/headlineBoxBannerRequest",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }

                }
            }
        };

        // HONEYCOMB is API level 11, the first with executeOnExecutor; older devices fall back to
        // execute().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Same flow as loadBanner; pageNum and url are forwarded, and failures are logged under the
     * project request label.
     */
    @Override
    public void loadHeadlineProjects(final int pageNum,final String url, final ApiResultListener<HeadlineProjectResult> callback) {
        final AsyncTask<Void,Void,ApiResponse<HeadlineProjectResult>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineProjectResult>>() {
            @Override
            protected ApiResponse<HeadlineProjectResult> doInBackground(Void... params) {
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadlineProjectResult> result) {
                deliver(result);
            }

            //not ui thread
            private ApiResponse<HeadlineProjectResult> load(){
                // pageNum comes before url here, which matches this method's own parameter order.
                return api.getHeadlineProjects(pageNum,url);
            }


            private void deliver(ApiResponse<HeadlineProjectResult> result){
                if (callback!=null&&!callback.isCanceled()){
                    if (callback==null)
                        return;
                    if (result==null)
                        return;

                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        AnalyticsUtil.logEvent(context,"headlineapi_error/headlineProjectRequest",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        };


        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Pages through headline items; pageSize is forwarded last, after the URL, and the failure
     * label is the plain headline request.
     */
    @Override
    public void loadHeadlines(final int pageNum,final String url,final int pageSize, final ApiResultListener<HeadlineItemsListEntity> callback) {

        final AsyncTask<Void,Void,ApiResponse<HeadlineItemsListEntity>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>>() {
            @Override
            protected ApiResponse<HeadlineItemsListEntity> doInBackground(Void... params) {
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadlineItemsListEntity> result) {
                deliver(result);
            }


            //not ui thread
            private ApiResponse<HeadlineItemsListEntity> load(){
                // The device type sent is always the android code, placed second after pageNum.
                return api.getHeadlineItems(pageNum,McResourceDeviceTypeEnums.android.getCode(),url,pageSize);
            }

            private void deliver(ApiResponse<HeadlineItemsListEntity> result){
                if (callback!=null&&!callback.isCanceled()){

                    if (callback==null)
                        return;
                    if (result==null)
                        return;

                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        AnalyticsUtil.logEvent(context,"headlineapi_error/headlineRequest",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }

                }
            }

        };

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Returns the same HeadlineItemsListEntity type as loadHeadlines, but the request goes through
     * api.searchHeadlines with a keyword and has its own failure label.
     */
    @Override
    public void searchHeadlines(final int type, final int page, final String keyword, final ApiResultListener<HeadlineItemsListEntity> callback) {

        final AsyncTask<Void,Void,ApiResponse<HeadlineItemsListEntity>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>>() {
            @Override
            protected ApiResponse<HeadlineItemsListEntity> doInBackground(Void... params) {
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadlineItemsListEntity> result) {
                deliver(result);
            }

            //not ui thread
            private ApiResponse<HeadlineItemsListEntity> load(){
                // Here the device type comes first and type second, the reverse of getHeadlineItems.
                // Keep this order when editing either call.
                return api.searchHeadlines(McResourceDeviceTypeEnums.android.getCode(),type, page, keyword);
            }

            private void deliver(ApiResponse<HeadlineItemsListEntity> result){
                if (callback!=null&&!callback.isCanceled()){

                    if (callback==null)
                        return;
                    if (result==null)
                        return;

                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        // This label differs from the one in loadHeadlines, so failures of a
                        // search and of a plain listing can be told apart in analytics.
                        AnalyticsUtil.logEvent(context,"headlineapi_error/headlineSearchRequest",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }

                }
            }

        };

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Loads one page of a project's detail by id and page number; the listener receives the
     * unwrapped HeadlineProjectDetailResult.
     */
    @Override
    public void loadProjectDetail(final int projectID, final int page, final ApiResultListener<HeadlineProjectDetailResult> callback) {
        final AsyncTask<Void,Void,ApiResponse<HeadlineProjectDetailResult>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineProjectDetailResult>>() {
            @Override
            protected ApiResponse<HeadlineProjectDetailResult> doInBackground(Void... params) {
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadlineProjectDetailResult> result) {
                deliver(result);
            }

            //not ui thread
            private ApiResponse<HeadlineProjectDetailResult> load(){
                return api.getHeadlineProjectDetail(projectID, page);
            }

            private void deliver(ApiResponse<HeadlineProjectDetailResult> result){
                if (callback!=null&&!callback.isCanceled()){

                    if (callback==null)
                        return;
                    if (result==null)
                        return;

                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        AnalyticsUtil.logEvent(context,"headlineapi_error/headlineProjectDetailRequest",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }

                }
            }

        };

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }

    }

    @Override
    public void loadSubTabs(final int typeId,final int subId, final ApiResultListener<HeadlineTabsItem> callback) {
        final AsyncTask<Void,Void,ApiResponse<HeadlineTabsItem>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineTabsItem>>() {
            @Override
            protected ApiResponse<HeadlineTabsItem> doInBackground(Void... params) {
                if (callback!=null&&callback.isCanceled())
                    return null;
                return load();
            }

            @Override
            protected void onPostExecute(ApiResponse<HeadlineTabsItem> result) {
                deliver(result);
            }

            //not ui thread
            private ApiResponse<HeadlineTabsItem> load(){
                return api.getHeadlineTabs(typeId,subId);
            }

            private void deliver(ApiResponse<HeadlineTabsItem> result){
                if (callback!=null&&!callback.isCanceled()){

                    if (callback==null)
                        return;
                    if (result==null)
                        return;



                    if (result.isSuccess()){
                        callback.onApiSuccess(result.getResult());
                    }else{
                        // Unlike the other labels this one does not have the form
                        // headline...Request, so an analytics filter on that form would not match
                        // it.
                        AnalyticsUtil.logEvent(context,"headlineapi_error/getHeadLinesSubTabs",(String) null);
                        callback.onApiFailure(result.getCode(),result.getMsg());
                    }

                }
            }

        };

        // The literal 11 is the same level as HONEYCOMB, which the other methods in this class
        // compare against.
        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
}
