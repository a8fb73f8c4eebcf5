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
 * Parameter order varies between calls. extraParams usually comes first, fetchPostListByType and
 * publishPost take it second, and the url-based calls take their map last. Check each signature
 * before calling.
 */
public interface CommunityApi {

    /**
     * This call and the url-based calls return BaseRespone rather than ApiResponse, so callers
     * must handle both result types.
     */
    BaseRespone sendSignedPost(long t, long id, int what, String body, Map<String, String> params);

    /**
     * sendRawGet, sendRawPost, sendRawDelete and sendRawPut share the same (url, params)
     * signature and return type. Calling the wrong one still compiles.
     */
    BaseRespone sendRawGet(String url, Map<String, String> params);

    /**
     * Raw ApiResponse: the payload type is unchecked, and callers must cast whatever it holds.
     */
    ApiResponse fetchHomeFeed();

    ApiResponse<MTopicResult> fetchTopicPage(int pageNo, int pageSize);

    ApiResponse<PostList> fetchPostListByType(int postType, Map<String,String> extraParams, long userId,int isPost);

    /**
     * links is varargs, so it may be left out, which passes an empty array. It has to stay the
     * last parameter.
     */
    ApiResponse publishPost(int postSource, Map<String,String> extraParams, long targetUserId,
                            String title, String textContentHtml, List<ContributeImageItem> itemList,
                            long... links);

    ApiResponse<MPostResult> fetchMyPostResult(long uid,int status,int wantId1,int wantId2);

    ApiResponse<MessageGlobalCounts> fetchGlobalCounts(Map<String, String> extraParams);

    ApiResponse<ForumList>   fetchForumList(Map<String, String> extraParams, int pageNo, int pageSize);

    /**
     * forumId is an int here but a long in fetchPostsPaged, fetchPostsFiltered and searchPosts.
     * Ids above Integer.MAX_VALUE cannot be passed through this call.
     */
    ApiResponse<PostList> fetchPostsByForum(Map<String, String> extraParams, int pageNo, int pageSize, int forumId, long fid, int orderBy);

    ApiResponse<PostList> fetchUserPosts(Map<String, String> extraParams, int pageNo, int pageSize, long userId);

    ApiResponse<PostList> fetchPostsPaged(Map<String, String> extraParams, int pageNo, int pageSize, long forumId, int searchType);

    ApiResponse<PostList> fetchPostsFiltered(Map<String, String> extraParams, int pageNo, int pageSize, long forumId, int displayType, int filterType);

    ApiResponse<PostList> searchPosts(Map<String, String> extraParams, int pageNo, int pageSize, String keyword, long forumId);

    ApiResponse<Forum> fetchForumInfo(Map<String, String> extraParams, int pageNo, long forumId);

    ApiResponse<PostDetail> fetchPostDetail(Map<String, String> extraParams, long postId);

    ApiResponse<FavoritePostList> fetchFavoritePosts(Map<String, String> extraParams, long userId, int targetType);

    ApiResponse<VfansMemberResult> fetchVfansMembers(Map<String, String> extraParams, long vfansId, int pageNo, int pageSize);

    /**
     * orProfileId and search_uid are both long, so passing them in the wrong order compiles
     * silently.
     */
    ApiResponse<PostList> fetchVfansPosts(Map<String, String> extraParams, long orProfileId, int pageNo, long search_uid);

    /**
     * ids is varargs after the boolean ascending. A call with no trailing ids passes an empty
     * array.
     */
    ApiResponse<PostDetail> fetchPostDetailWithOptions(Map<String, String> extraParams, long postId, int pageNo, boolean ascending, long... ids);

    ApiResponse likePost(Map<String, String> extraParams, long postId, long userId);

    ApiResponse<ForumOperationList> fetchForumOperations(Map<String, String> extraParams, long forumId, long userId, int type);

    ApiResponse<PostDetail> fetchPostDetailByFlag(Map<String, String> extraParams, long postId, long replyId, int pageNo, boolean ascending);

    /**
     * type is a String here, while other calls in this interface take numeric type codes.
     */
    ApiResponse<ForumResult> createForum(Map<String, String> extraParams, long forumId, String keyword, int pageNo, String type);

    ApiResponse updatePostContent(Map<String, String> extraParams, long postId, String title, String content, long... ids);

    /**
     * postIds is varargs, so a call with no ids compiles and passes an empty array.
     */
    ApiResponse deletePosts(Map<String, String> extraParams, long userId, long... postIds);

    /**
     * Several adjacent parameters share a type: content, title and textContentHtml are all String,
     * forumId and postId are both long, and resources and extraResources are both
     * List<BaseResources>. Order is checked only by position.
     */
    ApiResponse publishTopicPost(Map<String, String> extraParams, String content, long forumId, long postId,
                                         int type, String title, String textContentHtml,
                                         List<ContributeImageItem> images, List<BaseResources> resources,
                                         List<Integer> resourceTypes, List<BaseResources> extraResources);

    /**
     * This is the only call here whose payload is a map. Keys are plain strings, so a missing key
     * is not caught at compile time.
     */
    ApiResponse<Map<String, Long>> uploadPostAttachments(Map<String, String> extraParams, String content, boolean isDraft,
                                                long forumId, int type, String title, String textContentHtml,
                                                List<ContributeImageItem> images, List<BaseResources> resources);

    BaseRespone sendRawPost(String url, Map<String, String> params);

    ApiResponse<PostList> fetchRecommendPosts();

    ApiResponse<PostList> fetchHotPosts(int pageNo, int pageSize);

    ApiResponse<PostList> fetchFollowingPosts(Map<String, String> extraParams, int pageNo, int pageSize);

    ApiResponse<VfansWorkResult> fetchVfansWorks(Map<String, String> extraParams, int pageNo, int pageSize, long search_uid);

    ApiResponse<PostList> fetchPostsByTag(Map<String, String> extraParams, int pageNo, int pageSize, long tags, int postRes);

    ApiResponse<MTopicResult> searchTopics(Map<String, String> extraParams, int pageNo, int pageSize, String searchres, long search_uid);

    ApiResponse fetchTopicFollowers(Map<String, String> extraParams, long search_uid);

    ApiResponse<PostCanComment> checkCanComment(Map<String, String> extraParams, long status, int wantId1);

    ApiResponse<UserInfoItems> fetchUserInfoItems(Map<String, String> extraParams, long orProfileId, int status, int wantId2);

    ApiResponse<PostCanComment> checkCanCommentOnPost(Map<String, String> extraParams, long postId, long replyId);

    BaseRespone sendRawDelete(String url, Map<String, String> params);

    ApiResponse<MTopicResult> fetchTopicDetail(Map<String, String> extraParams, int wantId1, int wantId2, long status);

    ApiResponse<PostList> fetchPostsSorted(Map<String, String> extraParams, int pageNo, int pageSize, long search_uid, int isAtt);

    ApiResponse fetchNotificationSettings(Map<String, String> extraParams, long userId);

    ApiResponse<CommentCheckEntity> checkComment(Map<String, String> extraParams, long orProfileId, long userId2);

    BaseRespone sendRawPut(String url, Map<String, String> params);

    ApiResponse fetchUserBadges(Map<String, String> extraParams, long userId);

    ApiResponse fetchReplyList(Map<String, String> extraParams, long orProfileId);

    ApiResponse fetchBlockStatus(Map<String, String> extraParams, long worksid);

    ApiResponse fetchFollowStatus(Map<String, String> extraParams, long postId);

    ApiResponse<RefResourceList> fetchReferencedResources(Map<String, String> extraParams, long postId);

    ApiResponse<GroupMember> fetchGroupMember(Map<String, String> extraParams, long vfansId);

    ApiResponse fetchPostStatus(Map<String, String> extraParams, long postId);

    ApiResponse<UserInfoItems> fetchUserProfileItems(Map<String, String> extraParams, long orProfileId);

    ApiResponse<VfansInfoResult> fetchVfansInfo(Map<String, String> extraParams, long vfansId);

    ApiResponse fetchMemberRole(Map<String, String> extraParams, long vfansId);

    ApiResponse<ForumList> fetchGroupList(Map<String, String> extraParams, int pageNo, int pageSize, int forumType);

    ApiResponse<ContributeUploadImagesResult> uploadImages(Map<String, String> extraParams, int type, int width, int height, List<String> filePaths);
}
