/*
 * Declares the comment operations: paged loading of comments and replies, plus posting, replying,
 * rating, liking, reporting, checking and deleting. The two loaders take plain ids and report
 * through ApiResponseCallback. Every method that reports through ApiResultListener, except
 * checkComment, takes a dynamicParams map, a token and a userId before its own arguments.
 * Parameter types for the same concept differ between methods, so each signature has to be matched
 * exactly.
 */
package com.sylavio.core.api;

import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.model.result.CommentListResult;
import com.sylavio.model.result.CommentRateSubmitResult;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentReplyResult;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * 评论接口方法
 */
public interface CommentApi {

    /**
     * objectId is a long here, while the write methods pass it as a String.
     */
    public void loadComments(long objectId, int subjectType, int page, ApiResponseCallback<CommentListResult> apiResponseCallback);

    /**
     * Unlike loadComments, there is no subject type parameter here.
     */
    public void loadReplies(long commentId, int page, ApiResponseCallback<CommentReplyResult> apiResponseCallback);

    /**
     * commentId and beReplyId are both Strings, and the result type is the same CommentReplyResult
     * that loadReplies pages through.
     */
    public void replyToComment(Map<String, ?> dynamicParams, String token, long userId, String objectId, String commentId, String beReplyId, String content, ApiResultListener<CommentReplyResult> apiResultListener);

    /**
     * The listener takes a raw ApiResponse with no type argument, so its payload type is unchecked
     * at compile time.
     */
    public void getCommentFunctionStatus(Map<String, ?> dynamicParams, String token, long userId, ApiResultListener<ApiResponse> apiResultListener);

    /**
     * Takes both a commentId and a replyId as longs, plus informTypes and validateCode as Strings.
     */
    public void reportComment(Map<String, ?> dynamicParams, String token, long userId, long commentId, long replyId,  String informTypes, String validateCode, ApiResultListener<BaseRespone> apiResultListener);

    public void checkComment(long commentId, ApiResultListener<CommentCheckEntity> apiResultListener);

    /**
     * The only method here whose dynamicParams is Map<String, String> rather than Map<String, ?>,
     * so only String values can be passed.
     */
    public void deleteComment(Map<String, String> dynamicParams, String token, long userId, long commentId, ApiResultListener<BaseRespone> apiResultListener);

    /**
     * subjectType is an int here, while getLikeCount takes it as a String.
     */
    public void rateComment(Map<String, ?> dynamicParams, String token, long userId, String objectId, int subjectType, int score, ApiResultListener<CommentRateSubmitResult> apiResultListener);

    /**
     * Shares CommentRateSubmitResult with rateComment, but carries content and annoyRate where
     * rateComment carries score.
     */
    public void rateWithComment(Map<String, ?> dynamicParams, String token, long userId, String objectId, int subjectType, String content, int annoyRate, ApiResultListener<CommentRateSubmitResult> apiResultListener);

    /**
     * The listener receives an untyped JSONObject rather than a result class.
     */
    public void likeComment(Map<String, ?> dynamicParams, String token, long userId, String objectId, String commentId, ApiResultListener<JSONObject> apiResultListener);

    public void getLikeCount(Map<String, ?> dynamicParams, String token, long userId, String objectId, String subjectType, ApiResultListener<CommentLikeNumResult> apiResultListener);

    /**
     * The target is named by commentId and replyId Strings alone; no objectId is passed.
     */
    public void likeReply(Map<String, ?> dynamicParams, String token, long userId, String commentId, String replyId, ApiResultListener<CommentReplyLikeResult> apiResultListener);

    /**
     * Posts a new comment; beCommentId names the comment it answers.
     */
    public void submitComment(Map<String, ?> dynamicParams, String token, long userId, long beCommentId, String objectId, int subjectType, String content, ApiResultListener<CommentSubmitResult> apiResultListener);
}
