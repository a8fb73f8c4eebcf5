/*
 * Declares the account and user-relation calls: third-party login and binding, profile updates,
 * follow checks, settings, user lookups, download records, medals and grades. Every method returns
 * void, and all but reportUserEvent take an ApiCallback2. The results are either bare entities
 * such as LoginRespone and UserSimple, or ApiResponse wrappers. bindMini, updateSignature,
 * loginByType, updateNickname, getMyComments, addDownloads, refreshLogin, updateFace, bindQq and
 * bindYy end in Object... args, so the compiler checks neither the count nor the types of those
 * request fields.
 */
package com.sylavio.core.api;

import com.sylavio.model.entity.MyCommentResponse;
import com.sylavio.model.entity.ReviewStatusResult;
import com.sylavio.model.entity.UserRecommand;
import com.sylavio.model.entity.UserRelaCount;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserResult;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.entity.loginentity.SelbeZoTokenResult;
import com.sylavio.model.entity.loginentity.MedalListResult;
import com.sylavio.model.entity.loginentity.UserGradeDetailResult;
import com.sylavio.model.entity.loginentity.UserInfoList;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.model.entity.loginentity.WXRespone;
import com.sylavio.model.result.UserDownloadResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.List;

public interface UserApi {
    /**
     * 获取第三方登录access_token
     *
     * @param callback
     */
    void getWxAccess(String code, ApiCallback2<WXRespone> callback);

    /**
     * 第三方登录
     *
     * @param openId
     * @param accessToken
     * @param callback
     */
    void loginWeixin(String openId, String accessToken, ApiCallback2<WXRespone> callback);

    /**
     * 更新扩展资料
     *
     * @param updateType
     * @param userId
     * @param value
     * @param callback
     */
    void updateExtInfo(int updateType, long userId, String value, ApiCallback2<LoginRespone> callback);

    /**
     * 绑定mini账号
     *
     * @param callback
     */
    void bindMini(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 上报应用数量
     *
     * @param appCount
     * @param apps
     * @param selbezoToken
     * @param callback
     */
    void reportApps(int appCount, String apps, String selbezoToken, ApiCallback2<ApiResponse> callback);

    /**
     * 更新签名
     */
    void updateSignature(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 不同登录类型
     */
    void loginByType(int type, ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 更新昵称
     */
    void updateNickname(boolean withProp, ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 获取我的盒值评论
     */
    void getMyComments(ApiCallback2<MyCommentResponse> callback, int page, Object... args);

    /**
     * 上报统计
     *
     * @param statType
     * @param objectType
     * @param objectId
     */
    void reportUserEvent(int statType, int objectType, long objectId, long userId);

    /**
     * 上报下载记录
     *
     * @param objectType
     * @param subType
     * @param callback
     */
    void addDownloads(int objectType, int subType, ApiCallback2<BaseRespone> callback, Object... args);

    /**
     * Same signature as followUser.
     */
    void unfollowUser(int type, long userId, ApiCallback2<ApiResponse> callback);

    /**
     * Takes only the target userId, whereas followUser and unfollowUser also take an int type
     * before it.
     */
    void checkCanFollow(long userId, ApiCallback2<ApiResponse> callback);

    /**
     * Has the same shape as checkCanFollow: one userId and an untyped ApiResponse callback.
     */
    void checkCanMessage(long userId, ApiCallback2<ApiResponse> callback);

    /**
     * uiType is an int between the settings object and the callback.
     */
    void saveUserSettings(long user_id,UserSettings userSettings, int uiType, ApiCallback2<UserSettingsResult> callback);

    /**
     * Reports the same UserSettingsResult type as saveUserSettings, so one callback type can
     * handle both.
     */
    void getUserSettings(long userId, ApiCallback2<UserSettingsResult> callback);

    /**
     * Here relationType is a long, not an int. Since it and queryUserId are both longs, swapping
     * them still compiles.
     */
    void getUserList(long relationType, boolean isSelf, long queryUserId, int page, ApiCallback2<ApiResponse<UserResult>> callback);

    /**
     * The int userType leads, then the name and the page. The result is a UserResult inside
     * ApiResponse, like getUserList.
     */
    void getUserByName(int userType, String userName, int page, ApiCallback2<ApiResponse<UserResult>> callback);

    /**
     * The int type comes before the userId, and the result is an untyped ApiResponse.
     */
    void followUser(int type, long userId, ApiCallback2<ApiResponse> callback);

    /**
     * 刷新登录
     */
    void refreshLogin(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 获取推荐用户
     */
    void getRecommendUsers(ApiCallback2<ApiResponse<UserRecommand>> callback);

    /**
     * 更新头像
     */
    void updateFace(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 批量获取用户信息
     */
    void getUserInfoBatch(List<Long> userIds, ApiCallback2<UserInfoList> callback);

    /**
     * 获取用户赞和粉丝
     */
    void getRelationCount(long userId, ApiCallback2<ApiResponse<UserRelaCount>> callback);

    /**
     * 获取与我相关的
     */
    void getRelatives(long userId, ApiCallback2<ApiResponse<UserRelativeResult>> callback);

    /**
     * page, objectType, subType and lastId are ints split by the long userId. lastId is an int
     * here, while getUserPosts in CommunityApi takes a long lastId.
     */
    void getDownloads(int page, int objectType, long userId, int subType, int lastId, ApiCallback2<UserDownloadResult> callback);

    /**
     * Reports a bare UserSimple rather than one wrapped in ApiResponse.
     */
    void getSimpleUser(long userId, ApiCallback2<UserSimple> callBack);

    /**
     * resourceIds is passed as one String.
     */
    void getReviewStatus(String resourceIds,ApiCallback2<ApiResponse<ReviewStatusResult>> callback);

    /**
     * Takes nothing but the callback, which receives SelbeZoTokenResult inside ApiResponse.
     */
    void getBoxToken(ApiCallback2<ApiResponse<SelbeZoTokenResult>> callBack);

    /**
     * Has the same shape as getGradeDetail: a targetUserId and an ApiResponse-wrapped result.
     */
    void getMedalList(long targetUserId, ApiCallback2<ApiResponse<MedalListResult>> callback);

    void getGradeDetail(long targetUserId, ApiCallback2<ApiResponse<UserGradeDetailResult>> callback);

    /**
     * 绑定QQ: args are accessToken, qq, qqId name/value pairs.
     */
    void bindQq(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 绑定YY: args are yy, yyuid name/value pairs.
     */
    void bindYy(ApiCallback2<LoginRespone> callback, Object... args);
}
