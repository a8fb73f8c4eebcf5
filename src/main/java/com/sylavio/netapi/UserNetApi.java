/*
 * Declares the user-account calls: comment and download lists, code and token login, account
 * binding, profile edits, settings, follow relations, medals and grade. Some calls return
 * LoginRespone, MyCommentResponse or BaseRespone directly, while most wrap their result in
 * ApiResponse. The calls that return raw ApiResponse give an untyped result, so a caller can rely
 * only on the code and message.
 */
package com.sylavio.netapi;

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
import com.sylavio.model.result.UserDownloadResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.List;
import java.util.Map;

/**
 * The login-family calls take Object... args, so the number and types of those arguments are not
 * checked at compile time.
 */
public interface UserNetApi {

    /**
     * pageNo is an int, and the trailing Object... args is not typed, so a caller can pass any
     * extra values.
     */
    MyCommentResponse fetchMyComments(Map<String, String> extraParams, int pageNo, Object... args);

    BaseRespone addDownloads(Map<String, String> extraParams, int objectType, int subType, Object... args);

    /**
     * loginType comes before extraParams here.
     */
    LoginRespone loginWithCode(int loginType, Map<String, String> extraParams, Object... args);

    /**
     * Unlike the other LoginRespone calls, this one takes typed parameters instead of Object...
     * args.
     */
    LoginRespone updateExtInfo(Map<String, String> extraParams, int updateType, long userId, String value);

    LoginRespone loginWithToken(Map<String, String> extraParams, Object... args);

    /**
     * The boolean comes before the map, so the parameter order differs from updateFace and
     * updateSignature.
     */
    LoginRespone updateNickname(boolean withProp, Map<String, String> extraParams, Object... args);

    /**
     * No map of extra parameters is passed here. Four of the five parameters are int, and
     * objectType and subType sit apart, so mixing them up still compiles.
     */
    ApiResponse<UserDownloadResult> fetchUserDownloads(int page, int objectType, long userId, int subType, int lastId);

    /**
     * Here and in updateUserSettings and fetchUserSettings, extraParams is the last parameter, not
     * the first.
     */
    ApiResponse reportApps(int appCount, String apps, String selbezoToken, Map<String, String> extraParams);

    /**
     * Only the id is passed, with no map of extra parameters.
     */
    ApiResponse<UserSimple> fetchUserSimple(long sylavio_uid);

    ApiResponse<UserSettingsResult> updateUserSettings(long userId, UserSettings settings, int type, Map<String, String> extraParams);

    ApiResponse<UserSettingsResult> fetchUserSettings(long userId, Map<String, String> extraParams);

    ApiResponse<ReviewStatusResult> fetchReviewStatus(String resourceIds, Map<String, String> extraParams);

    /**
     * Ids are passed as a List<Long>, so a null element can be placed in the list without a
     * compile error.
     */
    ApiResponse<UserInfoList> fetchUserInfoBatch(List<Long> ids);

    ApiResponse<SelbeZoTokenResult> fetchSelbeZoToken(Map<String, String> extraParams);

    /**
     * Takes the same parameters in the same order as cancelUserRelation, so the two calls can be
     * swapped without a type error.
     */
    ApiResponse addUserRelation(Map<String, String> extraParams,int relationType,long userId);

    ApiResponse<UserResult> fetchUserByName(Map<String, String> extraParams, int userType, String keyword, int page);

    ApiResponse checkCanMessage(Map<String, String> extraParams, long userId);

    /**
     * relationType is long here, while addUserRelation and cancelUserRelation take it as an int.
     */
    ApiResponse<UserResult> fetchUserPage(Map<String, String> extraParams, long relationType, boolean isSelf, long queryUserId, int page);

    /**
     * Returns void, so callers get no result from this call.
     */
    void reportUserEvent(int statType,int objectType,long objectId,long userId);

    LoginRespone updateFace(Map<String, String> extraParams, Object... args);

    /**
     * Like fetchUserGrade, this takes only the user id and no map of extra parameters.
     */
    ApiResponse<MedalListResult> fetchMedalList(long userId);

    ApiResponse<UserRecommand> fetchRecommendedUsers(Map<String, String> extraParams);

    ApiResponse cancelUserRelation(Map<String, String> extraParams, int relationType, long userId);

    ApiResponse checkCanFollow(Map<String, String> extraParams, long userId);

    /**
     * bindMini, bindQq and bindYy have the same signature as loginWithToken, so the compiler
     * cannot tell their arguments apart.
     */
    LoginRespone bindMini(Map<String, String> extraParams, Object... args);

    LoginRespone bindQq(Map<String, String> extraParams, Object... args);

    LoginRespone bindYy(Map<String, String> extraParams, Object... args);

    ApiResponse<UserGradeDetailResult> fetchUserGrade(long userId);

    /**
     * Returns a typed count, while the relation add and cancel calls return raw ApiResponse.
     */
    ApiResponse<UserRelaCount> fetchUserRelationCount(Map<String, String> extraParams, long userId);

    LoginRespone updateSignature(Map<String, String> extraParams, Object... args);

    ApiResponse<UserRelativeResult> fetchUserRelations(Map<String, String> extraParams, long userId);
}
