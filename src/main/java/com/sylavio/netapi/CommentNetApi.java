/*
 * Declares the comment, rating, reply, like and report calls, and each call returns its result
 * directly with no callback parameter. Most methods take a params map, a token and a userId first,
 * followed by their own arguments. getCommentList, checkComment and getCommentReplies take only
 * ids and, for the lists, a page number, with no token or userId. Ids are not typed alike: the
 * object id is a long in getCommentList but a String in the submit methods and likeComment.
 * subjectType is an int except in getCommentLikeCount, where it is a String. likeComment returns
 * an untyped JSONObject, so its caller has to read fields by name.
 */
package com.sylavio.netapi;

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

import org.json.JSONObject;

/**
 * Comment endpoints. Most calls wrap their result in ApiResponse, but reportComment and
 * deleteComment return a bare BaseRespone.
 */
public interface CommentNetApi {

    /**
     * Takes only the common params, token and userId, with no object id or subject id.
     */
    ApiResponse<CommentFunctionStatus> getCommentFunctionStatus(Map<String, ?> params, String token, long userId);

    /**
     * 获取评论列表
     */
    ApiResponse<CommentListResult> getCommentList(long objectId, int subjectType, int page);

    /**
     * 提交评论
     */
    ApiResponse<CommentSubmitResult> submitComment(Map<String, ?> params, String token, long userId, long beCommentId, String objectId, int subjectType, String content);

    /**
     * 提交评论评分
     */
    ApiResponse<CommentRateSubmitResult> submitCommentRate(Map<String, ?> params, String token, long userId, String objectId, int subjectType, int score);

    /**
     * 提交评论评分(带详情)
     */
    ApiResponse<CommentRateSubmitResult> submitCommentRateDetailed(Map<String, ?> params, String token, long userId, String objectId, int subjectType, String content, int annoyRate);

    /**
     * 点赞评论
     */
    ApiResponse<JSONObject> likeComment(Map<String, ?> params, String token, long userId, String objectId, String commentId);

    /**
     * 提交评论回复
     */
    ApiResponse<CommentReplyResult> submitCommentReply(Map<String, ?> params, String token, long userId, String objectId, String commentId, String beReplyId, String content);

    /**
     * 点赞评论回复
     */
    ApiResponse<CommentReplyLikeResult> likeCommentReply(Map<String, ?> params, String token, long userId, String commentId, String replyId);

    /**
     * 获取评论点赞数
     */
    ApiResponse<CommentLikeNumResult> getCommentLikeCount(Map<String, ?> params, String token, long userId, String objectId, String subjectType);

    /**
     * 检查评论权限
     */
    ApiResponse<CommentCheckEntity> checkComment(long commentId);

    /**
     * 获取评论回复列表
     */
    ApiResponse<CommentReplyResult> getCommentReplies(long commentId, int page);

    /**
     * 举报评论或回复
     */
    BaseRespone reportComment(Map<String, ?> params, String token, long userId, long commentId, long replyId, String informTypes, String validateCode);

    /**
     * Unlike the other methods here, headers are typed Map<String, String>.
     */
    BaseRespone deleteComment(Map<String, String> headers, String token, long userId, long commentId);
}
