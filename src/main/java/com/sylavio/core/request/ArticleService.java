/*
 * Wraps three ConfigApiImpl requests in Android AsyncTasks that run the request off the main
 * thread and report through an ApiResultListener. Each task checks the listener's isCanceled()
 * before the call and again before delivery. loadArticleContent and loadSubTypeItems hand the
 * listener only getResult(); loadHelpConfig hands over the whole ApiResponse, so the caller can
 * read its code and message too. A null listener or a null response ends a task without any
 * callback.
 */
package com.sylavio.core.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.core.api.AccountApi;
import com.sylavio.model.entity.ArticalSubTypeItems;
import com.sylavio.netapi.ConfigApi;
import com.sylavio.netapi.impl.ConfigApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

/**
 * 攻略相关服务
 */
@SuppressLint("NewApi")
public class ArticleService implements AccountApi{
	
	
	private Context context;
	private ConfigApi api;
	/**
	 * Read when the class loads; all ArticleService instances share it.
	 */
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	public ArticleService(Context context) {
		this.context = context;
		api = new ConfigApiImpl();
	}
	
	@Override
	public void loadArticleContent(final String path, final ApiResultListener<String> listener) {
		
		AsyncTask<Void,Void,ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
			protected ApiResponse<String> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()){
					return null;
				}
				// The path string is passed unchanged to getConfigByKey as the key of the entry to
				// fetch.
				return api.getConfigByKey(path);
			}
			
			protected void onPostExecute(ApiResponse<String> result) {
				if(listener != null && listener.isCanceled()){
					return;
				}
				if(listener != null && result != null ){
					if(result.isSuccess()){
						listener.onApiSuccess(result.getResult());
					}else{
						listener.onApiFailure(result.getCode(), result.getMsg());
					}
				}
			};
		};
		// Below API 11 execute() is used because executeOnExecutor does not exist there; from API
		// 11 on, every task goes to the shared static executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}
	@Override
	public void loadSubTypeItems(final String typeId, final ApiResultListener<ArticalSubTypeItems> listener) {
		
		AsyncTask<Void,Void,ApiResponse<ArticalSubTypeItems>> task = new AsyncTask<Void, Void, ApiResponse<ArticalSubTypeItems>>() {
			protected ApiResponse<ArticalSubTypeItems> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()){
					return null;
				}
				return api.getArticleSubTypes(typeId);
			}
			
			protected void onPostExecute(ApiResponse<ArticalSubTypeItems> result) {
				if(listener != null && listener.isCanceled()){
					return;
				}
				if(listener != null && result != null ){
					if(result.isSuccess()){
						listener.onApiSuccess(result.getResult());
					}else{
						listener.onApiFailure(result.getCode(), result.getMsg());
					}
				}
			};
		};
		
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}

	@Override
	public void loadHelpConfig(
			final ApiResultListener<ApiResponse<String>> listener) {
		AsyncTask<Void,Void,ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
			protected ApiResponse<String> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()){
					return null;
				}
				return api.getHelpConfig();
			}
			
			protected void onPostExecute(ApiResponse<String> result) {
				if(listener != null && listener.isCanceled()){
					return;
				}
				if(listener != null && result != null){
					if(result.isSuccess()){
						// The listener here is typed ApiResultListener<ApiResponse<String>>, so
						// the response itself is delivered rather than getResult() as in the other
						// two methods.
						listener.onApiSuccess(result);
					}else {
						listener.onApiFailure(result.getCode(), result.getMsg());
					}
				}
			};
		};
		
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}
}
