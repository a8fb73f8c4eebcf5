/*
 * Sends the comment, reply, like, report, rating, status and delete requests for the CommentNetApi
 * interface through the shared HttpEngine singleton. Each method builds a path, and for posts a
 * flat key/value array, then passes a Gson TypeToken that names the expected response type. Most
 * methods turn a caught exception into a locally built ApiResponse with code 502 and a
 * connection-failure message instead of throwing. reportComment, getCommentFunctionStatus and
 * deleteComment instead return null on failure, and the first two also return null on empty
 * output. The class keeps no state between calls apart from the engine reference.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.model.result.CommentListResult;
import com.sylavio.model.result.CommentRateSubmitResult;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentReplyResult;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.netapi.CommentNetApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 评论模块接口
 */
public class CommentApiImpl implements CommentNetApi {

	/**
	 * Engine obtained once per instance from HttpEngine.getInstance(). Every request in this class
	 * goes through it.
	 */
	private HttpEngine client = HttpEngine.getInstance();

	/**
	 * 得到评论列表
	 */
	@Override
	public ApiResponse<CommentListResult> getCommentList(long objectId, int subjectType, int page) {
		// The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson can fill
		// ApiResponse<CommentListResult> rather than a raw type.
		Type rspType = new TypeToken<ApiResponse<CommentListResult>>() {
		}.getType();
		ApiResponse<CommentListResult> response = null;
		try {
			// The first segment is fixed at 1 and the page size at 20. For objectId 7, subjectType
			// 2 and page 3, the path becomes /commentsV3/1/view-7-2-20-3.html. The path is not
			// passed through buildUrl, unlike the post calls.
			String url = "/commentsV3/" + 1 + "/view-" + objectId + "-" + subjectType + "-" + 20 + "-" + page + ".html";
			response = (ApiResponse<CommentListResult>) client.getJsonFromUrl(url, null, rspType);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsLists error: " + e);
			// Any exception, including a failed cast, is logged and replaced by a 502 response
			// carrying a connection-failure message, so this path returns an object rather than
			// throwing.
			response = new ApiResponse<CommentListResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 提交评论
	 * 
	 * @param beCommentId 作为被评论的 id (beCmtId) 提交
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentSubmitResult> submitComment(Map<String, ?> headers, String token, long userId, long beCommentId, String objectId, int subjectType, String content) {

		Type rspType = new TypeToken<ApiResponse<CommentSubmitResult>>() {
		}.getType();
		ApiResponse<CommentSubmitResult> response = null;
		try {
			// Form fields are alternating key/value entries, so the order within each pair
			// matters. Numbers are sent as strings.
			Object[] list = { "objectId", objectId, "beCmtId", String.valueOf(beCommentId), "commentSubjectType", String.valueOf(subjectType), "content", content };
			// The URL goes through buildUrl. Headers, token and userId are passed to postJson
			// separately from the field array, and the unchecked cast depends on the object
			// postJson builds from rspType.
			response = (ApiResponse<CommentSubmitResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/addComment"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsSubmits error: " + e);
			response = new ApiResponse<CommentSubmitResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 提交评论的回复
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentReplyResult> submitCommentReply(Map<String, ?> headers, String token, long userId, String objectId, String commentId, String beReplyId, String content) {
		Type rspType = new TypeToken<ApiResponse<CommentReplyResult>>() {
		}.getType();
		ApiResponse<CommentReplyResult> response = null;
		try {
			// The reply text is sent under replyContent, not content. The ids are forwarded as the
			// caller's strings.
			Object[] list = { "objectId", objectId, "commentId", commentId, "beReplyId", beReplyId, "replyContent", content };
			response = (ApiResponse<CommentReplyResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/replyComment"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsReply error: " + e);
			response = new ApiResponse<CommentReplyResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 获取评论的点赞数
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentLikeNumResult> getCommentLikeCount(Map<String, ?> headers, String token, long userId, String objectId, String subjectType) {
		Type rspType = new TypeToken<ApiResponse<CommentLikeNumResult>>() {
		}.getType();
		ApiResponse<CommentLikeNumResult> response = null;
		try {
			// No form fields are sent, and both values go into the path with the middle segment
			// fixed at 1. For example, subjectType 3 and objectId 42 give /stat/3/1/42.html.
			response = (ApiResponse<CommentLikeNumResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/stat/" + subjectType + "/1/" + objectId + ".html"), rspType);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsLikeNum error: " + e);
			response = new ApiResponse<CommentLikeNumResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 提交评论点赞
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ApiResponse<JSONObject> likeComment(Map<String, ?> headers, String token, long userId, String objectId, String commentId) {
		Type rspType = new TypeToken<ApiResponse<JSONObject>>() {
		}.getType();
		ApiResponse<JSONObject> response = null;
		try {
			// Only the two ids are posted, and the reply payload is read as a generic JSONObject.
			Object[] list = { "objectId", objectId, "commentId", commentId };
			response = (ApiResponse<JSONObject>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/lightComment"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsLike error: " + e);
			response = new ApiResponse<JSONObject>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 提交回复点赞
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ApiResponse<CommentReplyLikeResult> likeCommentReply(Map<String, ?> headers, String token, long userId, String commentId, String replyId) {
		Type rspType = new TypeToken<ApiResponse<CommentReplyLikeResult>>() {
		}.getType();
		ApiResponse<CommentReplyLikeResult> response = null;
		try {
			// A reply like is identified by the pair of commentId and replyId, with no objectId,
			// unlike likeComment.
			Object[] list = { "commentId", commentId, "replyId", replyId };
			response = (ApiResponse<CommentReplyLikeResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/lightReply"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsReplyLike error: " + e);
			response = new ApiResponse<CommentReplyLikeResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 得到评论的回复列表
	 */
	@Override
	public ApiResponse<CommentReplyResult> getCommentReplies(long commentId, int page) {
		Type rspType = new TypeToken<ApiResponse<CommentReplyResult>>() {
		}.getType();
		ApiResponse<CommentReplyResult> response = null;
		try {
			// The page size is fixed at 20. commentId 5 and page 1 give
			// /comments/replies-5-20-1.html.
			String url = "/comments/replies-" + commentId + "-" + 20 + "-" + page + ".html";
			response = (ApiResponse<CommentReplyResult>) client.getJsonFromUrl(url, null, rspType);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsReply error: " + e);
			response = new ApiResponse<CommentReplyResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 留言或者回复的举报，replyID 小于 0 时举报留言，否则举报回复
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public BaseRespone reportComment(Map<String, ?> headers, String token, long userId, long commentId, long replyId, String informTypes, String validateCode) {
		Type rspType5 = new TypeToken<BaseRespone>() {
		}.getType();
		BaseRespone base = null;
		try {
			// Unlike the postJson calls, token and userId travel here as ordinary form fields.
			// Every number is turned into a string.
			Object[] list5 = { "token", token, "userId", String.valueOf(userId), "commentId", String.valueOf(commentId), "replyId", String.valueOf(replyId), "informTypes", informTypes, "validateCode", validateCode };
			// A negative replyId reports the comment. Zero or any positive value reports the
			// reply.
			String url = replyId < 0 ? HttpEngine.buildUrl("/comments/informComment") : HttpEngine.buildUrl("/comments/informReply");
			// post returns the raw body text, which this method parses itself with Gson.
			String output = client.post(headers, url, list5);
			// A null or empty body leaves base null, and exceptions are only logged, so callers
			// must handle a null return.
			if (output != null && output.isEmpty() != true) {
				base = (new Gson()).fromJson(output, new TypeToken<BaseRespone>() {
				}.getType());
			}
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsReply error: " + e);
		}

		return base;
	}

	/**
	 * 查询留言功能状态
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentFunctionStatus> getCommentFunctionStatus(Map<String, ?> headers, String token, long userId) {
		ApiResponse<CommentFunctionStatus> u = null;
		try {
			// The user id and token are sent as plain form fields. A null or empty body, or any
			// exception, leaves u null.
			Object[] object = { "userId", String.valueOf(userId), "token", token };
			String output = client.post(headers, HttpEngine.buildUrl("/comments/inform/edit"), object);
			if (output != null && output.isEmpty() != true) {
				u = new Gson().fromJson(output, new TypeToken<ApiResponse<CommentFunctionStatus>>() {
				}.getType());
			}
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsReply error: " + e);
		}
		return u;
	}

	/**
	 * 提交评分
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentRateSubmitResult> submitCommentRate(Map<String, ?> headers, String token, long userId, String objectId, int subjectType, int score) {
		Type rspType = new TypeToken<ApiResponse<CommentRateSubmitResult>>() {
		}.getType();
		ApiResponse<CommentRateSubmitResult> response = null;
		try {
			// The score is sent as ratingScore. submitCommentRateDetailed uses the same field name
			// for its annoyRate argument.
			Object[] list = { "objectId", objectId, "commentSubjectType", String.valueOf(subjectType), "ratingScore", String.valueOf(score) };
			response = (ApiResponse<CommentRateSubmitResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/rate"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsRateSubmits error: " + e);
			response = new ApiResponse<CommentRateSubmitResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 提交带评论内容的评分
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentRateSubmitResult> submitCommentRateDetailed(Map<String, ?> headers, String token, long userId, String objectId, int subjectType, String content, int annoyRate) {
		Type rspType = new TypeToken<ApiResponse<CommentRateSubmitResult>>() {
		}.getType();
		ApiResponse<CommentRateSubmitResult> response = null;
		try {

			Object[] list = { "objectId", objectId, "commentSubjectType", String.valueOf(subjectType), "content", content, "ratingScore", String.valueOf(annoyRate) };
			// This posts to /comments/rateComment rather than /comments/rate and adds the content
			// field to the rating fields.
			response = (ApiResponse<CommentRateSubmitResult>) client.postJson(headers, token, userId, HttpEngine.buildUrl("/comments/rateComment"), rspType, list);
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsRateSubmits error: " + e);
			response = new ApiResponse<CommentRateSubmitResult>(502, "连接服务器失败");
		}
		return response;
	}

	/**
	 * 检查评论是否存在
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ApiResponse<CommentCheckEntity> checkComment(long commentId) {
		ApiResponse<CommentCheckEntity> res = null;
		try {
			Object[] params = new Object[] { "commentId", String.valueOf(commentId) };
			Type type = new TypeToken<ApiResponse<CommentCheckEntity>>() {
			}.getType();
			try {
				// commentId is appended to the query string directly. The inner catch turns
				// request failures into a 502 response, so the outer catch only handles failures
				// raised before the request.
				res = (ApiResponse<CommentCheckEntity>) client.getJsonFromUrl("/comments/checkComment?commentId=" + commentId, null, type);
			} catch (Exception e) {
				Log.e("CommentApiImpl", "commentsCheckExists error: " + e);
				res = new ApiResponse<CommentCheckEntity>(502, "连接服务器失败");
			}
		} catch (Exception e) {
			Log.e("CommentApiImpl", "commentsCheckExists error: " + e);
		}
		return res;
	}

	@Override
	public BaseRespone deleteComment(Map<String, String> headers, String token, long userId, long commentId) {
		Type rspType = new TypeToken<BaseRespone>() {
		}.getType();
		BaseRespone response = null;

		try {
			// userId and commentId go into a string map. That map is passed to the four-argument
			// getJsonFromUrl together with the caller's headers.
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", String.valueOf(userId));
			map.put("commentId", String.valueOf(commentId));
			// This is a GET to the deleteComment path with userId set. Only
			// IOException is caught, and then null is returned.
			response = (BaseRespone) client.getJsonFromUrl("/comments/deleteComment", map, rspType, headers);
		} catch (IOException e) {
			Log.e("CommentApiImpl", "commentsDelete error: " + e);
			
		}
		return response;
	}

}
