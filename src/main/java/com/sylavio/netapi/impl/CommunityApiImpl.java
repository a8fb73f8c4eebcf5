/*
 * Implements CommunityApi as a thin HTTP layer over one shared HttpEngine. Most methods follow the
 * same path. They build a Gson TypeToken for the expected response, format an endpoint path whose
 * hyphen-separated slots carry ids and paging, wrap it with HttpEngine.buildTiebaUrl, and call
 * getTyped or postTyped with the caller's signedParams. IOException is logged under the tag
 * CommunityApiImpl, and most methods then return a new ApiResponse with code 502 and a fixed
 * message. The methods returning BaseRespone, and the two topic methods that use getJsonFromUrl,
 * return null instead. No state is shared beyond the client, so calls need no particular order.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.result.ContributeUploadImagesResult;
import com.sylavio.netapi.CommunityApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method builds its own URL and parameter map from its arguments, so calls do not depend on
 * one another and the only field is the engine reference.
 */
public class CommunityApiImpl implements CommunityApi {
    /**
     * Set once in the constructor from HttpEngine.getInstance() and only read afterwards. Every
     * request in the class except uploadImages goes through getTyped, postTyped or getJsonFromUrl
     * on it.
     */
    private final HttpEngine client;

    public CommunityApiImpl() {
        client = HttpEngine.getInstance();
    }

    @Override
    public ApiResponse<ForumList> fetchForumList(Map<String, String> signedParams, int pageNum, int pageSize) {
        // The anonymous TypeToken subclass keeps the full generic type ApiResponse<ForumList> at
        // runtime so Gson can fill the nested data object. A plain class literal would lose the
        // type argument to erasure. Every method here repeats this pattern with its own payload
        // class.
        Type type = new TypeToken<ApiResponse<ForumList>>() {
        }.getType();

        // Page number and size go straight into the path. For example, pageNum 1 and pageSize 20
        // give "/tieba/list-1-20.html".
        String url = String.format("/tieba/list-%d-%d.html", pageNum, pageSize);

        try {
            // A null second argument means no extra parameter map, and signedParams travels as the
            // last argument, as in most calls below.
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            // Only IOException is caught here. The caller receives a 502 ApiResponse with a fixed
            // message instead of an exception, so it must check the code rather than rely on a try
            // block.
            Log.e("CommunityApiImpl", "forumList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<Forum> fetchForumInfo(Map<String, String> signedParams, int forumType, long id) {
        Type type = new TypeToken<ApiResponse<Forum>>() {
        }.getType();

        String url;
        // forumType 2 selects the group path and any other value selects the plain path. For
        // example, id 7 gives "/tieba/group/info-7.html" for 2 and "/tieba/info-7.html" otherwise.
        if (forumType == 2) {
            url = String.format("/tieba/group/info-%d.html", id);
        } else {
            url = String.format("/tieba/info-%d.html", id);
        }
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "forumInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchPostsPaged(Map<String, String> signedParams, int pageNum, int pageSize,
                                                long tiebaId, int tieTypeId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // A negative tiebaId or tieTypeId becomes an empty slot, and the two hyphens stay in
        // place. That is why these ids use %s with string concatenation rather than %d. For
        // example, page 1, size 20, tiebaId -1 and tieTypeId 3 give
        // "/tieba/tie/listWithReplyTime-1-20--3.html".
        String url = String.format("/tieba/tie/listWithReplyTime-%d-%d-%s-%s.html", pageNum, pageSize,
                tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "");
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForNewestReply error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchPostsByForum(Map<String, String> signedParams, int forumType, int pageNum, int pageSize,
                                                  long tiebaId, int tieTypeId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        String url;
        // forumType 2 switches only the path prefix from tie to group. Both branches fill the same
        // four slots, with the same blanking of negative ids. For example, forumType 2, page 1,
        // size 20, tiebaId 5 and tieTypeId -1 give
        // "/tieba/group/listWithPublishTime-1-20-5-.html".
        if (forumType == 2) {
            url = String.format("/tieba/group/listWithPublishTime-%d-%d-%s-%s.html", pageNum, pageSize,
                    tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "");
        } else {
            url = String.format("/tieba/tie/listWithPublishTime-%d-%d-%s-%s.html", pageNum, pageSize,
                    tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "");
        }
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForNewestPublish error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchPostsFiltered(Map<String, String> signedParams, int pageNum, int pageSize,
                                                  long tiebaId, int tieTypeId, int postStatus) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // The extra postStatus slot is always printed as a number, while the two ids are blanked
        // when negative. For example, page 2, size 10, tiebaId 5, tieTypeId -1 and postStatus 1
        // give "/tieba/tie/hotStatusV2-2-10-5--1.html".
        String url = String.format("/tieba/tie/hotStatusV2-%d-%d-%s-%s-%d.html", pageNum, pageSize,
                tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "", postStatus);
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForHot error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchBestPosts(Map<String, String> signedParams, int pageNum, int pageSize,
                                              long tiebaId, int tieTypeId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // Same four-slot layout as fetchPostsPaged but on the best path. For example, page 1, size
        // 20, tiebaId 4 and tieTypeId 2 give "/tieba/tie/best-1-20-4-2.html".
        String url = String.format("/tieba/tie/best-%d-%d-%s-%s.html", pageNum, pageSize,
                tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "");
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForBest error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchRecommendPosts(Map<String, String> signedParams, int pageNum, int pageSize,
                                                 long tiebaId, int tieTypeId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // Same layout on the recommend path, again blanking negative ids. For example, page 3,
        // size 10 and both ids -1 give "/tieba/tie/recommend-3-10--.html".
        String url = String.format("/tieba/tie/recommend-%d-%d-%s-%s.html", pageNum, pageSize,
                tiebaId >= 0 ? ("" + tiebaId) : "", tieTypeId >= 0 ? ("" + tieTypeId) : "");
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForRecommend error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchTopPosts(int type1, Map<String, String> signedParams, long tiebaId, int type) {
        // Named type2 because the method parameter type already holds the subject type value.
        Type type2 = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        String url;
        // type1 2 selects the group path, which also carries the _cache suffix, and there is no
        // paging slot on either path. For example, tiebaId 8 and type -1 give
        // "/tieba/group/topest-8-_cache.html" for group and "/tieba/tie/topest-8-.html" otherwise.
        if (type1 == 2) {
            url = String.format("/tieba/group/topest-%s-%s_cache.html", tiebaId >= 0 ? ("" + tiebaId) : "", type >= 0 ? ("" + type) : "");
        } else {
            url = String.format("/tieba/tie/topest-%s-%s.html", tiebaId >= 0 ? ("" + tiebaId) : "", type >= 0 ? ("" + type) : "");
        }
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type2, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForTopest error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchFollowingPosts(Map<String, String> signedParams, int pageNum,
                                                    int pageSize) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // This path uses a slash before the paging numbers instead of a hyphenated name. For
        // example, page 1 and size 20 give "/tieba/tie/attend/list/1-20.html".
        String url = String.format("/tieba/tie/attend/list/%d-%d.html", pageNum, pageSize);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postListForAttention error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }

    }

    @Override
    public ApiResponse<PostList> searchPosts(Map<String, String> signedParams, int pageNum, int pageSize,
                                                  String content, long forumId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // The parameters go in a query string rather than path slots. The free text passes through
        // StringUtil.encodeUrl so characters like & or = cannot break the query. A negative
        // forumId leaves "tiebaId=" with no value, and forumId 3 gives "tiebaId=3".
        String url = String.format("/tieba/tie/search?searchKey=%s&tiebaId=%s&pageIndex=%d&pageSize=%d",
                StringUtil.encodeUrl(content), forumId >= 0 ? ("" + forumId) : "", pageNum, pageSize);
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "searchPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostDetail> fetchPostDetailWithOptions(Map<String, String> signedParams, long tieId, int page,
                                                      boolean sort, long... commentId) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();

        String url = "";
        try {
            // sort true maps to 0 and false maps to 1 in the path slot that the existing example
            // shows.
            int sortInt = sort ? 0 : 1;
            // Only the first commentId is read, and only when it is positive, so zero or a
            // negative value acts like passing none. The second slot is page and the third is
            // fixed at 20. For example, tieId 123, page 2, sort true and commentId 9 give
            // "/tieba/tie/view-123-2-20--0-9.html". Without a commentId the result is
            // "/tieba/tie/view-123-2-20--0.html".
            if (commentId.length > 0 && commentId[0] > 0) {
                url = String.format("/tieba/tie/view-%d-%d-20--%d-%d.html", tieId, page, sortInt, commentId[0]);
            } else {
                url = String.format("/tieba/tie/view-%d-%d-20--%d.html", tieId, page, sortInt);
            }
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postDetail error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostDetail> fetchPostDetail(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();

        try {
            // Unlike fetchPostDetailWithOptions, this path carries only the post id, with no page,
            // sort or comment slot. For example, tieId 123 gives "/tieba/tie/viewTie-123.html".
            String url = String.format("/tieba/tie/viewTie-%d.html", tieId);
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

     @Override
     public ApiResponse<PostDetail> fetchPostDetailByFlag(Map<String, String> signedParams, long userId,
                                                          long tieId, int page, boolean sort) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();

        String url = "";
        try {
            int sortInt = sort ? 0 : 1;
            // Here sort goes in the query string rather than the path, userId comes first, and
            // the last path slot is fixed at 20. For example, userId 5, tieId 123, page 1 and
            // sort false give "/tieba/tie/viewByUser-5-123-1-20.html?sort=1".
            url = String.format("/tieba/tie/viewByUser-%d-%d-%d-20.html?sort=%d", userId, tieId, page, sortInt);
            // Same request shape as the other detail calls. Only the path differs, and it is shown
            // in the example above.
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postDetail error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostCanComment> checkCanComment(Map<String, String> signedParams, long tieId, long ownerId) {
        Type type = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();

        // Both ids go into a parameter map that is handed to getTyped, not postTyped, so this
        // check is sent through the same call as the plain reads. For example, tieId 10 and
        // ownerId 20 give {"tieId":"10","ownerId":"20"}.
        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<>();
            postParams.put("tieId", String.valueOf(tieId));
            postParams.put("ownerId", String.valueOf(ownerId));
            return client.getTyped(HttpEngine.buildTiebaUrl("/tieba/tie/tieCommentEdit"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "postCanComment error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<CommentId> publishComment(int forumType, Map<String, String> signedParams, long tieId, String content,
                                   String token, List<ContributeImageItem> imageList, long... commentId) {
        Type type = new TypeToken<ApiResponse<CommentId>>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            // tieId is always sent. content is added only when StringUtil.isEmpty reports it
            // non-empty, so a comment made only of images carries no content key at all.
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            if (!StringUtil.isEmpty(content)) {
                postParams.put("content", content);
            }
            if (!StringUtil.isEmpty(token)) {
                // The token is sent only in encrypted form, using CipherUtil with the secret from
                // SecretHolder. A null or empty token leaves out selbezoToken entirely.
                // publishPost and editPost send their selbezoToken exactly as
                // passed, without this step.
                String encryptToken = CipherUtil.encrypt(token, SecretHolder.getSecret());
                postParams.put("selbezoToken", encryptToken);
            }
            // As in the detail call, only the first varargs value is read and only when positive.
            // It is sent as beCmtId, and when it is absent the comment goes to the post itself.
            if (commentId.length > 0 && commentId[0] > 0) {
                postParams.put("beCmtId", String.valueOf(commentId[0]));
            }
            // Each image adds five indexed keys, so two images yield ten keys, from
            // imageList[0].title through imageList[1].imageUrl. The index comes from the list
            // position, so the order of the list is the order sent. A null or empty list adds
            // nothing.
            if (imageList != null && imageList.size() > 0) {
                for (int i = 0; i < imageList.size(); i++) {
                    postParams.put(String.format("imageList[%d].title", i), imageList.get(i).getImageTitle());
                    postParams.put(String.format("imageList[%d].bigImageUrl", i), imageList.get(i).getBigImageUrl());
                    // Width and height are ints turned into text with String.valueOf. The title
                    // and URLs are put as the getters return them.
                    postParams.put(String.format("imageList[%d].width", i), String.valueOf(imageList.get(i).getImageWidth()));
                    postParams.put(String.format("imageList[%d].height", i), String.valueOf(imageList.get(i).getImageHeight()));
                    postParams.put(String.format("imageList[%d].imageUrl", i), imageList.get(i).getImageUrl());
                }
            }
            // forumType 2 posts to the group addTieComment path. Every other value uses the tie
            // path, with an identical body.
            if (forumType == 2) {
                return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/group/addTieComment"), postParams, type, signedParams);
            } else {
                return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/addTieComment"), postParams, type, signedParams);
            }

        } catch (IOException e) {
            Log.e("CommunityApiImpl", "addTieComment error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse reportPost(Map<String, String> signedParams, long tieId, String informTypes,
                                                 String validateCode, long... commentId) {
        // The raw ApiResponse type carries no payload type argument, so only the envelope is typed
        // for this call and the others like it below.
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            // informTypes and validateCode are put exactly as passed, with no emptiness check,
            // unlike content in publishComment.
            postParams.put("informTypes", informTypes);
            postParams.put("validateCode", validateCode);
            if (commentId.length > 0 && commentId[0] > 0) {
                //举报评论
                postParams.put("commentId", String.valueOf(commentId[0]));
            }
            // The request always posts to inform. Whether it reports the post or one comment
            // depends only on whether commentId was added above.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/inform"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "inform error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse likePost(Map<String, String> signedParams, long tieId, long... commentId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<>();
            postParams.put("tieId", String.valueOf(tieId));
            // As elsewhere, only a positive first commentId is sent. Without it the body holds
            // only tieId.
            if (commentId.length > 0 && commentId[0] > 0) {
                postParams.put("commentId", String.valueOf(commentId[0]));
            }
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/light"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "light error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse favoritePost(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            // This posts tieId to the store endpoint. unfavoritePost sends the same single field
            // to unStore.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/store"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "collect error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse unfavoritePost(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            // Same single-field body as favoritePost. Only the endpoint differs.
            postParams.put("tieId", String.valueOf(tieId));
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/unStore"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "uncollect error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse deletePost(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            // This posts tieId to deleteTie. deletePostAsModerator has the same body and targets
            // deleteTieByModerator.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/deleteTie"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "delPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse deleteReply(Map<String, String> signedParams, long tieCmtId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieCmtId", String.valueOf(tieCmtId));
            // The key here is tieCmtId, not tieId. deleteReplyAsModerator sends the same field
            // to deleteTieCmtByModerator.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/deleteTieCmt"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "delPostReply error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse deletePostAsModerator(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            // Identical body to deletePost. Only the moderator endpoint differs, and the log tag
            // is the same as deletePost's.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/deleteTieByModerator"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "delPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse deleteReplyAsModerator(Map<String, String> signedParams, long tieCmtId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tieCmtId", String.valueOf(tieCmtId));
            // Identical body to deleteReply on the moderator endpoint, and the log tag is also
            // shared.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/deleteTieCmtByModerator"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "delPostReply error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<ForumOperationList> fetchForumOperations(Map<String, String> signedParams, long userId,
                                                        long forumId, int type) {
        Type type1 = new TypeToken<ApiResponse<ForumOperationList>>() {
        }.getType();

        try {
            // Here type 1 selects the tie path, with no cache suffix, and any other value selects
            // the group path with _cache. For example, userId 5 and forumId 9 give
            // "/tieba/tie/userPrivilege-5-9.html" for type 1 and
            // "/tieba/group/userPrivilege-5-9_cache.html" otherwise.
            if (type == 1) {
                String url = String.format("/tieba/tie/userPrivilege-%d-%d.html", userId, forumId);
                return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type1, signedParams);
            } else {
                String url = String.format("/tieba/group/userPrivilege-%d-%d_cache.html", userId, forumId);
                return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type1, signedParams);
            }
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getManagerUserRole error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchUserPosts(Map<String, String> signedParams, long userId, int pageNum, long lastId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        try {
            // The page size is fixed at 20. A lastId of zero or below leaves the last slot empty,
            // and a positive one fills it. For example, userId 5, page 2 and lastId 0 give
            // "/tieba/tie/list/publish/5-2-20-.html", while lastId 99 gives ".../5-2-20-99.html".
            if (lastId <= 0) {
                String url = String.format("/tieba/tie/list/publish/%d-%d-20-.html", userId, pageNum);
                return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
            } else {
                String url = String.format("/tieba/tie/list/publish/%d-%d-20-%d.html", userId, pageNum, lastId);
                return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
            }
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMyPostList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<FavoritePostList> fetchFavoritePosts(Map<String, String> signedParams, long userId, int pageNum) {
        Type type = new TypeToken<ApiResponse<FavoritePostList>>() {
        }.getType();

        try {
            // The page size is fixed at 20, with no cursor slot. For example, userId 5 and page 1
            // give "/tieba/tie/list/store/5-1-20.html".
            String url = String.format("/tieba/tie/list/store/%d-%d-20.html", userId, pageNum);
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMyFavoritePostList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostCanComment> checkCanSubmitPost(Map<String, String> signedParams, long forumId,
                                                             long tieId) {
        Type type = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            // The body map exists only when tieId is positive. Otherwise postParams stays null and
            // postTyped receives null, while forumId always travels in the query string. For
            // example, forumId 3 and tieId 0 post to "/tieba/tie/tieEdit?tiebaId=3" with no body
            // map.
            if (tieId > 0) {
                postParams = new HashMap<>();
                postParams.put("tieId", String.valueOf(tieId));
            }
            String url = String.format("/tieba/tie/tieEdit?tiebaId=%d", forumId);
            return client.postTyped(HttpEngine.buildTiebaUrl(url), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "canSubmitPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<Map<String, Long>> publishPost(Map<String, String> signedParams, String selbezoToken, boolean isGroup,
                                                             long forumId, int subjectId, String title, String content,
                                                             List<ContributeImageItem> imageItemList,
                                                             List<BaseResources> videoList) {
        // The payload is parsed as a map from String to Long, so any numeric values in the data
        // object come back as Long.
        Type type = new TypeToken<ApiResponse<Map<String, Long>>>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            // tiebaId and tieTypeSupport "1" are always sent. tieTypeId is added only for a
            // subjectId of zero or more, so a negative subjectId omits it.
            postParams.put("selbezoToken", selbezoToken);
            postParams.put("tiebaId", String.valueOf(forumId));
            if (subjectId >= 0) {
                postParams.put("tieTypeId", String.valueOf(subjectId));
            }
            postParams.put("tieTypeSupport", "1");
            postParams.put("title", title);
            postParams.put("content", content);

            // Images use the same five indexed keys per item as publishComment.
            if (imageItemList != null && imageItemList.size() > 0) {
                for (int i = 0; i < imageItemList.size(); i++) {
                    postParams.put(String.format("imageList[%d].title", i), imageItemList.get(i).getImageTitle());
                    postParams.put(String.format("imageList[%d].bigImageUrl", i), imageItemList.get(i).getBigImageUrl());
                    postParams.put(String.format("imageList[%d].width", i), String.valueOf(imageItemList.get(i).getImageWidth()));
                    postParams.put(String.format("imageList[%d].height", i), String.valueOf(imageItemList.get(i).getImageHeight()));
                    postParams.put(String.format("imageList[%d].imageUrl", i), imageItemList.get(i).getImageUrl());
                }
            }
            // Each video becomes one indexed entry of the form 100-baseTypeId-id, with 100 a fixed
            // prefix. For example, a first video with baseTypeId 2 and id 300 gives
            // resourceTypeAndIdList[0] = "100-2-300".
            if (videoList != null && videoList.size() > 0) {
                for (int i = 0; i < videoList.size(); i++) {
                    BaseResources baseResources = videoList.get(i);
                    postParams.put(String.format("resourceTypeAndIdList[%d]", i),
                            String.format("100-%d-%d", baseResources.getBaseTypeId(), baseResources.getId()));
                }
            }
            // isGroup true posts to the group addTie path. false posts to the tie path.
            if (isGroup) {
                return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/group/addTie"), postParams, type, signedParams);
            } else {
                return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/addTie"), postParams, type, signedParams);
            }
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "addPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse editPost(Map<String, String> signedParams, String selbezoToken, long forumId,
                                      long postId, int subjectId, String title, String content,
                                      List<ContributeImageItem> imageItemList,
                                      List<BaseResources> videoList,
                                      List<Integer> deleteImageIdList,
                                      List<BaseResources> deleteVideoList) {
        // Raw ApiResponse type, so the result carries only the envelope.
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        Map<String, String> postParams = null;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("selbezoToken", selbezoToken);
            // postId is sent under the key id. The remaining fields mirror publishPost, with the
            // same rule that a negative subjectId omits tieTypeId.
            postParams.put("id", String.valueOf(postId));
            postParams.put("tiebaId", String.valueOf(forumId));
            if (subjectId >= 0) {
                postParams.put("tieTypeId", String.valueOf(subjectId));
            }
            postParams.put("tieTypeSupport", "1");
            postParams.put("title", title);
            postParams.put("content", content);

            // Images kept or added are sent with the same indexed keys as in publishPost.
            if (imageItemList != null && imageItemList.size() > 0) {
                for (int i = 0; i < imageItemList.size(); i++) {
                    postParams.put(String.format("imageList[%d].title", i), imageItemList.get(i).getImageTitle());
                    postParams.put(String.format("imageList[%d].bigImageUrl", i), imageItemList.get(i).getBigImageUrl());
                    postParams.put(String.format("imageList[%d].width", i), String.valueOf(imageItemList.get(i).getImageWidth()));
                    postParams.put(String.format("imageList[%d].height", i), String.valueOf(imageItemList.get(i).getImageHeight()));
                    postParams.put(String.format("imageList[%d].imageUrl", i), imageItemList.get(i).getImageUrl());
                }
            }
            // Videos use the same 100-baseTypeId-id entries as publishPost.
            if (videoList != null && videoList.size() > 0) {
                for (int i = 0; i < videoList.size(); i++) {
                    BaseResources baseResources = videoList.get(i);
                    postParams.put(String.format("resourceTypeAndIdList[%d]", i),
                            String.format("100-%d-%d", baseResources.getBaseTypeId(), baseResources.getId()));
                }
            }
            // index advances only for non-null ids, so null entries are skipped and the keys stay
            // contiguous. For example, [4, null, 7] gives delTieImageIdList[0] = "4" and
            // delTieImageIdList[1] = "7".
            if (deleteImageIdList != null && deleteImageIdList.size() > 0) {
                int index = 0;
                for (Integer id1 : deleteImageIdList) {
                    if (id1 != null) {
                        postParams.put(String.format("delTieImageIdList[%d]", index), String.valueOf(id1));
                        index++;
                    }
                }
            }
            // Videos to remove use the list position as the index and the same 100-baseTypeId-id
            // format as added videos, under the key delTieRelList.
            if (deleteVideoList != null && deleteVideoList.size() > 0) {
                for (int i = 0; i < deleteVideoList.size(); i++) {
                    BaseResources baseResources = deleteVideoList.get(i);
                    postParams.put(String.format("delTieRelList[%d]", i),
                            String.format("100-%d-%d", baseResources.getBaseTypeId(), baseResources.getId()));
                }
            }
            // There is no group branch. Every edit posts to the tie updateTie endpoint whatever
            // forum the post belongs to.
            return client.postTyped(HttpEngine.buildTiebaUrl("/tieba/tie/updateTie"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "editPost error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<CommentCheckEntity> checkComment(Map<String, String> signedParams, long tieId,
                                                        long tieCmtId) {
        Type type = new TypeToken<ApiResponse<CommentCheckEntity>>() {
        }.getType();

        Map<String, String> postParams;
        try {
            // Both ids go into the map handed to getTyped. For example, tieId 10 and tieCmtId 55
            // give {"tieId":"10","tieCmtId":"55"}.
            postParams = new HashMap<String, String>();
            postParams.put("tieId", String.valueOf(tieId));
            postParams.put("tieCmtId", String.valueOf(tieCmtId));
            return client.getTyped(HttpEngine.buildTiebaUrl("/tieba/tie/check"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "checkPostReply error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<RefResourceList> fetchReferencedResources(Map<String, String> signedParams, long tieId) {
        Type type = new TypeToken<ApiResponse<RefResourceList>>() {
        }.getType();
        // The URL is formatted before the try because formatting a long cannot throw IOException.
        // For example, tieId 123 gives "/tieba/tie/refeResource-123_cache.html".
        String url = String.format("/tieba/tie/refeResource-%d_cache.html", tieId);
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getPostRefResources error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostList> fetchGroupOwnerPosts(Map<String, String> signedParams, int pageNum, int pageSize,
                                                long groupId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // The last slot is always empty, and a negative groupId blanks the first id slot. For
        // example, page 1, size 20 and groupId 4 give
        // "/tieba/group/members/listWithPublishTime-1-20-4-.html".
        String url = String.format("/tieba/group/members/listWithPublishTime-%d-%d-%s-.html",
                pageNum, pageSize, groupId >= 0 ? ("" + groupId) : "");

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupOwnerPostList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<VfansWorkResult> fetchVfansWorks(Map<String, String> signedParams, int pageNum, int pageSize, long forumId) {
        Type type = new TypeToken<ApiResponse<VfansWorkResult>>() {
        }.getType();

        // The double hyphen leaves an empty slot between forumId and the paging values, and
        // forumId is printed with %d, so it is not blanked when negative. For example, forumId 4,
        // page 1 and size 20 give "/tieba/group/members/works-4--1-20_cache.html".
        String url = String.format("/tieba/group/members/works-%d--%d-%d_cache.html", forumId, pageNum, pageSize);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupWorks error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<GroupMember> fetchGroupMember(Map<String, String> signedParams, long forumId) {
        Type type = new TypeToken<ApiResponse<GroupMember>>() {
        }.getType();

        // There is no paging, so all members come in one response. For example, forumId 4 gives
        // "/tieba/group/members/all-4.html".
        String url = String.format("/tieba/group/members/all-%d.html", forumId);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupMember error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<VfansMemberResult> fetchVfansMembers(Map<String, String> signedParams, long forumId,
                                                          int pageNum, int pageSize) {
        Type type = new TypeToken<ApiResponse<VfansMemberResult>>() {
        }.getType();

        // In this path the forum id comes before the paging values. For example, forumId 4, page 2
        // and size 30 give "/tieba/group/members/activity-4-2-30.html".
        String url = String.format("/tieba/group/members/activity-%d-%d-%d.html", forumId, pageNum, pageSize);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupActivityMember error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse joinGroup(Map<String, String> signedParams, long forumId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        // The format string has no conversion, so url is always "/tieba/group/members/join".
        // forumId reaches the server only as tiebaId in the body below.
        String url = String.format("/tieba/group/members/join", forumId);

        Map<String, String> postParams;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tiebaId", String.valueOf(forumId));
            return client.postTyped(HttpEngine.buildTiebaUrl(url), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "joinGroup error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserInfoItems> fetchGroupManagers(Map<String, String> signedParams, long forumId) {
        Type type = new TypeToken<ApiResponse<UserInfoItems>>() {
        }.getType();

        // For example, forumId 4 gives "/tieba/group/members/manager-4.html".
        String url = String.format("/tieba/group/members/manager-%d.html", forumId);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupManagers error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserInfoItems> fetchGroupBlackList(Map<String, String> signedParams, long forumId, int pageNum,
                                                        int pageSize) {
        Type type = new TypeToken<ApiResponse<UserInfoItems>>() {
        }.getType();

        // Slash-separated like the attention list. For example, forumId 4, page 1 and size 20 give
        // "/tieba/group/members/blackMembers/4-1-20.html".
        String url = String.format("/tieba/group/members/blackMembers/%d-%d-%d.html",
                forumId, pageNum, pageSize);

        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupBlackList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PostCanComment> checkCanEditGroup(Map<String, String> signedParams, long forumId,
                                                       int type) {
        Type type1 = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();

        try {
            String subUrl = "";
            // The type values 1 to 6 map to the same field names that updateGroup writes, so the
            // two chains must change together. Any other type leaves subUrl empty and the path
            // ends in a slash. For example, forumId 7 gives "/tieba/group/edit/7/name" for type 2
            // and "/tieba/group/edit/7/" for type 9.
            if (type == 1) {
                subUrl = "iconUrl";
            } else if (type == 2) {
                subUrl = "name";
            } else if (type == 3) {
                subUrl = "borderImage";
            } else if (type == 4) {
                subUrl = "memberName";
            } else if (type == 5) {
                subUrl = "subjectName";
            } else if (type == 6) {
                subUrl = "brief";
            }
            String url = String.format("/tieba/group/edit/%d/%s", forumId, subUrl);

            // Posted with a null body. The field being checked is carried only by the path.
            return client.postTyped(HttpEngine.buildTiebaUrl(url), null, type1, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "canEditGroup error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<ForumResult> updateGroup(Map<String, String> signedParams, long forumId, String selbezoToken,
                                                int type, String content) {
        Type type1 = new TypeToken<ApiResponse<ForumResult>>() {
        }.getType();

        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("selbezoToken", selbezoToken);
            // Each type writes content under one field name. Unlike checkCanEditGroup, an unknown
            // type returns a 400 response at once with no request sent. For example, forumId 7,
            // type 6 and content "hi" post {selbezoToken, brief: "hi"} to "/tieba/group/update/7".
            if (type == 1) {
                postParams.put("iconUrl", content);
            } else if (type == 2) {
                postParams.put("name", content);
            } else if (type == 3) {
                postParams.put("borderImage", content);
            } else if (type == 4) {
                postParams.put("memberName", content);
            } else if (type == 5) {
                postParams.put("subjectName", content);
            } else if (type == 6) {
                postParams.put("brief", content);
            } else {
                return new ApiResponse<>(400, "参数错误");
            }
            // Plain concatenation is enough because forumId is a long. For example, 7 gives
            // "/tieba/group/update/7".
            String url = "/tieba/group/update/" + forumId;
            return client.postTyped(HttpEngine.buildTiebaUrl(url), postParams, type1, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "editGroup error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<VfansInfoResult> fetchVfansInfo(Map<String, String> signedParams, long forumId) {
        Type type = new TypeToken<ApiResponse<VfansInfoResult>>() {
        }.getType();

        try {
            // The same path fetchForumInfo uses for forumType 2, but the body here is parsed as
            // VfansInfoResult instead of Forum.
            String url = String.format("/tieba/group/info-%d.html", forumId);
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getGroupInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse leaveGroup(Map<String, String> signedParams, long groupId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();

        // As in joinGroup, the format has no conversion, so the path is fixed at
        // "/tieba/group/members/remove". groupId is sent only as tiebaId in the body.
        String url = String.format("/tieba/group/members/remove", groupId);

        Map<String, String> postParams;
        try {
            postParams = new HashMap<String, String>();
            postParams.put("tiebaId", String.valueOf(groupId));
            return client.postTyped(HttpEngine.buildTiebaUrl(url), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "existGroup error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse fetchForbidReasons() {
        // The only call in this class that passes no signedParams to getTyped besides the random
        // and hot lists. It goes through the three-argument overload, and on IOException it
        // assigns a 502 response that is then returned.
        ApiResponse response = null;
        try {
            Type type = new TypeToken<ApiResponse>() {
            }.getType();

            response = client.getTyped(HttpEngine.buildTiebaUrl("/tieba/group/forbid/reason_cache.html"), null, type);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "commentsForbid error: " + e);
            response = new ApiResponse<>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public BaseRespone forbidUser(long userId, long tieId, int days, String reason, Map<String, String> signedParams) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        Map<String, String> postParams = null;
        BaseRespone respone = null;
        try {
            postParams = new HashMap<>();
            // String.valueOf turns a null reason into the text "null". The method returns null on
            // IOException.
            postParams.put("tieId", String.valueOf(tieId));
            postParams.put("userId", String.valueOf(userId));
            // The day count is sent under the key "dates".
            postParams.put("dates", String.valueOf(days));
            postParams.put("reason", String.valueOf(reason));

            // The endpoint path ends in a slash, and every value travels in the post body.
            respone = client.postTyped(HttpEngine.buildTiebaUrl("/tieba/group/doForbid/"), postParams, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "commentsForbid error: " + e);
        }
        return respone;
    }

    @Override
    public BaseRespone lockPost(String tieId, Map<String, String> signedParams) {
        // tieId arrives as a String and is appended to the path, so a null id produces the segment
        // "null". The call is a getTyped with no parameter map. On IOException the method logs and
        // returns null, so callers must null-check the result.
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        BaseRespone respone = null;
        try {
            respone = client.getTyped(HttpEngine.buildTiebaUrl("/tieba/group/doLock/" + tieId), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "commentsLock error: " + e);
        }
        return respone;
    }

    @Override
    public BaseRespone pinPost(String tieId, Map<String, String> signedParams) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        BaseRespone respone = null;
        try {
            // This has the same shape as lockPost but targets doTopest. It uses getTyped, sends
            // the id unencoded, and returns null on failure.
            respone = client.getTyped(HttpEngine.buildTiebaUrl("/tieba/group/doTopest/" + tieId), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "commentsTopest error: " + e);
        }
        return respone;
    }

    @Override
    public BaseRespone markPostBest(String tieId, Map<String, String> signedParams) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        BaseRespone respone = null;
        try {
            // This has the same shape as lockPost but targets doBest, and returns null on
            // failure.
            respone = client.getTyped(HttpEngine.buildTiebaUrl("/tieba/group/doBest/" + tieId), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "commentsBest error: " + e);
        }
        return respone;
    }

    @Override
    public ApiResponse<MTopicResult> fetchTopicPage(int pageNum, int pageSize) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();
        // Declared raw so it can hold whatever getJsonFromUrl returns. It stays null when an
        // IOException occurs.
        ApiResponse response = null;
        try {
            // The positional specifiers fix the order: the code from
            // McResourceDeviceTypeEnums.android.getCode() first, then page and size. For example,
            // page 1 and size 20 give "/tieba/topic/list-<code>-1-20.html", where <code> is that
            // enum's getCode() value.
            String url = String.format("/tieba/topic/list-%1$s-%2$s-%3$s.html",
                    McResourceDeviceTypeEnums.android.getCode(), pageNum, pageSize);
            // Unlike most calls, the bare path goes to getJsonFromUrl without buildTiebaUrl and
            // with no signedParams. On IOException the method returns null, not a 502 response.
            response = client.getJsonFromUrl(url, null, type);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMTopicList error: " + e);
        }
        return response;
    }

    @Override
    public ApiResponse<MPostResult> fetchTopicPosts(long topicId, int kind, int pageNum, int pageSize) {
        Type type = new TypeToken<ApiResponse<MPostResult>>() {
        }.getType();
        ApiResponse response = null;
        try {
            // kind fills the first slot and topicId the second, the reverse of the parameter
            // order. For example, topicId 12, kind 1, page 1 and size 20 give
            // "/tieba/topic/detail-1-12-1-20.html". As in fetchTopicPage, failure yields null.
            String url = String.format("/tieba/topic/detail-%1$s-%2$s-%3$s-%4$s.html", kind, topicId, pageNum, pageSize);
            response = client.getJsonFromUrl(url, null, type);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMTopicList error: " + e);
        }
        return response;
    }

    @Override
    public ApiResponse<MTopicResult> fetchForumTopics(Map<String, String> signedParams,
                                                        int pageNum, int pageSize, long forumId) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();

        // A negative forumId blanks the first slot. For example, page 1 and size 20 give
        // "/tieba/topic/tieba/topics--1-20.html".
        String url = String.format("/tieba/topic/tieba/topics-%s-%d-%d.html",
                forumId >= 0 ? ("" + forumId) : "", pageNum, pageSize);
        try {
            // Unlike the two topic calls above, this one goes through buildTiebaUrl with
            // signedParams and returns 502 on IOException.
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMTopicOfForum error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MTopicResult> searchTopics(Map<String, String> signedParams, int pageNum,
                                                           int pageSize, String search, long forumId) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();

        // The search text is URL-encoded because it sits inside the path. A negative forumId blanks
        // its slot. For example, search "a", forumId -1, page 1 and size 20 give
        // "/tieba/topic/tieba/querytopics-a--1-20.html".
        String url = String.format("/tieba/topic/tieba/querytopics-%s-%s-%d-%d.html",
                StringUtil.encodeUrl(search),
                forumId >= 0 ? ("" + forumId) : "", pageNum, pageSize);
        try {
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "searchMTopic error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageGlobalCounts> fetchGlobalCounts(Map<String, String> signedParams) {
        Type type = new TypeToken<ApiResponse<MessageGlobalCounts>>() {
        }.getType();
        // On success the engine's result is returned as is, and on IOException a 502 response is
        // returned from inside the catch.
        ApiResponse response = null;
        try {
            response = client.getTyped(HttpEngine.buildTiebaUrl("/msg/msgTieAttend"), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getMAttentionInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public BaseRespone recommendPost(String tieId, Map<String, String> signedParams) {
        // Same shape as lockPost, only the final path segment differs.
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        BaseRespone respone = null;
        try {
            // This has the same shape as lockPost but targets doRecommend, and returns null on
            // failure.
            respone = client.getTyped(HttpEngine.buildTiebaUrl("/tieba/group/doRecommend/" + tieId), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "recommendPost error: " + e);
        }
        return respone;
    }

    @Override
    public ApiResponse<PostList> fetchRandomHotPosts() {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        // String.format with no arguments just yields the literal path. The call sends no
        // signedParams and needs no paging.
        String url = String.format("/tieba/tie/recommend4Random.html");
        ApiResponse response = null;
        try {
            // Uses the three-argument getTyped overload without signedParams, like
            // fetchForbidReasons.
            response = client.getTyped(HttpEngine.buildTiebaUrl(url), null, type);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getRandomHotData error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public ApiResponse<PostList> fetchHotPosts(int pageNum, int pageSize) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        // The two trailing hyphens leave both id slots empty. For example, page 1 and size 20 give
        // "/tieba/tie/hotStatusNewest-1-20--.html". As in fetchRandomHotPosts, no signedParams are
        // sent.
        String url = String.format("/tieba/tie/hotStatusNewest-%d-%d--.html", pageNum, pageSize);
        ApiResponse response = null;
        try {
            response = client.getTyped(HttpEngine.buildTiebaUrl(url), null, type);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "getLatestData error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public ApiResponse<ForumList> fetchGroupList(Map<String, String> signedParams, int pageNum, int pageSize, int forumType) {
        Type type = new TypeToken<ApiResponse<ForumList>>() {
        }.getType();

        // forumType 2 selects the group list, as in fetchForumInfo; any other value the tieba list.
        String url = String.format(forumType == 2 ? "/tieba/group/list-%d-%d.html" : "/tieba/list-%d-%d.html", pageNum, pageSize);

        try {
            // For example, forumType 2, page 1 and size 20 request "/tieba/group/list-1-20.html".
            return client.getTyped(HttpEngine.buildTiebaUrl(url), null, type, signedParams);
        } catch (IOException e) {
            Log.e("CommunityApiImpl", "groupList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<ContributeUploadImagesResult> uploadImages(Map<String, String> signedParams, int type,
                                                                  int width, int height, List<String> filePaths) {
        Type rspType = new TypeToken<ApiResponse<ContributeUploadImagesResult>>() {
        }.getType();

        // The upload goes through uploadFiles and HttpEngine.buildUrl, not buildTiebaUrl. The
        // files go under the form name "files", followed by the name and value pairs type, width
        // and height. The engine returns the raw body as a String rather than a parsed object.
        String result = client.uploadFiles(signedParams, HttpEngine.buildUrl("/contribute/uploadImages"), "files",
                filePaths, "type", type, "width", width, "height", height);
        // A null or empty body is treated as a connection failure and mapped to 502, since there
        // is no IOException to catch on this path.
        if (result == null || result.isEmpty()) {
            return new ApiResponse<>(502, "连接服务器失败");
        }
        // A fresh Gson parses the body into the typed response. Text that is not valid JSON for
        // this type makes fromJson throw, and this method does not catch that.
        return new Gson().fromJson(result, rspType);
    }
}
