/*
 * Holds one instance of each service API in static fields, so code anywhere in the app can reach
 * it through a getter. The instances are supplied from outside through the setters. A getter
 * returns whatever was last set, or null before any set, so setup must run before callers such as
 * WXEntryActivity and SettingsSyncThread use getUserApi. The fields are plain statics with no
 * locking, shared across threads.
 */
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

public class ApiHolder {

    /**
     * Static, so there is one value per process. Each starts as null and is replaced by its
     * setter.
     */
    private static LoginApi loginApi;
    private static AccountApi accountApi;
    private static GameApi gameApi;
    private static FriendApi friendApi;
    private static AdApi adApi;
    private static UserApi userApi;
    private static RoomApi roomApi;
    private static ResourceApi resourceApi;
    private static MessageApi messageApi;
    private static CommunityApi communityApi;
    private static PersonalWorkspaceApi personalWorkspaceApi;
    private static RankApi rankApi;
    private static VideoApi videoApi;

    /**
     * Returns null until setLoginApi has been called.
     */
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


    public static AdApi getAdApi() {
        return adApi;
    }

    public static void setAdApi(AdApi adApi) {
        ApiHolder.adApi = adApi;
    }

    /**
     * A later call replaces the instance for every later getUserApi caller. Requests already
     * started keep the object they were made on.
     */
    public static void setUserApi(UserApi userApi) {
        ApiHolder.userApi = userApi;
    }

    /**
     * The callers shown here dereference the result at once, so calling this before setUserApi
     * ends in a NullPointerException at the call site.
     */
    public static UserApi getUserApi() {
        return userApi;
    }

    public static void setRoomApi(RoomApi roomApi) {
        ApiHolder.roomApi = roomApi;
    }

    public static ResourceApi getResourceApi() {
        return resourceApi;
    }

    public static void setResourceApi(ResourceApi resourceApi) {
        ApiHolder.resourceApi = resourceApi;
    }

    public static MessageApi getMessageApi() {
        return messageApi;
    }

    public static void setMessageApi(MessageApi messageApi) {
        ApiHolder.messageApi = messageApi;
    }

    public static CommunityApi getCommunityApi() {
        return communityApi;
    }

    public static void setCommunityApi(CommunityApi communityApi) {
        ApiHolder.communityApi = communityApi;
    }

    public static PersonalWorkspaceApi getPersonalWorkspaceApi() {
        return personalWorkspaceApi;
    }

    public static void setPersonalWorkspaceApi(PersonalWorkspaceApi personalWorkspaceApi) {
        ApiHolder.personalWorkspaceApi = personalWorkspaceApi;
    }

    public static VideoApi getVideoApi() {
        return videoApi;
    }

    public static void setRankApi(RankApi rankApi) {
        ApiHolder.rankApi = rankApi;
    }

    public static void setVideoApi(VideoApi videoApi) {
        ApiHolder.videoApi = videoApi;
    }
}
