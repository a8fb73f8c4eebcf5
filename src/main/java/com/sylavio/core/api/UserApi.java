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

/**
 * Several login calls take trailing Object... args, so the compiler checks neither how many values
 * follow nor their types. The callback must come before those values.
 */
public interface UserApi {
    /**
     * 获取第三方登录access_token
     *
     * @param callback
     */
    void getWxAccess(String secret, ApiCallback2<WXRespone> callback);

    /**
     * 第三方登录
     *
     * @param access_token
     * @param openId
     * @param callback
     */
    void loginWeixin(String access_token, String openId, ApiCallback2<WXRespone> callback);

    /**
     * 使用code登录
     *
     * @param type
     * @param timestamp
     * @param code
     * @param callback
     */
    void loginWithCode(int type, long timestamp, String code, ApiCallback2<LoginRespone> callback);

    /**
     * 绑定手机号
     *
     * @param callback
     */
    void bindPhone(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 绑定第三方账户
     *
     * @param type
     * @param userId
     * @param token
     * @param callback
     */
    void bindAccount(int type, String userId, String token, ApiCallback2<ApiResponse> callback);

    /**
     * 用手机登录
     */
    void loginByPhone(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 不同登录类型
     */
    void loginByType(int type, ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 快速登录
     */
    void quickLogin(boolean termByUser, ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 获取我的盒值评论
     */
    void getMyComments(ApiCallback2<MyCommentResponse> callback, int forumId, Object... args);

    /**
     * 更新用户状态
     *
     * @param state
     * @param begin
     * @param end
     */
    void updateUserState(int state, int begin, long end, long userId);

    /**
     * 检查用户状态
     *
     * @param userId
     * @param forumId
     * @param callback
     */
    void checkUserStatus(int userId, int forumId, ApiCallback2<BaseRespone> callback, Object... args);

    /**
     * Same signature as followUser. id is an int here, while most user ids elsewhere are long.
     */
    void unfollowUser(int id, long type, ApiCallback2<ApiResponse> callback);

    void getUserStats(long user_id, ApiCallback2<ApiResponse> callback);

    void deactivateUser(long forumId, ApiCallback2<ApiResponse> callback);

    /**
     * forumId is an int between the settings object and the callback.
     */
    void saveUserSettings(long user_id,UserSettings userSettings, int forumId, ApiCallback2<UserSettingsResult> callback);

    void getUserSettings(long userId, ApiCallback2<UserSettingsResult> callback);

    /**
     * Sort direction is a boolean, and sort is a separate long.
     */
    void getUserList(long userId, boolean asc, long sort, int per_page, ApiCallback2<ApiResponse<UserResult>> callback);

    /**
     * The String parameter is named url.
     */
    void getUserByName(int page, String url, int count, ApiCallback2<ApiResponse<UserResult>> callback);

    /**
     * Same signature as unfollowUser, so only the method name separates the two actions.
     */
    void followUser(int id, long type, ApiCallback2<ApiResponse> callback);

    /**
     * 刷新登录
     */
    void refreshLogin(ApiCallback2<LoginRespone> callback, Object... args);

    /**
     * 获取推荐用户
     */
    void getRecommendUsers(ApiCallback2<ApiResponse<UserRecommand>> callback);

    /**
     * 登出
     */
    void logout(ApiCallback2<LoginRespone> callback, Object... args);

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
     * The five numeric filters sit side by side. Their order must match the declaration.
     */
    void getDownloads(int page, int per_page, long source_id, int source_type, int status, ApiCallback2<UserDownloadResult> callback);

    /**
     * Takes only the user id.
     */
    void getSimpleUser(long userId, ApiCallback2<UserSimple> callBack);

    /**
     * version is passed as a String.
     */
    void getReviewStatus(String version,ApiCallback2<ApiResponse<ReviewStatusResult>> callback);

    /**
     * Takes no input besides the callback.
     */
    void getBoxToken(ApiCallback2<ApiResponse<SelbeZoTokenResult>> callBack);

    /**
     * targetUserId picks whose medals are fetched.
     */
    void getMedalList(long targetUserId, ApiCallback2<ApiResponse<MedalListResult>> callback);

    /**
     * targetUserId picks whose grade detail is fetched.
     */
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
