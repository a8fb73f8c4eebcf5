/*
 * Turns each CommunityApi method into one request on a com.sylavio.netapi client. Each method
 * wraps the request in an anonymous RemoteCall whose load performs it, then passes that call and
 * the screen's callback to RemoteCall.payload or RemoteCall.whole. payload is used where the
 * callback type is a bare entity such as PostList or Forum, and whole is used where it is
 * ApiResponse or BaseRespone. Most load methods read the cookies afresh through getCookies, so
 * cookies written to the preferences between calls reach the next request. reportPost is the only
 * method that adds a session cookie through withSession. Five calls send no cookies at all:
 * getHotTopics, getMPost, getHotPosts, getRandomHotPosts and getForbidReasons.
 */
package com.sylavio.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.CommunityApi;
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
import com.sylavio.netapi.impl.CommunityApiImpl;
import com.sylavio.netapi.response.ApiResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CommunityApi over CommunityApiImpl. Each call runs as a RemoteCall with the cookies stored in
 * the "user_cookie" preferences. Callbacks typed with ApiResponse or BaseRespone get the whole
 * reply and read its code themselves; the others get the payload of a successful reply only.
 */
public class CommunityApiClient implements CommunityApi {

    /**
     * Used only to open the user_cookie preferences; no other method reads it.
     */
    private Context context;

    /**
     * A single implementation, created in the constructor, shared by every request; it is written
     * fully qualified because this class implements the other CommunityApi, from
     * com.sylavio.core.api.
     */
    private com.sylavio.netapi.CommunityApi api;

    public CommunityApiClient(Context context) {
        this.context = context;
        this.api = new CommunityApiImpl();
    }

    /**
     * Every entry of the "user_cookie" preferences file, read on the worker thread of each call.
     */
    public Map<String, String> getCookies() {
        // Opened on every call rather than cached, so each request picks up the entries as they
        // stand at that moment.
        SharedPreferences prefs = context.getSharedPreferences("user_cookie", Context.MODE_PRIVATE);
        // The map from getAll is cast to String values as it is; callers get every entry in the
        // file, not a chosen subset.
        return prefs == null ? null : (Map<String, String>) prefs.getAll();
    }

    private Map<String, String> withSession(String sessionId) {
        // A fresh map, so that adding the session key leaves the map returned by getCookies
        // untouched.
        Map<String, String> cookies = new HashMap<>();
        Map<String, String> stored = getCookies();
        if (stored != null) {
            cookies.putAll(stored);
        }
        // Put last so that it replaces any stored UDBSESSIONID; for example, stored
        // {UDBSESSIONID=a, uid=7} with sessionId b gives {UDBSESSIONID=b, uid=7}.
        cookies.put("UDBSESSIONID", sessionId);
        return cookies;
    }

    /**
     * Payload path, so the callback receives only the PostList; the request gets the cookies
     * first, then forumType, page, pageSize, forumId and type in that order.
     */
    @Override
    public void getForumPosts(final int forumType, final int page, final int pageSize, final long forumId, final int type, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            // Parameters are final so that this anonymous class can read them inside load; the
            // callback is handed straight to RemoteCall and never captured.
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsByForum(getCookies(), forumType, page, pageSize, forumId, type);
            }
        }, callback);
    }

    /**
     * Whole path with a BaseRespone reply; this call and the other post-flag calls below pass the
     * post id first and the cookies last, unlike most methods here.
     */
    @Override
    public void lockPost(final String postId, ApiCallback2<BaseRespone> callback) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.lockPost(postId, getCookies());
            }
        }, callback);
    }

    /**
     * Same shape as lockPost: post id first, cookies last, and a BaseRespone for the callback.
     */
    @Override
    public void pinPost(final String postId, ApiCallback2<BaseRespone> callback) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.pinPost(postId, getCookies());
            }
        }, callback);
    }

    /**
     * Same argument order as lockPost, sent through the markPostBest request.
     */
    @Override
    public void markPostBest(final String postId, ApiCallback2<BaseRespone> callback) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.markPostBest(postId, getCookies());
            }
        }, callback);
    }

    /**
     * The fourth post-flag call built the same way, with id then cookies and a whole BaseRespone
     * reply.
     */
    @Override
    public void recommendPost(final String postId, ApiCallback2<BaseRespone> callback) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.recommendPost(postId, getCookies());
            }
        }, callback);
    }

    /**
     * The reply's payload is a Map of String to Long; the images and videoList lists are captured
     * by reference by the anonymous call, not copied.
     */
    @Override
    public void publishPost(final String selbezoToken, final boolean isGroup, final long forumId, final int subjectId, final String title, final String content, final List<ContributeImageItem> images, final List<BaseResources> videoList, ApiCallback2<ApiResponse<Map<String, Long>>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<Map<String, Long>>>() {
            @Override
            ApiResponse<Map<String, Long>> load() {
                return api.publishPost(getCookies(), selbezoToken, isGroup, forumId, subjectId, title, content, images, videoList);
            }
        }, callback);
    }

    /**
     * commentId is a varargs array handed on unchanged, and it is empty when the caller passes
     * none; forumType comes before the cookies in this request.
     */
    @Override
    public void createComment(final int forumType, final long postId, final String content, final String token, final List<ContributeImageItem> images, ApiCallback2<ApiResponse<CommentId>> callback, final long... commentId) {
        RemoteCall.whole(new RemoteCall<ApiResponse<CommentId>>() {
            @Override
            ApiResponse<CommentId> load() {
                return api.publishComment(forumType, getCookies(), postId, content, token, images, commentId);
            }
        }, callback);
    }

    /**
     * Sends no cookies; only page and per_page reach the request.
     */
    @Override
    public void getHotTopics(final int page, final int per_page, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.fetchTopicPage(page, per_page);
            }
        }, callback);
    }

    /**
     * The forum-scoped form of getHotTopics, adding cookies and forumId.
     */
    @Override
    public void getMTopics(final int page, final int per_page, final long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.fetchForumTopics(getCookies(), page, per_page, forumId);
            }
        }, callback);
    }

    /**
     * Also sends no cookies; kind is passed between topicId and page unchanged.
     */
    @Override
    public void getMPost(final long topicId, final int kind, final int page, final int pageSize, ApiCallback2<ApiResponse<MPostResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MPostResult>>() {
            @Override
            ApiResponse<MPostResult> load() {
                return api.fetchTopicPosts(topicId, kind, page, pageSize);
            }
        }, callback);
    }

    /**
     * lastId goes to the request alongside page; this class keeps no paging state, so callers must
     * track both themselves.
     */
    @Override
    public void getUserPosts(final long userId, final int page, final long lastId, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchUserPosts(getCookies(), userId, page, lastId);
            }
        }, callback);
    }

    /**
     * Same PostList payload shape as getForumPosts, without forumType.
     */
    @Override
    public void getNewPosts(final int page, final int per_page, final long forumId, final int type, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsPaged(getCookies(), page, per_page, forumId, type);
            }
        }, callback);
    }

    /**
     * Like getNewPosts, with an extra filter value appended after type.
     */
    @Override
    public void getPostsByFilter(final int page, final int per_page, final long forumId, final int type, final int filter, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchPostsFiltered(getCookies(), page, per_page, forumId, type, filter);
            }
        }, callback);
    }

    /**
     * Sends no cookies, only the two paging arguments.
     */
    @Override
    public void getHotPosts(final int page, final int per_page, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchHotPosts(page, per_page);
            }
        }, callback);
    }

    /**
     * Same argument order as getNewPosts, sent to the recommended-posts request.
     */
    @Override
    public void getRecommendPosts(final int page, final int per_page, final long forumId, final int type, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchRecommendPosts(getCookies(), page, per_page, forumId, type);
            }
        }, callback);
    }

    /**
     * Sends the cookies plus paging only; no forum or user id is passed.
     */
    @Override
    public void getFollowPosts(final int page, final int per_page, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchFollowingPosts(getCookies(), page, per_page);
            }
        }, callback);
    }

    /**
     * Takes no arguments and sends no cookies, so the request is the same every time.
     */
    @Override
    public void getRandomHotPosts(ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchRandomHotPosts();
            }
        }, callback);
    }

    /**
     * Whole path: the callback gets the ApiResponse wrapping PostCanComment, whereas
     * getPostPermission gets the bare PostCanComment.
     */
    @Override
    public void getPostCanComment(final long postId, final long ownerId, ApiCallback2<ApiResponse<PostCanComment>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.checkCanComment(getCookies(), postId, ownerId);
            }
        }, callback);
    }

    /**
     * groupId sits where other listings pass a forum id, after page and pageSize.
     */
    @Override
    public void getGroupOwnerPosts(final int page, final int pageSize, final long groupId, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchGroupOwnerPosts(getCookies(), page, pageSize, groupId);
            }
        }, callback);
    }

    /**
     * Payload path to the same PostCanComment type, through checkCanSubmitPost with forumId and
     * postId.
     */
    @Override
    public void getPostPermission(final long forumId, final long postId, ApiCallback2<PostCanComment> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.checkCanSubmitPost(getCookies(), forumId, postId);
            }
        }, callback);
    }

    /**
     * captchaSessionId is the UDBSESSIONID of the captcha image, sent as that cookie so the server
     * can match the typed code to the image it issued.
     */
    @Override
    public void reportPost(final long postId, final String captchaSessionId, final String informTypes, final String validateCode, ApiCallback2<ApiResponse> callback, final long... commentId) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                // withSession runs inside load, so the stored cookies are read when the request is
                // made, with the captcha id added on top; commentId varargs follows validateCode.
                return api.reportPost(withSession(captchaSessionId), postId, informTypes, validateCode, commentId);
            }
        }, callback);
    }

    /**
     * Whole path with a raw ApiResponse, so no payload type is declared for the reply.
     */
    @Override
    public void favoritePost(final long id, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.favoritePost(getCookies(), id);
            }
        }, callback);
    }

    /**
     * Mirror of favoritePost with the same single id, sent through unfavoritePost.
     */
    @Override
    public void cancelFavor(final long id, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.unfavoritePost(getCookies(), id);
            }
        }, callback);
    }

    /**
     * Deletes by id alone; deletePostAsModerator is a separate request that takes the same
     * arguments.
     */
    @Override
    public void deletePost(final long id, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.deletePost(getCookies(), id);
            }
        }, callback);
    }

    /**
     * days and reason are passed as given; as in the post-flag calls, the cookies are the last
     * argument.
     */
    @Override
    public void forbidUser(final long userId, final long postId, final int days, final String reason, ApiCallback2<BaseRespone> callback) {
        RemoteCall.whole(new RemoteCall<BaseRespone>() {
            @Override
            BaseRespone load() {
                return api.forbidUser(userId, postId, days, reason, getCookies());
            }
        }, callback);
    }

    /**
     * Reply counterpart of deletePost; deleteReplyAsModerator is the moderator form.
     */
    @Override
    public void deleteReply(final long replyId, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.deleteReply(getCookies(), replyId);
            }
        }, callback);
    }

    /**
     * Same id and cookie arguments as deletePost, sent to the moderator request.
     */
    @Override
    public void deletePostAsModerator(final long postId, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.deletePostAsModerator(getCookies(), postId);
            }
        }, callback);
    }

    /**
     * forumType comes before the cookies here, as in createComment, and no paging arguments are
     * sent.
     */
    @Override
    public void getTopPosts(final int forumType, final long forumId, final int type, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchTopPosts(forumType, getCookies(), forumId, type);
            }
        }, callback);
    }

    /**
     * Paged UserInfoItems payload; getGroupManagers returns the same type without paging.
     */
    @Override
    public void getGroupBlackList(final long forumId, final int page, final int pageSize, ApiCallback2<UserInfoItems> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<UserInfoItems>>() {
            @Override
            ApiResponse<UserInfoItems> load() {
                return api.fetchGroupBlackList(getCookies(), forumId, page, pageSize);
            }
        }, callback);
    }

    /**
     * No paging arguments, unlike getGroupBlackList; only the cookies and forumId are sent.
     */
    @Override
    public void getGroupManagers(final long forumId, ApiCallback2<UserInfoItems> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<UserInfoItems>>() {
            @Override
            ApiResponse<UserInfoItems> load() {
                return api.fetchGroupManagers(getCookies(), forumId);
            }
        }, callback);
    }

    /**
     * Payload path yielding a bare Forum; here forumType follows the cookies, the opposite of
     * getTopPosts.
     */
    @Override
    public void getForum(final int forumType, final long forumId, ApiCallback2<Forum> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<Forum>>() {
            @Override
            ApiResponse<Forum> load() {
                return api.fetchForumInfo(getCookies(), forumType, forumId);
            }
        }, callback);
    }

    /**
     * userId, forumId and type are passed after the cookies, in that order.
     */
    @Override
    public void getForumOperations(final long userId, final long forumId, final int type, ApiCallback2<ApiResponse<ForumOperationList>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<ForumOperationList>>() {
            @Override
            ApiResponse<ForumOperationList> load() {
                return api.fetchForumOperations(getCookies(), userId, forumId, type);
            }
        }, callback);
    }

    /**
     * Paged by page alone; no page size is sent.
     */
    @Override
    public void getFavoritePosts(final long userId, final int page, ApiCallback2<FavoritePostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<FavoritePostList>>() {
            @Override
            ApiResponse<FavoritePostList> load() {
                return api.fetchFavoritePosts(getCookies(), userId, page);
            }
        }, callback);
    }

    @Override
    public void getPostDetail(final long postId, final int page, final boolean ascending, final long authorId, ApiCallback2<ApiResponse<PostDetail>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                // Argument order changes on the way through: authorId is sent before postId, then
                // page and ascending.
                return api.fetchPostDetailByFlag(getCookies(), authorId, postId, page, ascending);
            }
        }, callback);
    }

    /**
     * commentId varargs is passed through after ascending, and it is empty when none is given.
     */
    @Override
    public void getPostDetailOpt(final long postId, final int page, final boolean ascending, ApiCallback2<ApiResponse<PostDetail>> callback, final long... commentId) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                return api.fetchPostDetailWithOptions(getCookies(), postId, page, ascending, commentId);
            }
        }, callback);
    }

    /**
     * Only the cookies are sent; the counts come back inside the whole ApiResponse.
     */
    @Override
    public void getMessageCounts(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MessageGlobalCounts>>() {
            @Override
            ApiResponse<MessageGlobalCounts> load() {
                return api.fetchGlobalCounts(getCookies());
            }
        }, callback);
    }

    /**
     * Fetches the detail by id alone, without page, order or author.
     */
    @Override
    public void getPost(final long id, ApiCallback2<ApiResponse<PostDetail>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostDetail>>() {
            @Override
            ApiResponse<PostDetail> load() {
                return api.fetchPostDetail(getCookies(), id);
            }
        }, callback);
    }

    /**
     * replyId varargs goes after the post id; when none is given, the request gets an empty array.
     */
    @Override
    public void likePost(final long id, ApiCallback2<ApiResponse> callback, final long... replyId) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.likePost(getCookies(), id, replyId);
            }
        }, callback);
    }

    /**
     * Same shape as getNewPosts, with pageSize as the page size.
     */
    @Override
    public void getBestPosts(final int page, final int pageSize, final long forumId, final int type, ApiCallback2<PostList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.fetchBestPosts(getCookies(), page, pageSize, forumId, type);
            }
        }, callback);
    }

    /**
     * Paged ForumList payload; getVFansList returns the same type with a type filter added.
     */
    @Override
    public void getForumList(final int page, final int pageSize, ApiCallback2<ForumList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ForumList>>() {
            @Override
            ApiResponse<ForumList> load() {
                return api.fetchForumList(getCookies(), page, pageSize);
            }
        }, callback);
    }

    /**
     * Sent through fetchGroupList, with type after the paging arguments.
     */
    @Override
    public void getVFansList(final int page, final int per_page, final int type, ApiCallback2<ForumList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ForumList>>() {
            @Override
            ApiResponse<ForumList> load() {
                return api.fetchGroupList(getCookies(), page, per_page, type);
            }
        }, callback);
    }

    /**
     * Whole path, unlike the PostList listings above, which take the payload path.
     */
    @Override
    public void searchPosts(final int page, final int per_page, final String keyword, final long forumId, ApiCallback2<ApiResponse<PostList>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<PostList>>() {
            @Override
            ApiResponse<PostList> load() {
                return api.searchPosts(getCookies(), page, per_page, keyword, forumId);
            }
        }, callback);
    }

    /**
     * Keyword search over topics; the whole-reply counterpart of searchPosts.
     */
    @Override
    public void getTopics(final int page, final int per_page, final String keyword, final long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<MTopicResult>>() {
            @Override
            ApiResponse<MTopicResult> load() {
                return api.searchTopics(getCookies(), page, per_page, keyword, forumId);
            }
        }, callback);
    }

    /**
     * type and content go after the token; the ForumResult comes back inside the whole
     * ApiResponse.
     */
    @Override
    public void updateGroup(final long forumId, final String selbezoToken, final int type, final String content, ApiCallback2<ApiResponse<ForumResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<ForumResult>>() {
            @Override
            ApiResponse<ForumResult> load() {
                return api.updateGroup(getCookies(), forumId, selbezoToken, type, content);
            }
        }, callback);
    }

    /**
     * Payload path to a bare PostCanComment, as in getPostPermission.
     */
    @Override
    public void checkCanEditGroup(final long forumId, final int type, ApiCallback2<PostCanComment> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<PostCanComment>>() {
            @Override
            ApiResponse<PostCanComment> load() {
                return api.checkCanEditGroup(getCookies(), forumId, type);
            }
        }, callback);
    }

    /**
     * The filePath list is captured by reference and passed to the request along with type, width
     * and height.
     */
    @Override
    public void uploadImages(final int type, final int width, final int height, final List<String> filePath, final Handler handler, ApiCallback2<ContributeUploadImagesResult> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<ContributeUploadImagesResult>>() {
            @Override
            ApiResponse<ContributeUploadImagesResult> load() {
                return api.uploadImages(getCookies(), type, width, height, filePath);
            }
        }, callback);
    }

    /**
     * Sends neither cookies nor arguments; the reasons arrive as one String inside the
     * ApiResponse.
     */
    @Override
    public void getForbidReasons(ApiCallback2<ApiResponse<String>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<String>>() {
            @Override
            ApiResponse<String> load() {
                return api.fetchForbidReasons();
            }
        }, callback);
    }

    /**
     * New and deleted images and videos travel as four separate lists, passed after the token and
     * ids in the order received.
     */
    @Override
    public void editPost(final String selbezoToken, final long forumId, final long postId, final int subjectId, final String title, final String content, final List<ContributeImageItem> imageItemList, final List<BaseResources> videoList, final List<Integer> deleteImageIdList, final List<BaseResources> deleteVideoList, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.editPost(getCookies(), selbezoToken, forumId, postId, subjectId, title, content, imageItemList, videoList, deleteImageIdList, deleteVideoList);
            }
        }, callback);
    }

    /**
     * Payload path yielding a CommentCheckEntity for one pair of postId and replyId.
     */
    @Override
    public void checkComment(final long postId, final long replyId, ApiCallback2<CommentCheckEntity> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<CommentCheckEntity>>() {
            @Override
            ApiResponse<CommentCheckEntity> load() {
                return api.checkComment(getCookies(), postId, replyId);
            }
        }, callback);
    }

    /**
     * Whole raw ApiResponse; leaveGroup has the same request shape.
     */
    @Override
    public void joinGroup(final long forumId, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.joinGroup(getCookies(), forumId);
            }
        }, callback);
    }

    /**
     * Mirror of joinGroup with the same single forumId.
     */
    @Override
    public void leaveGroup(final long forumId, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.leaveGroup(getCookies(), forumId);
            }
        }, callback);
    }

    /**
     * Payload path yielding a bare GroupMember for forumId.
     */
    @Override
    public void getGroupMember(final long forumId, ApiCallback2<GroupMember> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<GroupMember>>() {
            @Override
            ApiResponse<GroupMember> load() {
                return api.fetchGroupMember(getCookies(), forumId);
            }
        }, callback);
    }

    /**
     * groupId comes before page and pageSize here, the reverse of getVfansWorks.
     */
    @Override
    public void getVfansMembers(final long groupId, final int page, final int pageSize, ApiCallback2<ApiResponse<VfansMemberResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansMemberResult>>() {
            @Override
            ApiResponse<VfansMemberResult> load() {
                return api.fetchVfansMembers(getCookies(), groupId, page, pageSize);
            }
        }, callback);
    }

    /**
     * Whole ApiResponse wrapping VfansInfoResult, requested by groupId only.
     */
    @Override
    public void getVfansInfo(final long groupId, ApiCallback2<ApiResponse<VfansInfoResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansInfoResult>>() {
            @Override
            ApiResponse<VfansInfoResult> load() {
                return api.fetchVfansInfo(getCookies(), groupId);
            }
        }, callback);
    }

    /**
     * page and pageSize come before groupId, unlike getVfansMembers.
     */
    @Override
    public void getVfansWorks(final int page, final int pageSize, final long groupId, ApiCallback2<ApiResponse<VfansWorkResult>> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse<VfansWorkResult>>() {
            @Override
            ApiResponse<VfansWorkResult> load() {
                return api.fetchVfansWorks(getCookies(), page, pageSize, groupId);
            }
        }, callback);
    }

    /**
     * Moderator form of deleteReply, taking the same arguments.
     */
    @Override
    public void deleteReplyAsModerator(final long replyId, ApiCallback2<ApiResponse> callback) {
        RemoteCall.whole(new RemoteCall<ApiResponse>() {
            @Override
            ApiResponse load() {
                return api.deleteReplyAsModerator(getCookies(), replyId);
            }
        }, callback);
    }

    /**
     * Payload path yielding the RefResourceList for one post.
     */
    @Override
    public void getRefResources(final long postId, ApiCallback2<RefResourceList> callback) {
        RemoteCall.payload(new RemoteCall<ApiResponse<RefResourceList>>() {
            @Override
            ApiResponse<RefResourceList> load() {
                return api.fetchReferencedResources(getCookies(), postId);
            }
        }, callback);
    }
}
