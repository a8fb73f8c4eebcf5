/*
 * Wraps each CommentNetApi call, backed by CommentApiImpl, in an Android AsyncTask that runs the
 * request on a worker thread and reports on the main thread. Every task checks the listener's or
 * callback's isCanceled() before the request and again before delivery. A null listener or a null
 * response ends a task silently, except in deleteComment. Results reach the caller in three ways.
 * ApiResponseCallback methods pass the whole ApiResponse. Most ApiResultListener methods pass
 * getResult() on success and the response's own code and message on failure. A few instead report
 * failure with a fixed 502 code and message, or skip isSuccess() entirely. On API 11 and later,
 * tasks go to the class-wide executor.
 */
package com.sylavio.core.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiResponseCallback;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.core.api.FriendApi;
import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.model.result.CommentListResult;
import com.sylavio.model.result.CommentRateSubmitResult;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentReplyResult;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 评论相关服务
 */
public class CommentService implements FriendApi {
	
	private Context context;
	/**
	 * Declared as the CommentNetApi interface, so the constructor is the one place that chooses
	 * CommentApiImpl.
	 */
	private com.sylavio.netapi.CommentNetApi api;
	/**
	 * Shared by every CommentService and read when the class loads.
	 */
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	
	public CommentService(Context context) {
		this.context = context;
		// One CommentApiImpl per service instance; every task this instance starts calls it from
		// its own worker thread.
		api = new com.sylavio.netapi.impl.CommentApiImpl();
	}

	/**
	 * ApiResponseCallback receives the whole ApiResponse through onApiSuccess, so the caller
	 * sees the code and message as well as the result.
	 */
	@Override
	public void loadComments(final long objectId,final int subjectType, final int page,final ApiResponseCallback<CommentListResult> callback) {
		// The task's type arguments define its flow: it takes no input, publishes no progress, and
		// carries an ApiResponse from doInBackground to onPostExecute.
		AsyncTask<Void,Void,ApiResponse<CommentListResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentListResult>>() {
			protected ApiResponse<CommentListResult> doInBackground(Void... params) {
				// Returning null when cancelled skips the request; onPostExecute then sees a null
				// result and calls nothing.
				if(callback != null && callback.isCanceled()) return null;
				return api.getCommentList(objectId,subjectType, page);
			}
			
			protected void onPostExecute(ApiResponse<CommentListResult> result) {
				// A second check on the main thread catches a cancellation that happened while the
				// request was in flight.
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						// The callback gets the response itself on success; on failure only its
						// code and message are passed.
						callback.onApiSuccess(result);
					}else{
						callback.onApiFailure(result.getCode(), result.getMsg());
					}
				}
			};
		};
		// execute() serves devices below API 11, where executeOnExecutor does not exist. For
		// example, SDK_INT 10 takes execute(), while SDK_INT 19 uses the shared executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}

	@Override
	public void loadReplies(final long commentId,final int page,final ApiResponseCallback<CommentReplyResult> callback) {
		AsyncTask<Void,Void,ApiResponse<CommentReplyResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {
			protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				// Same flow as loadComments; only the request and the result type change.
				return api.getCommentReplies(commentId, page);
			}
			
			protected void onPostExecute(ApiResponse<CommentReplyResult> result) {
				if(callback != null && callback.isCanceled()) return ;
				if(callback != null && result != null){
					if(result.isSuccess()){
						callback.onApiSuccess(result);
					}else{
						callback.onApiFailure(result.getCode(), result.getMsg());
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
	public void submitComment(final Map<String, ?> tokenMap,final String token,final long userId,final long beCommentId,final String objectId,final int subjectType, final String content, final ApiResultListener<CommentSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentSubmitResult>>() {
			protected ApiResponse<CommentSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// tokenMap, token and userId are forwarded unchanged together with the comment
				// fields; this service adds no checks of its own on any of them.
				return api.submitComment(tokenMap, token, userId,beCommentId,objectId,subjectType,content);
			}
			
			protected void onPostExecute(ApiResponse<CommentSubmitResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						// Only the payload reaches the listener on success, while a failed
						// response's own code and message are passed on failure.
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
	public void replyToComment(final Map<String, ?> tokenMap,final String token,final long userId,final String objectId,final String commentId,
			final String beReplyId,final String content, final ApiResultListener<CommentReplyResult> listener) {
		
		AsyncTask<Void,Void,ApiResponse<CommentReplyResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {
			protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// commentId and beReplyId are Strings here, whereas loadReplies takes commentId as
				// a long.
				return api.submitCommentReply(tokenMap,token,userId,objectId,commentId,beReplyId,content);
			}
			
			protected void onPostExecute(ApiResponse<CommentReplyResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						// The listener receives the CommentReplyResult payload, the same type that
						// loadReplies delivers inside a full response.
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
	public void getLikeCount(final Map<String, ?> tokenMap,final String token,final long userId,final String objectId,final String subjectType, final ApiResultListener<CommentLikeNumResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentLikeNumResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentLikeNumResult>>() {
			protected ApiResponse<CommentLikeNumResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// subjectType is a String for this call, unlike the int taken by submitComment and
				// the rate methods.
				return api.getCommentLikeCount(tokenMap, token,userId,objectId,subjectType);
			}
			
			protected void onPostExecute(ApiResponse<CommentLikeNumResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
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
	public void likeReply(final Map<String, ?> tokenMap,final String token,final long userId,final String commentId,final String replyId ,final ApiResultListener<CommentReplyLikeResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentReplyLikeResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyLikeResult>>() {
			protected ApiResponse<CommentReplyLikeResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// commentId and replyId are both sent as Strings along with the user's token data.
				return api.likeCommentReply(tokenMap, token,userId,commentId,replyId);
			}
			
			protected void onPostExecute(ApiResponse<CommentReplyLikeResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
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
	public void likeComment(final Map<String, ?> tokenMap,final String token,final long userId,final String objectId,final String commentId,final ApiResultListener<JSONObject> listener) {
		AsyncTask<Void,Void,ApiResponse<JSONObject>> task = new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
			protected ApiResponse<JSONObject> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// On success the listener gets the untyped JSONObject from the response, not a
				// model object.
				return api.likeComment(tokenMap, token,userId,objectId,commentId);
			}
			
			protected void onPostExecute(ApiResponse<JSONObject> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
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


	/**
	 * subjectType is an int here, as in rateWithComment.
	 */
	@Override
	public void rateComment(final Map<String, ?> tokenMap,final String token,final long userId,final String objectId,final int subjectType,final int score,final ApiResultListener<CommentRateSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentRateSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentRateSubmitResult>>() {
			protected ApiResponse<CommentRateSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// score is passed as given; no range is checked in this method.
				return api.submitCommentRate(tokenMap,token,userId,objectId,subjectType,score);
			}
			
			protected void onPostExecute(ApiResponse<CommentRateSubmitResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						// Success hands over the CommentRateSubmitResult payload, the result type
						// that both rate methods share.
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

	/**
	 * Differs from rateComment by the comment text sent along with the rating.
	 */
	@Override
	public void rateWithComment(final Map<String, ?> tokenMap,final String token,final long userId,final String objectId,final int subjectType,final String content,final int annoyRate,final ApiResultListener<CommentRateSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentRateSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentRateSubmitResult>>() {
			protected ApiResponse<CommentRateSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// content and annoyRate take the place of the single score that rateComment sends.
				return api.submitCommentRateDetailed(tokenMap,token,userId,objectId,subjectType,content,annoyRate);
			}
			
			protected void onPostExecute(ApiResponse<CommentRateSubmitResult> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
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

	/**
	 * The listener is typed with the raw ApiResponse, so on success it receives the whole response
	 * that holds the CommentFunctionStatus, not just the status.
	 */
	@Override
	public void getCommentFunctionStatus(final Map<String, ?> tokenMap,final String token,final long userId, final ApiResultListener<ApiResponse> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentFunctionStatus>> task = new AsyncTask<Void, Void, ApiResponse<CommentFunctionStatus>>() {
			protected ApiResponse<CommentFunctionStatus> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// tokenMap, token and userId are the only inputs; no object or comment id is sent.
				return api.getCommentFunctionStatus(tokenMap,token,userId);
			}
			
			protected void onPostExecute(ApiResponse<CommentFunctionStatus> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						// Passing the response lets the listener read its code and message on
						// success, which the fixed failure path below does not expose.
						listener.onApiSuccess(result);
					}else{
						// Any unsuccessful response is reported as code 502 with a fixed message;
						// the response's own code and message are not passed on.
						listener.onApiFailure(502, "连接服务器失败");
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

	/**
	 * Failures use the same fixed 502 code and message as getCommentFunctionStatus, while success
	 * passes only getResult().
	 */
	@Override
	public void checkComment(final long commentId, final ApiResultListener<CommentCheckEntity> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentCheckEntity>> task = new AsyncTask<Void, Void, ApiResponse<CommentCheckEntity>>() {
			protected ApiResponse<CommentCheckEntity> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				// Only the numeric commentId is sent, with no token or user data, unlike the like
				// and rate calls.
				return api.checkComment(commentId);
			}
			
			protected void onPostExecute(ApiResponse<CommentCheckEntity> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						listener.onApiSuccess(result.getResult());
					}else{
						listener.onApiFailure(502, "连接服务器失败");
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
	public void reportComment( final Map<String, ?> tokenMap,
			               final String token,
			               final long userId,
			               final long commentId,
			               final long replyId,
			               final String informTypes,
			               final String validateCode, final ApiResultListener<BaseRespone> listener) {
		// Uses BaseRespone rather than ApiResponse, so there is no isSuccess() check: any non-null
		// response goes to onApiSuccess, and the listener reads the outcome from it.
		AsyncTask<Void,Void,BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
			protected BaseRespone doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.reportComment(tokenMap, token, userId, commentId, replyId, informTypes, validateCode);
			}
			
			protected void onPostExecute(BaseRespone result) {
				if(listener != null && listener.isCanceled()) return ;
				// A null response, whether from cancellation or from the api, produces no callback
				// at all.
				if(listener != null && result != null){
						listener.onApiSuccess(result);
				}
			};
		};
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}
	
	

	/**
	 * tokenMap is typed Map<String,String> here, narrower than the Map<String, ?> that the other
	 * methods accept.
	 */
	@Override
	public void deleteComment(final Map<String,String> tokenMap, final String token, final long userId ,final long commentId, final ApiResultListener<BaseRespone> listener) {
		AsyncTask<Void,Void,BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
			protected BaseRespone doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.deleteComment(tokenMap, token, userId, commentId);
			}
			
			protected void onPostExecute(BaseRespone result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null){
					// A null response from the api becomes failure code 502 with a fixed message,
					// so unlike reportComment a listener that is not cancelled always hears back.
					if(result != null){
						listener.onApiSuccess(result);
					} else{
						listener.onApiFailure(502, "连接服务器失败");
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
