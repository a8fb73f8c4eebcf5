/*
 * Turns user-account operations (relations, search, login, profile edits, downloads, settings,
 * medals, grades, app reports) into HTTP calls on one shared HttpEngine and returns the server's
 * reply as model objects. Most methods use one of two patterns. Typed calls let the engine decode
 * into an ApiResponse and turn an IOException into a 502 response. Raw calls get a JSON string,
 * parse it with Gson, and return null on any exception or empty reply. Login, nickname and face
 * updates also retry three backup hosts in turn. The engine is the only shared state, and no call
 * order is required.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.model.result.UserDownloadResult;
import com.sylavio.netapi.UserNetApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers must handle two failure styles: the typed ApiResponse methods return a 502 response on
 * IOException, while the raw-string methods, updateExtInfo, fetchReviewStatus, reportApps and
 * fetchRecommendedUsers can return null.
 */
public class UserApiImpl implements UserNetApi {

    /**
     * Every request in the class goes through this one engine, and it is the only field, so the
     * methods share no other state.
     */
    private HttpEngine apiClient = HttpEngine.getInstance();

    @Override
    public ApiResponse checkCanMessage(Map<String, String> header,long tuid) {
        // The anonymous TypeToken subclass keeps the generic type at runtime despite erasure; here
        // it is the raw ApiResponse, so no payload type is given to the decoder.
        final Type type = new TypeToken<ApiResponse>() {
        }.getType();
        ApiResponse canMsgResult;
        try {
            // The target user id is the last path segment; tuid 42 gives "/checkCanMsg/1/42", and
            // no query parameters are sent.
            String url="/checkCanMsg/1/"+tuid;
            canMsgResult = (ApiResponse) apiClient.getJsonFromUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "checkCanMsg error: " + e);
            // A failed connection becomes a 502-coded response, so callers check the code rather
            // than catching an exception.
            return new ApiResponse(502, "连接服务器失败");
        }
        return canMsgResult;
    }
    @Override
    public ApiResponse checkCanFollow(Map<String, String> header,long tuid) {
        final Type type = new TypeToken<ApiResponse>() {
        }.getType();
        ApiResponse canAttendResult;
        try {
            // Same flow as checkCanMessage on a different path; tuid 7 gives
            // "/checkCanAttend/1/7".
            String url="/checkCanAttend/1/"+tuid;
            canAttendResult = (ApiResponse) apiClient.getJsonFromUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "checkCanAttend error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
        return canAttendResult;
    }

    @Override
    public LoginRespone updateExtInfo(Map<String, String> headers, int keyType, long userId, String value) {
        final Type type = new TypeToken<LoginRespone>() {}.getType();
        String key = null;

        // keyType chooses which form field carries value: 1, 2 and 3 map to the three field names
        // below, and keyType itself is also sent as updateType.
        switch (keyType) {
            case 1:
                key = "adress";
                break;
            case 2:
                key = "school";
                break;
            case 3:
                key = "grade";
                break;
        }

        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(userId));
        // Example: keyType 2, userId 5, value "X" posts userId=5, school=X and updateType=2.
        params.put(key, value);
        params.put("updateType", String.valueOf(keyType));

        LoginRespone loginRespone = null;
        String api = "/user/updateExtInfo";
        try {
            // Unlike the relation calls, this wraps the path with buildApiUrlV7 before posting
            // through postTyped.
            loginRespone = (LoginRespone) apiClient.postTyped(HttpEngine.buildApiUrlV7(api), params, type, headers);
        } catch (IOException e) {
            Log.e("UserApiImpl", "updateExtInfo error: " + e);
            // On IOException the still-null loginRespone is returned, so failure shows up as null,
            // not as a 502 response.
            return loginRespone;
        }
        return loginRespone;
    }

    @Override
    public ApiResponse addUserRelation(Map<String, String> header,int rela,long tuid) {
        final Type type = new TypeToken<ApiResponse>() {
        }.getType();
        ApiResponse addRelaResult;
        try {
            // The relation type and target id are joined by a hyphen in one segment; rela 1 and
            // tuid 42 give "/addUserRela/1/1-42", posted with no body parameters.
            String url="/addUserRela/1/"+rela +"-"+tuid;
            addRelaResult = (ApiResponse) apiClient.postJsonToUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "addUserRela error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
        return addRelaResult;
    }

    @Override
    public ApiResponse<UserRelativeResult> fetchUserRelations(Map<String,String> header, long tuid) {
        final Type type = new TypeToken<ApiResponse<UserRelativeResult>>() {
        }.getType();
        ApiResponse<UserRelativeResult> userRelationResult;
        try {
            // Same GET pattern as checkCanMessage, but the payload is decoded as
            // UserRelativeResult.
            String url="/userReleBetween/1/"+tuid;
            userRelationResult = (ApiResponse<UserRelativeResult>) apiClient.getJsonFromUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "userReleBetween error: " + e);
            return new ApiResponse<UserRelativeResult>(502, "连接服务器失败");
        }
        return userRelationResult;
    }

    @Override
    public ApiResponse cancelUserRelation(Map<String, String> header, int rela, long tuid) {
        final Type type = new TypeToken<ApiResponse>() {
        }.getType();
        ApiResponse cancelRelaResult;
        try {
            // Mirrors addUserRelation with the same rela-tuid segment, so a relation is removed
            // with the same two values used to add it.
            String url="/cancelUserRela/1/"+rela+"-"+tuid;
            cancelRelaResult = (ApiResponse) apiClient.postJsonToUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "cancelUserRela error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
        return cancelRelaResult;
    }

    @Override
    public ApiResponse<UserRelaCount> fetchUserRelationCount(Map<String,String> header,long loginUserId) {
        final Type type = new TypeToken<ApiResponse<UserRelaCount>>() {
        }.getType();
        ApiResponse<UserRelaCount> userRelaCountResult;
        try {
            // The path uses the logged-in user's id; loginUserId 9 gives "/userRelaCount/1/9".
            String url="/userRelaCount/1/"+loginUserId;
            userRelaCountResult = (ApiResponse<UserRelaCount>) apiClient.getJsonFromUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "userRelaCount error: " + e);
            return new ApiResponse<UserRelaCount>(502, "连接服务器失败");
        }
        return userRelaCountResult;
    }

    @Override
    public ApiResponse<UserResult> fetchUserByName(Map<String,String> header, int catName, String searchKey, int pageIndex) {
        final Type type = new TypeToken<ApiResponse<UserResult>>() {
        }.getType();
        ApiResponse<UserResult> searchUserByNameResult;
        try {
            // The search text is URL-encoded so spaces and non-ASCII characters survive in the
            // query; UnsupportedEncodingException is an IOException, so the catch below covers it.
            String keyUTF = URLEncoder.encode(searchKey, "UTF-8");
            // Example: catName 3, searchKey "a b", pageIndex 2 gives
            // "/searchUser/1/3?searchkey=a+b&pageIndex=2".
            String url="/searchUser/1/"+catName +"?searchkey=" + keyUTF + "&pageIndex=" + pageIndex;
            searchUserByNameResult = (ApiResponse<UserResult>) apiClient.getJsonFromUrl(url, null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "searchUser error: " + e);
            return new ApiResponse<UserResult>(502, "连接服务器失败");
        }
        return searchUserByNameResult;
    }

    @Override
    public ApiResponse<UserResult> fetchUserPage(Map<String, String> header, long relationType, boolean isSelf, long queryUserId, int page) {
        final Type type = new TypeToken<ApiResponse<UserResult>>() {
        }.getType();
        ApiResponse<UserResult> userRelaResult;
        try {
            // Example: relationType 2, isSelf true, queryUserId 9, page 1 builds
            // "/userRela/1/2?isSelf=1&queryUserId=9&pageIndex=1".
            StringBuilder url = new StringBuilder("/userRela/1/").append(relationType).append("?");
            // The boolean is sent as 1 or 0, not as true or false.
            url.append("isSelf=").append(isSelf ? 1 : 0);
            url.append("&queryUserId=" + queryUserId);
            url.append("&pageIndex=" + page);
            userRelaResult = (ApiResponse<UserResult>) apiClient.getJsonFromUrl(url.toString()
                    , null, type, header);
        } catch (IOException e) {
            Log.e("UserApiImpl", "userRela error: " + e);
            return new ApiResponse<UserResult>(502, "连接服务器失败");
        }
        return userRelaResult;
    }

    @Override
    public LoginRespone loginWithCode(int type, Map<String, String> headers, Object... params) {
        try {
            String serverUrl = null;
            // Code 11 picks the plain login path and 12 to 14 each pick a provider-specific login
            // path.
            switch (type) {
                case 11: {
                    serverUrl = "/user/login";
                }
                break;
                case 12: {
                    serverUrl = "/user/login_weixin";
                }
                break;
                case 13: {
                    serverUrl = "/user/login_qq";
                }
                break;
                case 14: {
                    serverUrl = "/user/login_weibo";
                }
                break;
            }
            // Fall back to the backup servers one after another
            String result = apiClient.postForm(headers, HttpEngine.buildApiUrlV7(serverUrl), params);
            // The next host is tried only when the previous postForm returned null; an empty
            // string stops the chain and then falls through to return null below.
            if (result == null)
                result = apiClient.postForm(headers, HttpEngine.buildVersionedUrl("http://203.0.113.1:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.postForm(headers, HttpEngine.buildVersionedUrl("http://203.0.113.2:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.postForm(headers, HttpEngine.buildVersionedUrl("http://203.0.113.3:8021/api/m/mc", serverUrl), params);
            // A reply is parsed only if it is non-null and non-empty; with all four hosts giving
            // null the method returns null.
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            // Any exception, including Gson parse errors and runtime errors from the engine, is
            // printed and swallowed, so the caller only sees null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LoginRespone loginWithToken(Map<String, String> headers, Object... params) {
        try {
            // A single GET with the caller's headers and varargs params, with no backup hosts; an
            // empty body also yields null.
            String result = apiClient.get(headers, HttpEngine.buildApiUrlV7("/user/loginedInfo"), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LoginRespone updateNickname(boolean regProp, Map<String, String> headers, Object... params) {
        try {
            // regProp chooses between the two nickname endpoints; the rest of the flow is the same
            // for both.
            String serverUrl = regProp ? "/user/updateNickNameWithProp" : "/user/updateNickName";
            // Fall back to the backup servers one after another
            String result = apiClient.post(headers, HttpEngine.buildApiUrlV7(serverUrl), params);
            // Same fallback as loginWithCode, but through post instead of postForm, so the params
            // go through the engine's other encoding path.
            if (result == null)
                result = apiClient.post(headers, HttpEngine.buildVersionedUrl("http://203.0.113.1:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.post(headers, HttpEngine.buildVersionedUrl("http://203.0.113.2:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.post(headers, HttpEngine.buildVersionedUrl("http://203.0.113.3:8021/api/m/mc", serverUrl), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LoginRespone updateSignature(Map<String, String> headers, Object... params) {
        try {
            // Only the primary host is tried; a null or empty reply, or any exception, yields
            // null.
            String result = apiClient.post(headers, HttpEngine.buildApiUrlV7("/user/updateSignature"), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LoginRespone updateFace(Map<String, String> headers, Object... params) {
        try {
            String serverUrl = "/user/updateFace";
            // Fall back to the backup servers one after another
            String result = apiClient.uploadFace(headers, HttpEngine.buildApiUrlV7(serverUrl), params);
            // The face upload uses the same null-triggered fallback, calling uploadFace on each
            // host with the same params.
            if (result == null)
                result = apiClient.uploadFace(headers, HttpEngine.buildVersionedUrl("http://203.0.113.1:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.uploadFace(headers, HttpEngine.buildVersionedUrl("http://203.0.113.2:8021/api/m/mc", serverUrl), params);
            if (result == null)
                result = apiClient.uploadFace(headers, HttpEngine.buildVersionedUrl("http://203.0.113.3:8021/api/m/mc", serverUrl), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public BaseRespone addDownloads(Map<String, String> headers, int objectType, int subType, Object... params) {
        try {
            // Builds the batch path with the object type as a query parameter before the params
            // are posted.
            StringBuffer sb = new StringBuffer("");
            sb.append("/userDl/addBatch").append("?");
            sb.append("ot=").append(objectType);
            // Subtype is added only when positive; objectType 4 with subType 0 gives
            // "/userDl/addBatch?ot=4", with subType 2 "/userDl/addBatch?ot=4&sot=2".
            if (subType > 0) {
                sb.append("&sot=").append(subType);
            }
            // The path goes through buildUrl, not buildApiUrlV7, and the reply is parsed as
            // BaseRespone.
            String result = apiClient.post(headers, HttpEngine.buildUrl(sb.toString()), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<BaseRespone>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public ApiResponse<UserDownloadResult> fetchUserDownloads(int pt, int ot, long userId, int st, int queryId) {
        final Type type = new TypeToken<ApiResponse<UserDownloadResult>>() {
        }.getType();
        ApiResponse<UserDownloadResult> downloadResult;
        try {
            // The platform value in the query always comes from McResourceDeviceTypeEnums.android;
            // ot 1, st 2, userId 5, queryId 0 gives "/userDl/list?ot=1&pt=<android
            // code>&sot=2&uid=5&qId=0".
            String url = "/userDl/list?" +
                    "ot=" + ot +
                    "&pt=" + McResourceDeviceTypeEnums.android.getCode() +
                    "&sot=" + st +
                    "&uid=" + userId +
                    "&qId=" + queryId;
            // The three-argument overload is used, so no headers are sent with this request.
            downloadResult = (ApiResponse<UserDownloadResult>) apiClient.getJsonFromUrl(url, null, type);
        } catch (IOException e) {
            Log.e("UserApiImpl", "queryUserDownload error: " + e);
            return new ApiResponse<UserDownloadResult>(502, "连接服务器失败");
        }
        return downloadResult;
    }

    @Override
    public void reportUserEvent(int statType, int objectType, long objectId, long userId) {
        String api;
        // A user id goes into the query only when positive; statType 2, objectType 3, objectId 10
        // and userId 0 give "/stat?st=2&ot=3&pt=1&oid=10".
        if (userId > 0) {
            api = "/stat?st=%d&ot=%d&pt=1&oid=%d&uid=%d";
            api = String.format(api, statType, objectType, objectId, userId);
        } else {
            api = "/stat?st=%d&ot=%d&pt=1&oid=%d";
            api = String.format(api, statType, objectType, objectId);
        }
        try {
            // Sent with null params and null type, and the reply is ignored, so the method has no
            // result to give back.
            apiClient.postJsonToUrl(api, null, null);
        } catch (IOException e) {
            // statistics are best effort; failures are ignored
        }
    }

    @Override
    public MyCommentResponse fetchMyComments(Map<String, String> headers, int page, Object... params) {
        MyCommentResponse cr = null;
        try {
            int nextPage = page + 1;
            // The page number is the last hyphenated part of the path; page 3 gives
            // "/myComments-1-3".
            String api = "/myComments-1-" + page;
            String result = apiClient.get(headers, HttpEngine.buildUrl(api), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                cr = gson.fromJson(result, new TypeToken<MyCommentResponse>() {
                }.getType());
            }
        } catch (Exception e) {
            // Any exception, including a parse failure, leaves cr null, which is what the caller
            // receives.
            Log.e("UserApiImpl", "queryUserDownload error: " + e);
        }
        return cr;
    }

    @Override
    public ApiResponse<UserSimple> fetchUserSimple(long uid) {
        final Type type = new TypeToken<ApiResponse<UserSimple>>() {
        }.getType();
        ApiResponse<UserSimple> userInfoResult;
        try {
            // Built with buildApiUrl and sent through getTyped without headers; uid 12 gives
            // "/user/info/12".
            String url = "/user/info/" + uid;
            userInfoResult = (ApiResponse<UserSimple>) apiClient.getTyped(HttpEngine.buildApiUrl(url), null, type);
        } catch (IOException e) {
            Log.e("UserApiImpl", "getUserInfo error: " + e);
            return new ApiResponse<UserSimple>(502, "连接服务器失败");
        }
        return userInfoResult;
    }

    @Override
    public ApiResponse<UserInfoList> fetchUserInfoBatch(List<Long> uids) {
        final Type type = new TypeToken<ApiResponse<UserInfoList>>() {
        }.getType();
        ApiResponse<UserInfoList> getUserInfoListResult = null;
        // A null or empty list returns null without a request; this guard also keeps deleteCharAt
        // below from running on an empty builder.
        if (uids == null || uids.size() < 1)
            return getUserInfoListResult;

        try {
            StringBuilder userIds = new StringBuilder();
            // Each id is followed by a comma, and the final comma is then removed; ids 5 and 7
            // give "5,7," and then "5,7".
            for (Long uid : uids)
                userIds.append(uid + ",");
            userIds.deleteCharAt(userIds.length() - 1);
            String url = String.format("/vip/getUserVipInfoList?userIds=%s", userIds.toString());
            getUserInfoListResult = (ApiResponse<UserInfoList>) apiClient.getTyped(HttpEngine.buildApiUrl(url), null, type);
        } catch (IOException e) {
            Log.e("UserApiImpl", "getUserInfoList error: " + e);
            return new ApiResponse<UserInfoList>(502, "连接服务器失败");
        }
        return getUserInfoListResult;
    }

    @Override
    public ApiResponse<UserSettingsResult> updateUserSettings(long userId, UserSettings settings, int type, Map<String, String> headers) {
        final Type resultType = new TypeToken<ApiResponse<UserSettingsResult>>() {
        }.getType();
        ApiResponse<UserSettingsResult> userSettingsResult;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", String.valueOf(userId));
            // type picks the setting groups to send: 0 sends all six flags, 1 the four toast
            // flags, 2 the other two, and any other value sends only userId.
            if (type == 0 || type == 1) {
                params.put("msgNotifyToast", String.valueOf(settings.msgNotifyToast));
                params.put("msgSysToast", String.valueOf(settings.msgSysToast));
                params.put("msgPrivateToast", String.valueOf(settings.msgPrivateToast));
                params.put("msgBizToast", String.valueOf(settings.msgBizToast));
            }
            if (type == 0 || type == 2) {
                params.put("msgUnknown", String.valueOf(settings.msgUnknown));
                params.put("msgBoard", String.valueOf(settings.msgBoard));
            }
            // The settings map is passed as the request params on a relative path with the
            // caller's headers.
            userSettingsResult = (ApiResponse<UserSettingsResult>) apiClient.postJsonToUrl("/user/setting/update", params, resultType, headers);
        } catch (IOException e) {
            Log.e("UserApiImpl", "updateUserSettings error: " + e);
            return new ApiResponse<UserSettingsResult>(502, "连接服务器失败");
        }
        return userSettingsResult;
    }

    @Override
    public ApiResponse<UserSettingsResult> fetchUserSettings(long userId, Map<String, String> headers) {
        final Type type = new TypeToken<ApiResponse<UserSettingsResult>>() {
        }.getType();
        ApiResponse<UserSettingsResult> userSettingsResult;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", String.valueOf(userId));
            // userId goes in the params map, not in the path, unlike the other GETs in this class.
            userSettingsResult = (ApiResponse<UserSettingsResult>) apiClient.getJsonFromUrl("/user/setting/view", params, type, headers);
        } catch (IOException e) {
            Log.e("UserApiImpl", "viewUserSettings error: " + e);
            return new ApiResponse<UserSettingsResult>(502, "连接服务器失败");
        }
        return userSettingsResult;
    }

    @Override
    public ApiResponse<ReviewStatusResult> fetchReviewStatus(String resourceIds, Map<String, String> headers) {
        final Type type = new TypeToken<ApiResponse<ReviewStatusResult>>() {
        }.getType();
        ApiResponse<ReviewStatusResult> getReviewStatusResult = null;
        try {
            // The caller's id string is put into the query exactly as given.
            String url = String.format("/contribute/assist/getAssistStatus?resourcesIds=%s", resourceIds);
            getReviewStatusResult = (ApiResponse<ReviewStatusResult>) apiClient.getJsonFromUrl(url, null, type, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getReviewStatusResult;
    }

    @Override
    public ApiResponse<MedalListResult> fetchMedalList(long userId) {
        final Type type = new TypeToken<ApiResponse<MedalListResult>>() {
        }.getType();
        ApiResponse<MedalListResult> getUserMedalListResult;
        try {
            // The user id fills the path; userId 12 gives
            // "/user/medal/reachAndUnreachList-12_cache.html", sent without headers.
            String url = String.format("/user/medal/reachAndUnreachList-%d_cache.html", userId);
            getUserMedalListResult = (ApiResponse<MedalListResult>) apiClient.getTyped(HttpEngine.buildApiUrl(url), null, type);
        } catch (IOException e) {
            Log.e("UserApiImpl", "getUserMedalList error: " + e);
            return new ApiResponse<MedalListResult>(502, "连接服务器失败");
        }
        return getUserMedalListResult;
    }

    @Override
    public ApiResponse<UserGradeDetailResult> fetchUserGrade(long userId) {
        final Type type = new TypeToken<ApiResponse<UserGradeDetailResult>>() {
        }.getType();
        ApiResponse<UserGradeDetailResult> getUserGradeDetailsResult;
        try {
            // Example: userId 12 gives "/user/grade_score/12_cache.html", built with buildApiUrl
            // and fetched without headers.
            String url = String.format("/user/grade_score/%d_cache.html", userId);
            getUserGradeDetailsResult = (ApiResponse<UserGradeDetailResult>) apiClient.getTyped(HttpEngine.buildApiUrl(url), null, type);
        } catch (IOException e) {
            Log.e("UserApiImpl", "getUserGradeDetails error: " + e);
            return new ApiResponse<UserGradeDetailResult>(502, "连接服务器失败");
        }
        return getUserGradeDetailsResult;
    }

    @Override
    public ApiResponse<SelbeZoTokenResult> fetchSelbeZoToken(Map<String, String> headers) {
        final Type type = new TypeToken<ApiResponse<SelbeZoTokenResult>>() {
        }.getType();
        ApiResponse<SelbeZoTokenResult> selbeZoTokenResult;
        try {
            // A header-only GET with no params; the token payload is decoded as
            // SelbeZoTokenResult.
            String url="/user/report/validate";
            selbeZoTokenResult = (ApiResponse<SelbeZoTokenResult>) apiClient.getJsonFromUrl(url, null, type, headers);
        } catch (IOException e) {
            Log.e("UserApiImpl", "getReportToken error: " + e);
            return new ApiResponse<SelbeZoTokenResult>(502, "连接服务器失败");
        }
        return selbeZoTokenResult;
    }

    @Override
    public ApiResponse reportApps(int sysAppCount, String apps, String selbeZoToken, Map<String, String> headers) {
        final Type type = new TypeToken<ApiResponse>() {
        }.getType();
        ApiResponse bindAppResult;
        // The count, app list and token go into the body; the map is built before the try because
        // building it throws no IOException.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appCounts", String.valueOf(sysAppCount));
        params.put("apps", apps);
        params.put("selbezoToken", selbeZoToken);
        try {
            bindAppResult = (ApiResponse) apiClient.postJsonToUrl("/user/report/app", params, type, headers);
        } catch (IOException e) {
            Log.e("UserApiImpl", "reportAppNum error: " + e);
            // On IOException this returns null, not a 502 response like the other typed calls.
            return null;
        }
        return bindAppResult;
    }

    @Override
    public LoginRespone bindMini(Map<String, String> headers, Object... params) {
        try {
            String serverUrl = "/user/bindMini";
            // Single host, no fallback; a null or empty reply, or any exception, yields null.
            String result = apiClient.post(headers, HttpEngine.buildApiUrlV7(serverUrl), params);
            if (result != null && !result.isEmpty()) {
                Gson gson = new Gson();
                return gson.fromJson(result, new TypeToken<LoginRespone>() {}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LoginRespone bindQq(Map<String, String> headers, Object... params) {
        // Delegates to postLogin, which follows the same single-host post-and-parse flow as
        // bindMini.
        return postLogin(headers, "/user/bindQQ", params);
    }

    @Override
    public LoginRespone bindYy(Map<String, String> headers, Object... params) {
        return postLogin(headers, "/user/bindYY", params);
    }

    /**
     * Shared by the two bind methods: post to the V7 URL, parse a non-empty reply as LoginRespone,
     * and return null for an empty reply or any exception.
     */
    private LoginRespone postLogin(Map<String, String> headers, String serverUrl, Object... params) {
        try {
            String result = apiClient.post(headers, HttpEngine.buildApiUrlV7(serverUrl), params);
            if (result != null && !result.isEmpty()) {
                return new Gson().fromJson(result, new TypeToken<LoginRespone>() {}.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ApiResponse<UserRecommand> fetchRecommendedUsers(Map<String, String> headers) {
        ApiResponse<UserRecommand> getBlackAndWhiteListResult = null;
        try {
            // The pattern has no format specifiers, so String.format returns it unchanged.
            String url = String.format("/userRela/recom/global.html");
            getBlackAndWhiteListResult = (ApiResponse<UserRecommand>) apiClient.getJsonFromUrl(url, null, new TypeToken<ApiResponse<UserRecommand>>() {}.getType(), headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBlackAndWhiteListResult;
    }

}
