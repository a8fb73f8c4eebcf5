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
 * Comment endpoints. Most calls wrap their result in ApiResponse, but postCommentReply and
 * reportComment return a bare BaseRespone.
 */
public interface CommentNetApi {

    /**
     * gameId is a long here, as in submitComment and checkComment; submitCommentRate and
     * submitCommentRateDetailed take gameId as an int.
     */
    ApiResponse<CommentFunctionStatus> getCommentFunctionStatus(Map<String, ?> params, String token, long gameId);

    /**
     * 获取评论列表
     */
    ApiResponse<CommentListResult> getCommentList(long gameId, int replyId, int page);

    /**
     * 提交评论
     */
    ApiResponse<CommentSubmitResult> submitComment(Map<String, ?> params, String token, long gameId, long actionType, String gameName, int rate, String content);

    /**
     * 提交评论评分
     */
    ApiResponse<CommentRateSubmitResult> submitCommentRate(Map<String, ?> params, String token, long id, String actionType, int gameId, int rate);

    /**
     * 提交评论评分(带详情)
     */
    ApiResponse<CommentRateSubmitResult> submitCommentRateDetailed(Map<String, ?> params, String token, long id, String actionType, int gameId, String subject, int rate);

    /**
     * 查询评论信息
     */
    ApiResponse<JSONObject> queryCommentInfo(Map<String, ?> params, String token, long id, String actionType, String target);

    /**
     * 提交评论回复
     */
    ApiResponse<CommentReplyResult> submitCommentReply(Map<String, ?> params, String token, long commentId, String replyId, String gameId, String content, String extend);

    /**
     * 点赞评论回复
     */
    ApiResponse<CommentReplyLikeResult> likeCommentReply(Map<String, ?> params, String token, long commentId, String replyId, String actionType);

    /**
     * 获取评论点赞数
     */
    ApiResponse<CommentLikeNumResult> getCommentLikeCount(Map<String, ?> params, String token, long commentId, String replyId, String rate);

    /**
     * 检查评论权限
     */
    ApiResponse<CommentCheckEntity> checkComment(long gameId);

    /**
     * 获取评论回复列表
     */
    ApiResponse<CommentReplyResult> getCommentReplies(long commentId, int page);

    /**
     * 在指定目标下发送评论回复
     */
    BaseRespone postCommentReply(Map<String, ?> params, String token, long commentId, long uid, long replyId, String toName, String str);

    /**
     * Unlike the other methods here, headers are typed Map<String, String>, and type is a long
     * passed after commentId.
     */
    BaseRespone reportComment(Map<String, String> headers, String token, long commentId, long type);
}
