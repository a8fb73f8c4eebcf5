package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.sylavio.core.api.ApiResultListener;
import com.sylavio.core.api.ForumApi;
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
import com.sylavio.netapi.impl.CommunityApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ForumApi over CommunityApiImpl, delivered like CommunityApiClient: listeners typed with
 * ApiResponse or BaseRespone get the whole reply, the others the payload of a successful reply.
 */
public class ForumApiClient implements ForumApi {

    private Context context;

    private com.sylavio.netapi.CommunityApi api;

    public ForumApiClient(Context context) {
        this.context = context;
        this.api = new CommunityApiImpl();
    }

    /**
     * Every entry of the "user_cookie" preferences file, read on the worker thread of each call.
     */
    public Map<String, String> getCookies() {
        SharedPreferences prefs = context.getSharedPreferences("user_cookie", Context.MODE_PRIVATE);
        return prefs == null ? null : (Map<String, String>) prefs.getAll();
    }

    private Map<String, String> withSession(String sessionId) {
        Map<String, String> cookies = new HashMap<>();
        Map<String, String> stored = getCookies();
        if (stored != null) {
            cookies.putAll(stored);
        }
        cookies.put("UDBSESSIONID", sessionId);
        return cookies;
    }

    @Override
    public void loadForum(final int userId, final long forumId, ApiResultListener<Forum> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<Forum>>() {
            @Override
            ApiResponse<Forum> load() {
                return api.fetchForumInfo(getCookies(), userId, forumId);
            }
        }, resultListener);
    }

    @Override
    public void searchTopics(final int keywordType, final int type, final String keyword, final long forumId, ApiResultListener<ApiResponse<MTopicResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.searchTopics(getCookies(), keywordType, type, keyword, forumId);
            }
        }, resultListener);
    }

    @Override
    public void loadTopics(final int page, final int pageSize, ApiResultListener<ApiResponse<MTopicResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.fetchTopicPage(page, pageSize);
            }
        }, resultListener);
    }

    @Override
    public void loadPostCanComment(final long postId, final int userId, ApiResultListener<PostCanComment> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.checkCanComment(getCookies(), postId, userId);
            }
        }, resultListener);
    }

    @Override
    public void loadPostDetail(final long forumId, final int userId, final boolean isGroup, final long postId, ApiResultListener<ApiResponse<PostDetail>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                return api.fetchPostDetailByFlag(getCookies(), postId, forumId, userId, isGroup);
            }
        }, resultListener);
    }

    @Override
    public void loadPostDetailByIds(final long forumId, final int userId, final boolean isGroup, ApiResultListener<ApiResponse<PostDetail>> resultListener, final long... id) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                return api.fetchPostDetailWithOptions(getCookies(), forumId, userId, isGroup, id);
            }
        }, resultListener);
    }

    @Override
    public void loadForumResult(final long typeId, final String extra, final int userId, final String typeStr, ApiResultListener<ApiResponse<ForumResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<ForumResult>>() {
            @Override
            ApiResponse<ForumResult> load() {
                return api.createForum(getCookies(), typeId, extra, userId, typeStr);
            }
        }, resultListener);
    }

    @Override
    public void loadPostsPage(final int forumId, final int userId, final long lastId, final int pageSize, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsPaged(getCookies(), forumId, userId, lastId, pageSize);
            }
        }, resultListener);
    }

    @Override
    public void loadPosts(final int forumId, final int userId, final long lastId, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchUserPosts(getCookies(), forumId, userId, lastId);
            }
        }, resultListener);
    }

    @Override
    public void loadTopicsByUser(final int userId, final int page, final long forumId, ApiResultListener<ApiResponse<MTopicResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.fetchTopicDetail(getCookies(), userId, page, forumId);
            }
        }, resultListener);
    }

    @Override
    public void loadTopicPosts(final int forumId, final int userId, final long lastId, final int pageSize, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsByTag(getCookies(), forumId, userId, lastId, pageSize);
            }
        }, resultListener);
    }

    /**
     * type 2 lists the groups, like the forumType 2 paths of CommunityApiImpl; any other type lists
     * the forums.
     */
    @Override
    public void loadForums(final int userId, final int parentId, final int type, ApiResultListener<ForumList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ForumList>>() {
            @Override
            ApiResponse<ForumList> load() {
                return type == 2 ? api.fetchGroupList(getCookies(), userId, parentId) : api.fetchForumList(getCookies(), userId, parentId);
            }
        }, resultListener);
    }

    @Override
    public void checkCanPostComment(final long forumId, final long userId, ApiResultListener<PostCanComment> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.checkCanCommentOnPost(getCookies(), forumId, userId);
            }
        }, resultListener);
    }

    @Override
    public void loadPostList(final long forumId, final int page, final int pageSize, final int order, ApiResultListener<ApiResponse<MPostResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MPostResult>>() {
            @Override
            ApiResponse<MPostResult> load() {
                return api.fetchMyPostResult(forumId, page, pageSize, order);
            }
        }, resultListener);
    }

    @Override
    public void loadHomeFeed(ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchHomeFeed();
            }
        }, resultListener);
    }

    @Override
    public void loadLatestPosts(ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchRecommendPosts();
            }
        }, resultListener);
    }

    @Override
    public void loadHotPosts(final int type, final int topicId, final long forumId, final int userId, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsSorted(getCookies(), type, topicId, forumId, userId);
            }
        }, resultListener);
    }

    @Override
    public void loadFilteredPosts(final int page, final int pageSize, final int type, final long forumId, final int order, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsByForum(getCookies(), page, pageSize, type, forumId, order);
            }
        }, resultListener);
    }

    @Override
    public void loadSortedPosts(final int page, final int pageSize, final long forumId, final int type, final int order, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsFiltered(getCookies(), page, pageSize, forumId, type, order);
            }
        }, resultListener);
    }

    @Override
    public void searchPosts(final int page, final int pageSize, final String keyword, final long forumId, ApiResultListener<ApiResponse<PostList>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.searchPosts(getCookies(), page, pageSize, keyword, forumId);
            }
        }, resultListener);
    }

    /**
     * typeId is the UDBSESSIONID of the captcha image, sent as that cookie, as in
     * CommunityApiClient.updatePost.
     */
    @Override
    public void editPost(final long forumId, final String typeId, final String extra, final String keyword, ApiResultListener<ApiResponse> resultListener, final long... id) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.updatePostContent(withSession(typeId), forumId, extra, keyword, id);
            }
        }, resultListener);
    }

    @Override
    public void loadOperations(final long forumId, final long userId, final int lastId, ApiResultListener<ApiResponse<ForumOperationList>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<ForumOperationList>>() {
            @Override
            ApiResponse<ForumOperationList> load() {
                return api.fetchForumOperations(getCookies(), forumId, userId, lastId);
            }
        }, resultListener);
    }

    @Override
    public void blockUser(final long userId, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchReplyList(getCookies(), userId);
            }
        }, resultListener);
    }

    @Override
    public void muteUser(final long userId, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchFollowStatus(getCookies(), userId);
            }
        }, resultListener);
    }

    @Override
    public void updatePost(final long forumId, final long userId, final int typeId, final String extra, ApiResultListener<BaseRespone> resultListener) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.sendSignedPost(forumId, userId, typeId, extra, getCookies());
            }
        }, resultListener);
    }

    @Override
    public void likePost(final long from, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchBlockStatus(getCookies(), from);
            }
        }, resultListener);
    }

    @Override
    public void loadPost(final long typeId, ApiResultListener<ApiResponse<PostDetail>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                return api.fetchPostDetail(getCookies(), typeId);
            }
        }, resultListener);
    }

    @Override
    public void loadPostsByUser(final int userId, final long lastId, final int pageSize, ApiResultListener<PostList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostListByType(userId, getCookies(), lastId, pageSize);
            }
        }, resultListener);
    }

    @Override
    public void loadForumsByType(final int id, final int type, ApiResultListener<ForumList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ForumList>>() {
            @Override
            ApiResponse<ForumList> load() {
                return api.fetchForumList(getCookies(), id, type);
            }
        }, resultListener);
    }

    @Override
    public void loadPostsByIds(final long userId, ApiResultListener<ApiResponse> resultListener, final long... id) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.deletePosts(getCookies(), userId, id);
            }
        }, resultListener);
    }

    @Override
    public void reportPost(final long typeId, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchNotificationSettings(getCookies(), typeId);
            }
        }, resultListener);
    }

    @Override
    public void publishPost(final int from, final long userId, final String extra, final String typeId, final List<ContributeImageItem> list, ApiResultListener<ApiResponse<CommentId>> resultListener, final long... id) {
        RemoteCall.whole(new RemoteCall<ApiResponse<CommentId>>() {
            @Override
            ApiResponse<CommentId> load() {
                return api.publishPost(from, getCookies(), userId, extra, typeId, list, id);
            }
        }, resultListener);
    }

    @Override
    public void removePost(final String keyword, ApiResultListener<BaseRespone> resultListener) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.sendRawGet(keyword, getCookies());
            }
        }, resultListener);
    }

    @Override
    public void uploadImages(final int typeId, final int keyword, final int userId, final ArrayList<String> list, final Handler handler, ApiResultListener<ContributeUploadImagesResult> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ContributeUploadImagesResult>>() {
            @Override
            ApiResponse<ContributeUploadImagesResult> load() {
                return api.uploadImages(getCookies(), typeId, keyword, userId, list);
            }
        }, resultListener);
    }

    @Override
    public void loadDraft(final String keyword, ApiResultListener<BaseRespone> resultListener) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.sendRawPost(keyword, getCookies());
            }
        }, resultListener);
    }

    @Override
    public void deleteDraft(final String keyword, ApiResultListener<BaseRespone> resultListener) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.sendRawDelete(keyword, getCookies());
            }
        }, resultListener);
    }

    @Override
    public void saveDraft(final String keyword, ApiResultListener<BaseRespone> resultListener) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.sendRawPut(keyword, getCookies());
            }
        }, resultListener);
    }

    @Override
    public void deletePost(final long from, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchUserBadges(getCookies(), from);
            }
        }, resultListener);
    }

    @Override
    public void favoritePost(final long from, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchTopicFollowers(getCookies(), from);
            }
        }, resultListener);
    }

    @Override
    public void followForum(final long typeId, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchMemberRole(getCookies(), typeId);
            }
        }, resultListener);
    }

    @Override
    public void unfollowForum(final long id, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.fetchPostStatus(getCookies(), id);
            }
        }, resultListener);
    }

    @Override
    public void publishWithResult(final String id, final boolean from, final long typeId, final int userId, final String keyword, final String extra, final List<ContributeImageItem> list, final List<BaseResources> list2, ApiResultListener<ApiResponse<Map<String, Long>>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<Map<String, Long>>>() {
            @Override
            ApiResponse<Map<String, Long>> load() {
                return api.uploadPostAttachments(getCookies(), id, from, typeId, userId, keyword, extra, list, list2);
            }
        }, resultListener);
    }

    @Override
    public void publishTopicPost(final String postId, final long forumId, final long fromId, final int fromType, final String typeId, final String extra, final List<ContributeImageItem> list, final List<BaseResources> list2, final List<Integer> list3, final List<BaseResources> list4, ApiResultListener<ApiResponse> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.publishTopicPost(getCookies(), postId, forumId, fromId, fromType, typeId, extra, list, list2, list3, list4);
            }
        }, resultListener);
    }

    @Override
    public void loadGroupMembers(final long forumId, ApiResultListener<GroupMember> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<GroupMember>>() {
            @Override
            ApiResponse<GroupMember> load() {
                return api.fetchGroupMember(getCookies(), forumId);
            }
        }, resultListener);
    }

    @Override
    public void loadUserInfoItems(final long userId, ApiResultListener<UserInfoItems> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<UserInfoItems>>() {
            @Override
            ApiResponse<UserInfoItems> load() {
                return api.fetchUserProfileItems(getCookies(), userId);
            }
        }, resultListener);
    }

    @Override
    public void loadUserInfo(final long userId, final int quantity, final int offset, ApiResultListener<UserInfoItems> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<UserInfoItems>>() {
            @Override
            ApiResponse<UserInfoItems> load() {
                return api.fetchUserInfoItems(getCookies(), userId, quantity, offset);
            }
        }, resultListener);
    }

    @Override
    public void loadRefResources(final long typeId, ApiResultListener<RefResourceList> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<RefResourceList>>() {
            @Override
            ApiResponse<RefResourceList> load() {
                return api.fetchReferencedResources(getCookies(), typeId);
            }
        }, resultListener);
    }

    @Override
    public void loadMessageCounts(ApiResultListener<ApiResponse<MessageGlobalCounts>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MessageGlobalCounts>>() {
            @Override
            ApiResponse<MessageGlobalCounts> load() {
                return api.fetchGlobalCounts(getCookies());
            }
        }, resultListener);
    }

    @Override
    public void checkCommentStatus(final long typeId, final long user_id, ApiResultListener<CommentCheckEntity> resultListener) {
        RemoteCall.payload(new RemoteCall<ApiResponse<CommentCheckEntity>>() {
            @Override
            ApiResponse<CommentCheckEntity> load() {
                return api.checkComment(getCookies(), typeId, user_id);
            }
        }, resultListener);
    }

    @Override
    public void checkCanComment(final long postId, final long userId, ApiResultListener<ApiResponse<PostCanComment>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.likePost(getCookies(), postId, userId);
            }
        }, resultListener);
    }

    @Override
    public void loadVfansInfo(final long userId, ApiResultListener<ApiResponse<VfansInfoResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansInfoResult>>() {
            @Override
            ApiResponse<VfansInfoResult> load() {
                return api.fetchVfansInfo(getCookies(), userId);
            }
        }, resultListener);
    }

    @Override
    public void loadVfansWorks(final int from, final int sort, final long userId, ApiResultListener<ApiResponse<VfansWorkResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansWorkResult>>() {
            @Override
            ApiResponse<VfansWorkResult> load() {
                return api.fetchVfansWorks(getCookies(), from, sort, userId);
            }
        }, resultListener);
    }

    @Override
    public void loadVfansMembers(final long forumId, final int page, final int pageSize, ApiResultListener<ApiResponse<VfansMemberResult>> resultListener) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansMemberResult>>() {
            @Override
            ApiResponse<VfansMemberResult> load() {
                return api.fetchVfansMembers(getCookies(), forumId, page, pageSize);
            }
        }, resultListener);
    }
}
