/*
 * Declares client calls for community forums, groups, posts, comments, moderation and image
 * upload, with no implementation here. Most methods take a string-to-string map of extra request
 * parameters and return an ApiResponse. That ApiResponse is typed with the expected payload
 * entity, or left raw where the payload type is open. Paged listings usually take a page number
 * and page size pair, while some add a last id, a type filter or a status. Callers must follow
 * each signature's own argument order.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.MessageGlobalCounts;
import com.sylavio.model.entity.UserInfoItems;
import com.sylavio.model.entity.cloud.BaseRespone;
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

import java.util.List;
import java.util.Map;

/**
 * Parameter order varies between calls. extraParams usually comes first, fetchTopPosts and
 * publishComment take it second, and the moderation calls take their map last. Check each signature
 * before calling.
 */
public interface CommunityApi {

    /**
     * This call and the moderation calls return BaseRespone rather than ApiResponse, so callers
     * must handle both result types.
     */
    BaseRespone forbidUser(long userId, long tieId, int days, String reason, Map<String, String> params);

    /**
     * lockPost, pinPost, markPostBest and recommendPost share the same (tieId, params)
     * signature and return type. Calling the wrong one still compiles.
     */
    BaseRespone lockPost(String tieId, Map<String, String> params);

    /**
     * Takes no arguments at all, not even a parameter map, and returns a raw ApiResponse whose
     * payload type the caller must check.
     */
    ApiResponse fetchForbidReasons();

    /**
     * Like fetchHotPosts and fetchRandomHotPosts, this call takes no extraParams, so paging is set
     * only by page number and size.
     */
    ApiResponse<MTopicResult> fetchTopicPage(int pageNo, int pageSize);

    /**
     * forumType and type are both int, so only their position around the map and forumId keeps
     * them apart.
     */
    ApiResponse<PostList> fetchTopPosts(int forumType, Map<String,String> extraParams, long forumId,int type);

    /**
     * commentId must stay last as varargs, so a call with no ids passes an empty array; token and
     * imageList sit between content and those ids.
     */
    ApiResponse publishComment(int forumType, Map<String,String> extraParams, long tieId,
                            String content, String token, List<ContributeImageItem> imageList,
                            long... commentId);

    /**
     * No parameter map; kind, pageNum and pageSize are three adjacent ints told apart only by
     * position.
     */
    ApiResponse<MPostResult> fetchTopicPosts(long topicId,int kind,int pageNum,int pageSize);

    ApiResponse<MessageGlobalCounts> fetchGlobalCounts(Map<String, String> extraParams);

    ApiResponse<ForumList>   fetchForumList(Map<String, String> extraParams, int pageNo, int pageSize);

    /**
     * forumType comes before the paging pair here, whereas fetchGroupList takes its forumType
     * after pageNo and pageSize.
     */
    ApiResponse<PostList> fetchPostsByForum(Map<String, String> extraParams, int forumType, int pageNum, int pageSize, long tiebaId, int tieTypeId);

    ApiResponse<PostList> fetchGroupOwnerPosts(Map<String, String> extraParams, int pageNo, int pageSize, long groupId);

    ApiResponse<PostList> fetchPostsPaged(Map<String, String> extraParams, int pageNum, int pageSize, long tiebaId, int tieTypeId);

    /**
     * Same arguments as fetchPostsPaged with one extra trailing int, postStatus.
     */
    ApiResponse<PostList> fetchPostsFiltered(Map<String, String> extraParams, int pageNum, int pageSize, long tiebaId, int tieTypeId, int postStatus);

    /**
     * The keyword String comes before forumId, the only long argument.
     */
    ApiResponse<PostList> searchPosts(Map<String, String> extraParams, int pageNo, int pageSize, String keyword, long forumId);

    /**
     * Takes a page number but no page size, unlike the other paged calls in this interface.
     */
    ApiResponse<Forum> fetchForumInfo(Map<String, String> extraParams, int pageNo, long forumId);

    ApiResponse<PostDetail> fetchPostDetail(Map<String, String> extraParams, long postId);

    ApiResponse<FavoritePostList> fetchFavoritePosts(Map<String, String> extraParams, long userId, int targetType);

    ApiResponse<VfansMemberResult> fetchVfansMembers(Map<String, String> extraParams, long vfansId, int pageNo, int pageSize);

    /**
     * userId and lastId are both long, so passing them in the wrong order compiles
     * silently.
     */
    ApiResponse<PostList> fetchUserPosts(Map<String, String> extraParams, long userId, int pageNum, long lastId);

    /**
     * commentId is varargs after the boolean sort. A call with no trailing ids passes an empty
     * array.
     */
    ApiResponse<PostDetail> fetchPostDetailWithOptions(Map<String, String> extraParams, long tieId, int page, boolean sort, long... commentId);

    /**
     * Returns a raw ApiResponse, while checkCanEditGroup and checkCanSubmitPost return
     * ApiResponse<PostCanComment>; tieId and ownerId are both long.
     */
    ApiResponse checkCanComment(Map<String, String> extraParams, long tieId, long ownerId);

    ApiResponse<ForumOperationList> fetchForumOperations(Map<String, String> extraParams, long userId, long forumId, int type);

    /**
     * Returns the same PostDetail as fetchPostDetail, but puts userId before tieId and takes no
     * commentId varargs.
     */
    ApiResponse<PostDetail> fetchPostDetailByFlag(Map<String, String> extraParams, long userId, long tieId, int page, boolean sort);

    /**
     * selbezoToken and content are both Strings separated by the int type, so only position keeps
     * them apart.
     */
    ApiResponse<ForumResult> updateGroup(Map<String, String> extraParams, long forumId, String selbezoToken, int type, String content);

    /**
     * informTypes and validateCode are both Strings in that order, with optional commentId varargs
     * last.
     */
    ApiResponse reportPost(Map<String, String> extraParams, long tieId, String informTypes, String validateCode, long... commentId);

    /**
     * With no trailing ids, commentId arrives as an empty array; any ids follow tieId.
     */
    ApiResponse likePost(Map<String, String> extraParams, long tieId, long... commentId);

    /**
     * Eleven parameters in all, with the two add lists before the two delete lists.
     * deleteImageIdList holds Integer ids, while deleteVideoList holds whole BaseResources
     * objects.
     */
    ApiResponse editPost(Map<String, String> extraParams, String selbezoToken, long forumId, long postId,
                                         int subjectId, String title, String content,
                                         List<ContributeImageItem> imageItemList, List<BaseResources> videoList,
                                         List<Integer> deleteImageIdList, List<BaseResources> deleteVideoList);

    /**
     * The payload is a map from String to Long rather than an entity. isGroup sits between the
     * token and forumId, and the image and video lists use the same types as in editPost.
     */
    ApiResponse<Map<String, Long>> publishPost(Map<String, String> extraParams, String selbezoToken, boolean isGroup,
                                                long forumId, int subjectId, String title, String content,
                                                List<ContributeImageItem> imageItemList, List<BaseResources> videoList);

    BaseRespone pinPost(String tieId, Map<String, String> params);

    /**
     * Takes neither paging arguments nor a parameter map.
     */
    ApiResponse<PostList> fetchRandomHotPosts();

    ApiResponse<PostList> fetchHotPosts(int pageNo, int pageSize);

    ApiResponse<PostList> fetchFollowingPosts(Map<String, String> extraParams, int pageNo, int pageSize);

    ApiResponse<VfansWorkResult> fetchVfansWorks(Map<String, String> extraParams, int pageNum, int pageSize, long forumId);

    ApiResponse<PostList> fetchBestPosts(Map<String, String> extraParams, int pageNum, int pageSize, long tiebaId, int tieTypeId);

    ApiResponse<MTopicResult> searchTopics(Map<String, String> extraParams, int pageNum, int pageSize, String search, long forumId);

    /**
     * favoritePost and unfavoritePost share the (extraParams, tieId) signature and the raw return
     * type.
     */
    ApiResponse favoritePost(Map<String, String> extraParams, long tieId);

    ApiResponse<PostCanComment> checkCanEditGroup(Map<String, String> extraParams, long forumId, int type);

    /**
     * Returns UserInfoItems like fetchGroupManagers, but is paged by pageNum and pageSize while
     * fetchGroupManagers is not.
     */
    ApiResponse<UserInfoItems> fetchGroupBlackList(Map<String, String> extraParams, long forumId, int pageNum, int pageSize);

    ApiResponse<PostCanComment> checkCanSubmitPost(Map<String, String> extraParams, long forumId, long tieId);

    BaseRespone markPostBest(String tieId, Map<String, String> params);

    ApiResponse<MTopicResult> fetchForumTopics(Map<String, String> extraParams, int pageNum, int pageSize, long forumId);

    ApiResponse<PostList> fetchRecommendPosts(Map<String, String> extraParams, int pageNum, int pageSize, long tiebaId, int tieTypeId);

    /**
     * deleteReply and deleteReplyAsModerator take the same (extraParams, tieCmtId) arguments, and
     * deletePost and deletePostAsModerator both take tieId.
     */
    ApiResponse deleteReplyAsModerator(Map<String, String> extraParams, long tieCmtId);

    /**
     * Needs both the post id and the comment id, whereas deleteReply takes only tieCmtId.
     */
    ApiResponse<CommentCheckEntity> checkComment(Map<String, String> extraParams, long tieId, long tieCmtId);

    BaseRespone recommendPost(String tieId, Map<String, String> params);

    ApiResponse deletePost(Map<String, String> extraParams, long tieId);

    ApiResponse unfavoritePost(Map<String, String> extraParams, long tieId);

    ApiResponse deletePostAsModerator(Map<String, String> extraParams, long tieId);

    ApiResponse deleteReply(Map<String, String> extraParams, long tieCmtId);

    ApiResponse<RefResourceList> fetchReferencedResources(Map<String, String> extraParams, long tieId);

    ApiResponse<GroupMember> fetchGroupMember(Map<String, String> extraParams, long vfansId);

    /**
     * leaveGroup takes groupId while joinGroup takes forumId, both as long.
     */
    ApiResponse leaveGroup(Map<String, String> extraParams, long groupId);

    ApiResponse<UserInfoItems> fetchGroupManagers(Map<String, String> extraParams, long forumId);

    ApiResponse<VfansInfoResult> fetchVfansInfo(Map<String, String> extraParams, long vfansId);

    ApiResponse joinGroup(Map<String, String> extraParams, long forumId);

    /**
     * forumType comes after the paging pair here.
     */
    ApiResponse<ForumList> fetchGroupList(Map<String, String> extraParams, int pageNo, int pageSize, int forumType);

    /**
     * filePaths is a list of path Strings rather than ContributeImageItem objects, and type, width
     * and height are adjacent ints ordered only by position.
     */
    ApiResponse<ContributeUploadImagesResult> uploadImages(Map<String, String> extraParams, int type, int width, int height, List<String> filePaths);
}
