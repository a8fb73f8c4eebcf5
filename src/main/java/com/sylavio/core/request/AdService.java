/*
 * Runs each ad request in an Android AsyncTask: the AdApiImpl call happens on a worker thread, and
 * the result is routed to an ApiCallback on the main thread. When isSuccess() is true, onSuccess
 * receives the whole ApiResponse; otherwise onFailure receives the response's code and message.
 * Every method follows the same shape. The callback's isCanceled() is checked before the request
 * and again before delivery, and a null callback or a null response means nothing is delivered. On
 * API 11 and above, tasks run on the class-wide executor.
 */
package com.sylavio.core.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.AdApi;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.AppWallRelust;
import com.sylavio.netapi.impl.AdApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

public class AdService implements AdApi{

	private Context context;
	/**
	 * Read once when the class loads; every AdService shares this one executor.
	 */
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	/**
	 * Created once per instance in the constructor and called from the worker thread of every task
	 * this instance starts.
	 */
	private AdApiImpl api;
	public AdService(Context context) {
		this.context = context;
		api = new AdApiImpl();
	}
	
	@Override
	public void getAppWall(final int adId, final int isRandom, final int page, final ApiCallback<AppWallRelust> callback) {
		AsyncTask<Void,Void,ApiResponse<AppWallRelust>> task = new AsyncTask<Void, Void, ApiResponse<AppWallRelust>>() {
			protected ApiResponse<AppWallRelust> doInBackground(Void... params) {
				// Checking here means a callback cancelled while the task waited in the queue
				// costs no request; returning null also makes onPostExecute deliver nothing.
				if(callback != null && callback.isCanceled()) return null;
				return api.getAppWallList(adId, isRandom, page);
			}
			
			protected void onPostExecute(ApiResponse<AppWallRelust> result) {
				// Checked again on the main thread because cancellation can happen while the
				// request is running; a cancelled callback never hears success or failure.
				if(callback != null && callback.isCanceled()) return ;
				// A null result, whether from the early cancel return or from the api itself, is
				// dropped, so the caller gets neither onSuccess nor onFailure.
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onSuccess(result);
					}else{
						callback.onFailure(result.getCode(), result.getMsg());
					}
				}
			};
		};
		// executeOnExecutor exists only from API level 11. A device reporting SDK_INT 10 runs the
		// task through execute(), while SDK_INT 21 sends it to the shared executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}

	@Override
	public void getAd(int type,final ApiCallback<AdResult> callback) {
		AsyncTask<Void,Void,ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
			protected ApiResponse<AdResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				return api.getCommunityAdInfo(type);
			}
			
			protected void onPostExecute(ApiResponse<AdResult> result) {
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onSuccess(result);
					}else{
						callback.onFailure(result.getCode(), result.getMsg());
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
	public void getAdList(final int adType,final int adSupport, final ApiCallback<AdResult> callback) {
		AsyncTask<Void,Void,ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
			protected ApiResponse<AdResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				return api.getRandomAdNew(adType, adSupport);
			}
			
			protected void onPostExecute(ApiResponse<AdResult> result) {
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onSuccess(result);
					}else{
						callback.onFailure(result.getCode(), result.getMsg());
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
	public void getResourceRecommend(final int page, final ApiCallback<AdResult> callback) {
		AsyncTask<Void,Void,ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
			protected ApiResponse<AdResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				return api.getResourceRecommend(page);
			}
			
			protected void onPostExecute(ApiResponse<AdResult> result) {
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onSuccess(result);
					}else{
						callback.onFailure(result.getCode(), result.getMsg());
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
	public void getAdSlot(final int adType, final ApiCallback<AdResult> callback) {
		AsyncTask<Void,Void,ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
			protected ApiResponse<AdResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				return api.getRandomAdInfo(adType);
			}
			
			protected void onPostExecute(ApiResponse<AdResult> result) {
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onSuccess(result);
					}else{
						callback.onFailure(result.getCode(), result.getMsg());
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
