/*
 * Declares the community calls: post lists, post moderation, publishing and editing, comments,
 * favorites, forum and fan-group membership, and image upload. Every method returns void and
 * delivers its result through an ApiCallback2 typed to that result. Some results come wrapped in
 * ApiResponse, such as PostDetail and MTopicResult, while others arrive bare, such as PostList,
 * Forum and BaseRespone. Several methods end with an optional long... parameter (commentId or
 * replyId) placed after the callback, so callers can leave it out entirely.
 */
package com.sylavio.core.api;

import android.os.Handler;

import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.MessageGlobalCounts;
import com.sylavio.model.entity.UserInfoItems;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.community.CommentId;
import com.sylavio.model.entity.community.FavoritePostList;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.model.entity.community.ForumOperationList;
import com.sylavio.model.entity.community.ForumResult;
import com.sylavio.model.entity.community.GroupMember;
import com.sylavio.model.entity.community.MPostResult;
import com.sylavio.model.entity.community.MTopicResult;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostDetail;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.model.entity.community.RefResourceList;
import com.sylavio.model.entity.community.VfansInfoResult;
import com.sylavio.model.entity.community.VfansMemberResult;
import com.sylavio.model.entity.community.VfansWorkResult;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.result.ContributeUploadImagesResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Post ids are Strings for lockPost, pinPost, markPostBest and recommendPost, but longs for the
 * other post calls. A caller holding one kind must convert it to fit the method.
 */
public interface CommunityApi {
    /**
     * 按发布时间排列的帖子列表
     *
     *
     * @param forumId  社区ID
     * @param callback 获取结果回调
     */
    void getForumPosts(int forumType ,int page,int pageSize,long forumId ,int type, ApiCallback2<PostList> callback);

    /**
     * Reports a bare BaseRespone, as pinPost, markPostBest, recommendPost and forbidUser also do,
     * rather than an ApiResponse.
     */
    void lockPost(String postId, ApiCallback2<BaseRespone> callback);

    /**
     * Takes the same String id and BaseRespone callback as lockPost.
     */
    void pinPost(String postId, ApiCallback2<BaseRespone> callback);

    void markPostBest(String postId, ApiCallback2<BaseRespone> callback);

    /**
     * Takes the same String id and BaseRespone callback as lockPost.
     */
    void recommendPost(String postId, ApiCallback2<BaseRespone> callback);
    //发帖
    void publishPost(String selbezoToken, boolean isGroup, long forumId, int subjectId, String title, String content, List<ContributeImageItem> images, List<BaseResources> videoList, ApiCallback2<ApiResponse<Map<String, Long>>> callback);
    //发表评论
    void createComment(int forumType, long postId, String content, String token, List<ContributeImageItem> images, ApiCallback2<ApiResponse<CommentId>> callback, long... commentId);
    //推荐主题列表
    void getHotTopics(int page, int per_page, ApiCallback2<ApiResponse<MTopicResult>> callback);
    //置顶主题列表
    void getMTopics(int page, int per_page, long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback);
    //置顶帖列表
    void getMPost(long topicId, int kind, int page, int pageSize, ApiCallback2<ApiResponse<MPostResult>> callback);
    //用户发的帖子
    void getUserPosts(long userId, int page, long lastId, ApiCallback2<PostList> callback);
    //最新帖子列表
    void getNewPosts(int page, int per_page, long forumId, int type, ApiCallback2<PostList> callback);

    /**
     * Takes getNewPosts' arguments plus a trailing int filter. Because type and filter are
     * adjacent ints, swapping them still compiles.
     */
    void getPostsByFilter(int page, int per_page, long forumId, int type, int filter, ApiCallback2<PostList> callback);
    //热门帖子最新帖子
    void getHotPosts(int page, int per_page, ApiCallback2<PostList> callback);
    //推荐帖子列表
    void getRecommendPosts(int page, int per_page, long forumId, int type, ApiCallback2<PostList> callback);
    //关注人的帖子
    void getFollowPosts(int page, int per_page, ApiCallback2<PostList> callback);
    //随机热门帖子
    void getRandomHotPosts(ApiCallback2<PostList> callback);
    //帖子是否可以评论
    void getPostCanComment(long postId, long ownerId, ApiCallback2<ApiResponse<PostCanComment>> callback);
    //团长的帖子
    void getGroupOwnerPosts(int page, int pageSize, long groupId, ApiCallback2<PostList> callback);
    //帖子是否可以发布
    void getPostPermission(long forumId, long postId, ApiCallback2<PostCanComment> callback);
    //举报帖子
    void reportPost(long postId, String captchaSessionId, String informTypes, String validateCode, ApiCallback2<ApiResponse> callback, long... commentId);
    //收藏帖子
    void favoritePost(long id, ApiCallback2<ApiResponse> callback);
    //取消收藏
    void cancelFavor(long id, ApiCallback2<ApiResponse> callback);
    /**
     * Reports a raw ApiResponse with no type argument, so the callback gets no typed payload.
     */
    void deletePost(long id, ApiCallback2<ApiResponse> callback);
    //禁言用户
    void forbidUser(long userId, long postId, int days, String reason, ApiCallback2<BaseRespone> callback);
    //删除回复
    void deleteReply(long replyId, ApiCallback2<ApiResponse> callback);
    //管理员删除帖子
    void deletePostAsModerator(long postId, ApiCallback2<ApiResponse> callback);
    //置顶帖子列表
    void getTopPosts(int forumType, long forumId, int type, ApiCallback2<PostList> callback);
    //粉丝团黑名单
    void getGroupBlackList(long forumId, int page, int pageSize, ApiCallback2<UserInfoItems> callback);
    //粉丝团管理员
    void getGroupManagers(long forumId, ApiCallback2<UserInfoItems> callback);
    //获取论坛
    void getForum(int forumType, long forumId, ApiCallback2<Forum> callback);
    //获取forum mgr
    void getForumOperations(long userId, long forumId, int type, ApiCallback2<ApiResponse<ForumOperationList>> callback);
    //获取收藏列表
    void getFavoritePosts(long userId, int page, ApiCallback2<FavoritePostList> callback);
    //获取帖子
    void getPostDetail(long postId, int page, boolean ascending, long authorId, ApiCallback2<ApiResponse<PostDetail>> callback);
    //获取帖子
    void getPostDetailOpt(long postId, int page, boolean ascending, ApiCallback2<ApiResponse<PostDetail>> callback, long... commentId);
    //获取消息总数
    void getMessageCounts(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback);
    //获取帖子本身，不含回复
    void getPost(long id, ApiCallback2<ApiResponse<PostDetail>> callback);
    /**
     * The optional replyId comes after the callback, so liking the post itself passes only the id
     * and the callback.
     */
    void likePost(long id, ApiCallback2<ApiResponse> callback, long... replyId);
    /**
     * Its order (page, pageSize, forumId, type) differs from getTopPosts, which puts an int
     * forumType first and has no paging.
     */
    void getBestPosts(int page, int pageSize, long forumId, int type, ApiCallback2<PostList> callback);
    /**
     * page and pageSize are adjacent ints, so swapping them still compiles.
     */
    void getForumList(int page, int pageSize, ApiCallback2<ForumList> callback);
    //粉丝团列表
    void getVFansList(int page, int per_page, int type, ApiCallback2<ForumList> callback);
    //搜索
    void searchPosts(int page, int per_page, String keyword, long forumId, ApiCallback2<ApiResponse<PostList>> callback);

    /**
     * Takes the same arguments as searchPosts, but the callback receives an MTopicResult inside
     * ApiResponse instead of a PostList.
     */
    void getTopics(int page, int per_page, String keyword, long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback);

    /**
     * The token comes second, after forumId, whereas publishPost and editPost take it as their
     * first argument.
     */
    void updateGroup(long forumId, String selbezoToken, int type, String content, ApiCallback2<ApiResponse<ForumResult>> callback);

    /**
     * Shares the forumId and int type pair with updateGroup, and reports a bare PostCanComment as
     * getPostPermission does.
     */
    void checkCanEditGroup(long forumId, int type, ApiCallback2<PostCanComment> callback);

    /**
     * This is the only method here that also takes an android.os.Handler. Width and height are
     * adjacent ints, so the compiler does not check their order.
     */
    void uploadImages(int type, int width, int height, List<String> filePath, final Handler handler,
                      ApiCallback2<ContributeUploadImagesResult> callback);

    /**
     * 获取禁言理由
     * @param callback
     */
    void getForbidReasons(ApiCallback2<ApiResponse<String>> callback);

    /**
     * forumId and postId are adjacent longs, and videoList and deleteVideoList are both
     * List<BaseResources>, so a swapped argument still compiles.
     */
    void editPost(String selbezoToken,long forumId,long postId, int subjectId, String title, String content, List<ContributeImageItem> imageItemList, List<BaseResources> videoList,List<Integer> deleteImageIdList,List<BaseResources> deleteVideoList, ApiCallback2<ApiResponse> callback);

    /**
     * postId and replyId are adjacent longs, so the order must be kept by hand.
     */
    void checkComment(long postId, long replyId, ApiCallback2<CommentCheckEntity> callback);

    /**
     * Takes only the forumId and reports an untyped ApiResponse. leaveGroup has the same shape.
     */
    void joinGroup(long forumId, ApiCallback2<ApiResponse> callback);

    void leaveGroup(long forumId, ApiCallback2<ApiResponse> callback);

    /**
     * Keyed by the same forumId as joinGroup and leaveGroup, but reports a bare GroupMember.
     */
    void getGroupMember(long forumId, ApiCallback2<GroupMember> callback);

    /**
     * Keyed by a groupId rather than a forumId. Paging comes after the id here, while
     * getVfansWorks puts page and pageSize first.
     */
    void getVfansMembers(long  groupId, int page, int pageSize, ApiCallback2<ApiResponse<VfansMemberResult>> callback);

    /**
     * Takes the same groupId as getVfansMembers and reports VfansInfoResult inside ApiResponse.
     */
    void getVfansInfo(long groupId, ApiCallback2<ApiResponse<VfansInfoResult>> callback);

    /**
     * page comes before pageSize, and both are ints.
     */
    void getVfansWorks(int page, int pageSize, long groupId, ApiCallback2<ApiResponse<VfansWorkResult>> callback);

    /**
     * Has the same long replyId and untyped ApiResponse callback as deleteReply.
     */
    void deleteReplyAsModerator(long replyId, ApiCallback2<ApiResponse> callback);

    /**
     * Reports a bare RefResourceList, not one wrapped in ApiResponse.
     */
    void getRefResources(long postId, ApiCallback2<RefResourceList> callback);
}
