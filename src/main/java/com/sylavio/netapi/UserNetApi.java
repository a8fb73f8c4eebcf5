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

    MyCommentResponse fetchMyComments(Map<String, String> extraParams, int pageNo, Object... args);

    BaseRespone postUserAction(Map<String, String> extraParams, int type, int pageNo, Object... args);

    /**
     * loginType comes before extraParams here but after it in loginWithPassword.
     */
    LoginRespone loginWithCode(int loginType, Map<String, String> extraParams, Object... args);

    LoginRespone loginWithPassword(Map<String, String> extraParams, int loginType, long userId, String token);

    LoginRespone loginWithToken(Map<String, String> extraParams, Object... args);

    LoginRespone loginOrRegister(boolean flag, Map<String, String> extraParams, Object... args);

    /**
     * uid is an int while viewProfileUid is a long, so the two user ids are not interchangeable.
     */
    ApiResponse<UserDownloadResult> fetchUserDownloads(int onebyone_results, int uid, long viewProfileUid, int pageNo, int pageSize);

    /**
     * Here and in updateUserSettings and fetchUserSettings, extraParams is the last parameter, not
     * the first.
     */
    ApiResponse bindAccount(int type, String account, String password, Map<String, String> extraParams);

    ApiResponse<UserSimple> fetchUserSimple(long sylavio_uid);

    ApiResponse<UserSettingsResult> updateUserSettings(long userId, UserSettings settings, int type, Map<String, String> extraParams);

    ApiResponse<UserSettingsResult> fetchUserSettings(long userId, Map<String, String> extraParams);

    ApiResponse<ReviewStatusResult> fetchReviewStatus(String url, Map<String, String> extraParams);

    /**
     * Ids are passed as a List<Long>, so a null element can be placed in the list without a
     * compile error.
     */
    ApiResponse<UserInfoList> fetchUserInfoBatch(List<Long> ids);

    ApiResponse<SelbeZoTokenResult> fetchSelbeZoToken(Map<String, String> extraParams);

    ApiResponse updateUserField(Map<String, String> extraParams,int loginFrom,long uid);

    ApiResponse<UserResult> fetchUserByName(Map<String, String> extraParams, int pageNo, String keyword, int pageSize);

    ApiResponse followUser(Map<String, String> extraParams, long userId);

    ApiResponse<UserResult> fetchUserPage(Map<String, String> extraParams, long userId, boolean isFans, long lastId, int pageSize);

    /**
     * Returns void, so callers get no result from this call.
     */
    void reportUserEvent(int wantId0,int wantId1,long wantId2,long wantId3);

    LoginRespone loginWithPhone(Map<String, String> extraParams, Object... args);

    ApiResponse<MedalListResult> fetchMedalList(long userId);

    ApiResponse<UserRecommand> fetchRecommendedUsers(Map<String, String> extraParams);

    ApiResponse blockUser(Map<String, String> extraParams, int status, long userId);

    ApiResponse unblockUser(Map<String, String> extraParams, long userId);

    LoginRespone refreshLogin(Map<String, String> extraParams, Object... args);

    LoginRespone bindQq(Map<String, String> extraParams, Object... args);

    LoginRespone bindYy(Map<String, String> extraParams, Object... args);

    ApiResponse<UserGradeDetailResult> fetchUserGrade(long userId);

    ApiResponse<UserRelaCount> fetchUserRelationCount(Map<String, String> extraParams, long userId);

    LoginRespone loginWithSocial(Map<String, String> extraParams, Object... args);

    ApiResponse<UserRelativeResult> fetchUserRelations(Map<String, String> extraParams, long userId);
}
