/*
 * Declares the forum and community operations: loading forums, topics, posts and members,
 * searching, publishing, editing and moderating posts, handling drafts, uploading images, and
 * reading user and fan data. Every method returns void and hands its outcome to the
 * ApiResultListener it is given. Some listeners receive the entity directly and others an
 * ApiResponse wrapping it, so a listener's generic type must match its declaration exactly. The
 * userId type varies between int and long. In every method with a varargs id list, that list comes
 * after the listener.
 */
package com.sylavio.core.api;

import android.os.Handler;

import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.MessageGlobalCounts;
import com.sylavio.model.entity.UserInfoItems;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.community.CommentId;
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

public interface ForumApi {
    /**
     * userId is an int here, but many methods below take it as a long.
     */
    void loadForum(int userId, long forumId, ApiResultListener<Forum> resultListener);

    /**
     * The result comes wrapped in ApiResponse, unlike loadForum, which receives its Forum
     * directly.
     */
    void searchTopics(int keywordType, int type, String keyword, long forumId, ApiResultListener<ApiResponse<MTopicResult>> resultListener);

    void loadTopics(int page, int pageSize, ApiResultListener<ApiResponse<MTopicResult>> resultListener);

    /**
     * checkCanComment takes the same postId with a long userId and wraps the same PostCanComment
     * in ApiResponse.
     */
    void loadPostCanComment(long postId, int userId, ApiResultListener<PostCanComment> resultListener);

    void loadPostDetail(long forumId, int userId, boolean isGroup, long postId, ApiResultListener<ApiResponse<PostDetail>> resultListener);

    /**
     * The ids to fetch are a varargs list placed after the listener, so the listener is not the
     * last argument.
     */
    void loadPostDetailByIds(long forumId, int userId, boolean isGroup, ApiResultListener<ApiResponse<PostDetail>> resultListener, long... id);

    void loadForumResult(long typeId, String extra, int userId, String typeStr, ApiResultListener<ApiResponse<ForumResult>> resultListener);

    /**
     * Same arguments as loadPosts plus a pageSize.
     */
    void loadPostsPage(int forumId, int userId, long lastId, int pageSize, ApiResultListener<PostList> resultListener);

    void loadPosts(int forumId, int userId, long lastId, ApiResultListener<PostList> resultListener);

    void loadTopicsByUser(int userId, int page, long forumId, ApiResultListener<ApiResponse<MTopicResult>> resultListener);

    void loadTopicPosts(int forumId, int userId, long lastId, int pageSize, ApiResultListener<PostList> resultListener);

    void loadForums(int userId, int parentId, int type, ApiResultListener<ForumList> resultListener);

    /**
     * Keyed by forumId rather than postId, yet it delivers the same PostCanComment type as
     * loadPostCanComment.
     */
    void checkCanPostComment(long forumId, long userId, ApiResultListener<PostCanComment> resultListener);

    /**
     * Pages by page number and delivers ApiResponse<MPostResult>, while loadPostsPage pages by
     * lastId and delivers PostList.
     */
    void loadPostList(long forumId, int page, int pageSize, int order, ApiResultListener<ApiResponse<MPostResult>> resultListener);

    void loadHomeFeed(ApiResultListener<ApiResponse> resultListener);

    void loadLatestPosts(ApiResultListener<PostList> resultListener);

    void loadHotPosts(int type, int topicId, long forumId, int userId, ApiResultListener<PostList> resultListener);

    /**
     * loadSortedPosts takes the same five values with type and forumId swapped, so positional
     * arguments must follow each order exactly.
     */
    void loadFilteredPosts(int page, int pageSize, int type, long forumId, int order, ApiResultListener<PostList> resultListener);

    void loadSortedPosts(int page, int pageSize, long forumId, int type, int order, ApiResultListener<PostList> resultListener);

    /**
     * The only post loader here that wraps PostList in ApiResponse; the others deliver PostList
     * directly.
     */
    void searchPosts(int page, int pageSize, String keyword, long forumId, ApiResultListener<ApiResponse<PostList>> resultListener);

    /**
     * typeId, extra and keyword are Strings here, and the post ids go in the trailing varargs.
     */
    void editPost(long forumId, String typeId, String extra, String keyword, ApiResultListener<ApiResponse> resultListener, long... id);

    void loadOperations(long forumId, long userId, int lastId, ApiResultListener<ApiResponse<ForumOperationList>> resultListener);

    void blockUser(long userId, ApiResultListener<ApiResponse> resultListener);

    void muteUser(long userId, ApiResultListener<ApiResponse> resultListener);

    void updatePost(long forumId, long userId, int typeId, String extra, ApiResultListener<BaseRespone> resultListener);

    /**
     * likePost, deletePost and favoritePost share this shape: one long and a raw ApiResponse
     * listener.
     */
    void likePost(long from, ApiResultListener<ApiResponse> resultListener);

    void loadPost(long typeId, ApiResultListener<ApiResponse<PostDetail>> resultListener);

    void loadPostsByUser(int userId, long lastId, int pageSize, ApiResultListener<PostList> resultListener);

    void loadForumsByType(int id, int type, ApiResultListener<ForumList> resultListener);

    void loadPostsByIds(long userId, ApiResultListener<ApiResponse> resultListener, long... id);

    void reportPost(long typeId, ApiResultListener<ApiResponse> resultListener);

    /**
     * Takes the images as a list and delivers a CommentId inside ApiResponse; extra ids follow the
     * listener.
     */
    void publishPost(int from, long userId, String extra, String typeId, List<ContributeImageItem> list, ApiResultListener<ApiResponse<CommentId>> resultListener, long... id);

    /**
     * removePost and the three draft methods each take only a String keyword and report a
     * BaseRespone.
     */
    void removePost(String keyword, ApiResultListener<BaseRespone> resultListener);

    /**
     * The only method here that takes an Android Handler; the images are passed as a list of
     * Strings.
     */
    void uploadImages(int typeId, int keyword, int userId, ArrayList<String> list, Handler handler, ApiResultListener<ContributeUploadImagesResult> resultListener);

    void loadDraft(String keyword, ApiResultListener<BaseRespone> resultListener);

    void deleteDraft(String keyword, ApiResultListener<BaseRespone> resultListener);

    void saveDraft(String keyword, ApiResultListener<BaseRespone> resultListener);

    void deletePost(long from, ApiResultListener<ApiResponse> resultListener);

    void favoritePost(long from, ApiResultListener<ApiResponse> resultListener);

    void followForum(long typeId, ApiResultListener<ApiResponse> resultListener);

    void unfollowForum(long id, ApiResultListener<ApiResponse> resultListener);

    /**
     * The listener receives a String-to-Long map inside ApiResponse, and the two lists hold
     * ContributeImageItem and BaseResources elements.
     */
    void publishWithResult(String id, boolean from, long typeId, int userId, String keyword, String extra, List<ContributeImageItem> list, List<BaseResources> list2, ApiResultListener<ApiResponse<Map<String, Long>>> resultListener);

    /**
     * Takes four lists: ContributeImageItem, two of BaseResources, and one of Integer values.
     */
    void publishTopicPost(String postId, long forumId, long fromId, int fromType, String typeId, String extra, List<ContributeImageItem> list, List<BaseResources> list2, List<Integer> list3, List<BaseResources> list4, ApiResultListener<ApiResponse> resultListener);

    void loadGroupMembers(long forumId, ApiResultListener<GroupMember> resultListener);

    void loadUserInfoItems(long userId, ApiResultListener<UserInfoItems> resultListener);

    /**
     * Adds quantity and offset to what loadUserInfoItems takes and delivers the same UserInfoItems
     * type.
     */
    void loadUserInfo(long userId, int quantity, int offset, ApiResultListener<UserInfoItems> resultListener);

    void loadRefResources(long typeId, ApiResultListener<RefResourceList> resultListener);

    void loadMessageCounts(ApiResultListener<ApiResponse<MessageGlobalCounts>> resultListener);

    void checkCommentStatus(long typeId, long user_id, ApiResultListener<CommentCheckEntity> resultListener);

    void checkCanComment(long postId, long userId, ApiResultListener<ApiResponse<PostCanComment>> resultListener);

    void loadVfansInfo(long userId, ApiResultListener<ApiResponse<VfansInfoResult>> resultListener);

    void loadVfansWorks(int from, int sort, long userId, ApiResultListener<ApiResponse<VfansWorkResult>> resultListener);

    /**
     * Paged by page number and pageSize, while loadVfansWorks takes from and sort instead.
     */
    void loadVfansMembers(long forumId, int page, int pageSize, ApiResultListener<ApiResponse<VfansMemberResult>> resultListener);
}
