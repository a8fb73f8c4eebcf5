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
     * Reads like this take no token or dynamicParams and report through ApiResponseCallback, which
     * passes the wrapper.
     */
    public void loadComments(long objId, int page, int pageSize, ApiResponseCallback<CommentListResult> apiResponseCallback);

    /**
     * Unlike loadComments, there is no page size parameter here.
     */
    public void loadReplies(long floorId, int page, ApiResponseCallback<CommentReplyResult> apiResponseCallback);

    /**
     * Writes take dynamicParams and a token ahead of the ids and report through ApiResultListener.
     */
    public void replyToComment(Map<String, ?> dynamicParams, String token, long commentId, String content, String extra, String type, String reason, ApiResultListener<CommentReplyResult> apiResultListener);

    /**
     * The listener uses the raw ApiResponse type, so the payload is untyped.
     */
    public void removeComment(Map<String, ?> dynamicParams, String token, long commentId, ApiResultListener<ApiResponse> apiResultListener);

    public void addComment(Map<String, ?> dynamicParams, String token, long objId, long fromId, long toId,  String content, String extra, ApiResultListener<BaseRespone> apiResultListener);

    public void checkComment(long objId, ApiResultListener<CommentCheckEntity> apiResultListener);

    /**
     * The only call here whose dynamicParams must be Map<String, String> rather than Map<String,
     * ?>.
     */
    public void deleteComment(Map<String, String> dynamicParams, String token, long objId, long commentId, ApiResultListener<BaseRespone> apiResultListener);

    public void rateComment(Map<String, ?> dynamicParams, String token, long objId, String content, int rate, int rateUserId, ApiResultListener<CommentRateSubmitResult> apiResultListener);

    public void rateReply(Map<String, ?> dynamicParams, String token, long objId, String content, int scoreKey, String scoreValue, int rateUserId, ApiResultListener<CommentRateSubmitResult> apiResultListener);

    public void reportComment(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, ApiResultListener<JSONObject> apiResultListener);

    public void likeComment(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, ApiResultListener<CommentLikeNumResult> apiResultListener);

    public void likeReply(Map<String, ?> dynamicParams, String token, long objId, String content, String scoreValue, ApiResultListener<CommentReplyLikeResult> apiResultListener);

    /**
     * A reply call separate from replyToComment, adding a toId and an int isAnonymous.
     */
    public void submitReply(Map<String, ?> dynamicParams, String token, long commentId, long toId, String content, int isAnonymous, String extra, ApiResultListener<CommentSubmitResult> apiResultListener);
}
