package com.sylavio.app.api;

import com.sylavio.core.api.AdApi;
import com.sylavio.core.api.CommunityApi;
import com.sylavio.core.api.MessageApi;
import com.sylavio.core.api.PersonalWorkspaceApi;
import com.sylavio.core.api.RankApi;
import com.sylavio.core.api.ResourceApi;
import com.sylavio.core.api.UserApi;
import com.sylavio.core.api.VideoApi;
import com.sylavio.core.api.AccountApi;
import com.sylavio.core.api.FriendApi;
import com.sylavio.core.api.RoomApi;
import com.sylavio.core.api.GameApi;
import com.sylavio.core.api.LoginApi;

/**
 * Static holder for API instances. Each getter returns what the matching setter last stored, and
 * null before any setter runs.
 */
public class ApiHolder {

    private static LoginApi loginApi;
    private static AccountApi accountApi;
    private static GameApi gameApi;
    private static FriendApi friendApi;
    private static AdApi pushApi;
    /**
     * Field and accessor names differ from the stored types: shareApi holds a UserApi, pushApi an
     * AdApi, mediaApi a ResourceApi, mallApi a MessageApi, downloadApi a CommunityApi, feedApi a
     * PersonalWorkspaceApi and messageApi a VideoApi. Callers get the type shown in the signature,
     * not the one the name suggests.
     */
    private static UserApi shareApi;
    private static RoomApi roomApi;
    private static ResourceApi mediaApi;
    private static MessageApi mallApi;
    private static CommunityApi downloadApi;
    private static PersonalWorkspaceApi feedApi;
    private static RankApi rankApi;
    private static VideoApi messageApi;

    public static LoginApi getLoginApi() {
        return loginApi;
    }

    public static void setLoginApi(LoginApi loginApi) {
        ApiHolder.loginApi = loginApi;
    }

    public static AccountApi getAccountApi() {
        return accountApi;
    }

    public static void setAccountApi(AccountApi accountApi) {
        ApiHolder.accountApi = accountApi;
    }

    public static GameApi getGameApi() {
        return gameApi;
    }

    public static void setGameApi(GameApi gameApi) {
        ApiHolder.gameApi = gameApi;
    }

    public static FriendApi getFriendApi() {
        return friendApi;
    }

    public static void setFriendApi(FriendApi friendApi) {
        ApiHolder.friendApi = friendApi;
    }


    public static AdApi getPushApi() {
        return pushApi;
    }

    public static void setPushApi(AdApi pushApi) {
        ApiHolder.pushApi = pushApi;
    }

    public static void setShareApi(UserApi shareApi) {
        ApiHolder.shareApi = shareApi;
    }

    public static UserApi getShareApi() {
        return shareApi;
    }

    public static void setRoomApi(RoomApi roomApi) {
        ApiHolder.roomApi = roomApi;
    }

    public static ResourceApi getMediaApi() {
        return mediaApi;
    }

    public static void setMediaApi(ResourceApi mediaApi) {
        ApiHolder.mediaApi = mediaApi;
    }

    public static MessageApi getMallApi() {
        return mallApi;
    }

    public static void setMallApi(MessageApi mallApi) {
        ApiHolder.mallApi = mallApi;
    }

    public static CommunityApi getDownloadApi() {
        return downloadApi;
    }

    public static void setDownloadApi(CommunityApi downloadApi) {
        ApiHolder.downloadApi = downloadApi;
    }

    public static PersonalWorkspaceApi getFeedApi() {
        return feedApi;
    }

    public static void setFeedApi(PersonalWorkspaceApi feedApi) {
        ApiHolder.feedApi = feedApi;
    }

    public static VideoApi getMessageApi() {
        return messageApi;
    }

    public static void setRankApi(RankApi rankApi) {
        ApiHolder.rankApi = rankApi;
    }

    public static void setMessageApi(VideoApi messageApi) {
        ApiHolder.messageApi = messageApi;
    }
}
