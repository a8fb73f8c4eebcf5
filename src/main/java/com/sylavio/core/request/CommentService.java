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
	private com.sylavio.netapi.CommentNetApi api;
	/**
	 * Shared by every CommentService and read when the class loads.
	 */
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	
	public CommentService(Context context) {
		this.context = context;
		api = new com.sylavio.netapi.impl.CommentApiImpl();
	}

	/**
	 * ApiResponseCallback receives the whole ApiResponse through onApiSuccess, so the caller
	 * sees the code and message as well as the result.
	 */
	@Override
	public void loadComments(final long softId,final int commentType, final int pageIndex,final ApiResponseCallback<CommentListResult> callback) {
		AsyncTask<Void,Void,ApiResponse<CommentListResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentListResult>>() {
			protected ApiResponse<CommentListResult> doInBackground(Void... params) {
				// A cancelled callback skips the request; returning null makes onPostExecute send
				// nothing.
				if(callback != null && callback.isCanceled()) return null;
				return api.getCommentList(softId,commentType, pageIndex);
			}
			
			protected void onPostExecute(ApiResponse<CommentListResult> result) {
				// Repeated on the main thread because cancellation can arrive while the request
				// runs. A null result also yields no callback, so the caller cannot tell an empty
				// response from a cancelled one.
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
		// executeOnExecutor needs API 11; below that the task goes through execute() and the
		// platform's own executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
        } else {
        	task.executeOnExecutor(executor);
        }
	}

	@Override
	public void loadReplies(final long commentId,final int pageIndex,final ApiResponseCallback<CommentReplyResult> callback) {
		AsyncTask<Void,Void,ApiResponse<CommentReplyResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {
			protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
				if(callback != null && callback.isCanceled()) return null;
				return api.getCommentReplies(commentId, pageIndex);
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

	/**
	 * The listener receives only getResult(); on failure it gets the server's code and message.
	 * The same delivery rule holds for the reply, like, report and rate methods below.
	 */
	@Override
	public void submitReply(final Map<String, ?> tokenMap,final String commentContent,final long softId,final long replyId,final String uid,final int versionId, final String userIp, final ApiResultListener<CommentSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentSubmitResult>>() {
			protected ApiResponse<CommentSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.submitComment(tokenMap, commentContent, softId,replyId,uid,versionId,userIp);
			}
			
			protected void onPostExecute(ApiResponse<CommentSubmitResult> result) {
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
	 * versionId is a String here, while submitReply takes it as an int.
	 */
	@Override
	public void replyToComment(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String showId,final String uid,
			final String userIp,final String content, final ApiResultListener<CommentReplyResult> listener) {
		
		AsyncTask<Void,Void,ApiResponse<CommentReplyResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {
			protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.submitCommentReply(tokenMap,versionId,commentId,showId,uid,userIp,content);
			}
			
			protected void onPostExecute(ApiResponse<CommentReplyResult> result) {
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
	public void likeComment(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String uid,final String userIp, final ApiResultListener<CommentLikeNumResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentLikeNumResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentLikeNumResult>>() {
			protected ApiResponse<CommentLikeNumResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.getCommentLikeCount(tokenMap, versionId,commentId,uid,userIp);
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
	public void likeReply(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String replyId,final String userId ,final ApiResultListener<CommentReplyLikeResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentReplyLikeResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentReplyLikeResult>>() {
			protected ApiResponse<CommentReplyLikeResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.likeCommentReply(tokenMap, versionId,commentId,replyId,userId);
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
	public void reportComment(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String type,final String info,final ApiResultListener<JSONObject> listener) {
		AsyncTask<Void,Void,ApiResponse<JSONObject>> task = new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
			protected ApiResponse<JSONObject> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.queryCommentInfo(tokenMap, versionId,commentId,type,info);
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
	 * softId is an int here, while loadComments takes a long and rateReply takes a String.
	 */
	@Override
	public void rateComment(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String uid,final int score,final int softId,final ApiResultListener<CommentRateSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentRateSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentRateSubmitResult>>() {
			protected ApiResponse<CommentRateSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.submitCommentRate(tokenMap,versionId,commentId,uid,score,softId);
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
	 * Differs from rateComment by a String softId and an extra type argument passed through
	 * to the api.
	 */
	@Override
	public void rateReply(final Map<String, ?> tokenMap,final String versionId,final long commentId,final String uid,final int score,final String softId,final int type,final ApiResultListener<CommentRateSubmitResult> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentRateSubmitResult>> task = new AsyncTask<Void, Void, ApiResponse<CommentRateSubmitResult>>() {
			protected ApiResponse<CommentRateSubmitResult> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.submitCommentRateDetailed(tokenMap,versionId,commentId,uid,score,softId,type);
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
	 * Success hands over the whole ApiResponse, not getResult(); any failure is reported as code
	 * 502 with a fixed message, so the server's own code and message are dropped.
	 */
	@Override
	public void removeComment(final Map<String, ?> tokenMap,final String replyId,final long commentId, final ApiResultListener<ApiResponse> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentFunctionStatus>> task = new AsyncTask<Void, Void, ApiResponse<CommentFunctionStatus>>() {
			protected ApiResponse<CommentFunctionStatus> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.getCommentFunctionStatus(tokenMap,replyId,commentId);
			}
			
			protected void onPostExecute(ApiResponse<CommentFunctionStatus> result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null && result != null){
					if(result.isSuccess()){
						listener.onApiSuccess(result);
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

	/**
	 * Failures use the same fixed 502 code and message as removeComment, while success passes only
	 * getResult().
	 */
	@Override
	public void checkComment(final long commentId, final ApiResultListener<CommentCheckEntity> listener) {
		AsyncTask<Void,Void,ApiResponse<CommentCheckEntity>> task = new AsyncTask<Void, Void, ApiResponse<CommentCheckEntity>>() {
			protected ApiResponse<CommentCheckEntity> doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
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

	/**
	 * The api returns a BaseRespone directly, so there is no isSuccess check: any non-null
	 * response goes to onApiSuccess, this method never calls the failure path, and a null response
	 * produces no call at all.
	 */
	@Override
	public void addComment( final Map<String, ?> tokenMap,
			               final String versionId,
			               final long replyId,
			               final long user_id,
			               final long comment_id,
			               final String replyContent,
			               final String userIP, final ApiResultListener<BaseRespone> listener) {
		AsyncTask<Void,Void,BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
			protected BaseRespone doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.postCommentReply(tokenMap, versionId, replyId, user_id, comment_id, replyContent, userIP);
			}
			
			protected void onPostExecute(BaseRespone result) {
				if(listener != null && listener.isCanceled()) return ;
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
	
	

	@Override
	public void deleteComment(final Map<String,String> tokenMap, final String version_id, final long user_id ,final long comment_id, final ApiResultListener<BaseRespone> listener) {
		AsyncTask<Void,Void,BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
			protected BaseRespone doInBackground(Void... params) {
				if(listener != null && listener.isCanceled()) return null;
				return api.reportComment(tokenMap, version_id, user_id, comment_id);
			}
			
			protected void onPostExecute(BaseRespone result) {
				if(listener != null && listener.isCanceled()) return ;
				if(listener != null){
					// A null response from the api becomes failure code 502 with a fixed message,
					// so unlike addComment a listener that is not cancelled always hears back.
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
