/*
 * Holds one process-wide instance of each core API service in static fields, so any class can
 * reach a service without passing it around. Startup code must call each setter before the
 * matching getter is used. AdFeedLoader reads the ad service and UserSettingsSyncTask reads the
 * user service through this class. Getters hand back the stored reference directly, with no lazy
 * creation or fallback.
 */
package com.sylavio.app.api;

import com.sylavio.core.api.AdApi;
import com.sylavio.core.api.ArticleApi;
import com.sylavio.core.api.BaseApi;
import com.sylavio.core.api.CommentApi;
import com.sylavio.core.api.FavoriteApi;
import com.sylavio.core.api.ForumApi;
import com.sylavio.core.api.HeadlineApi;
import com.sylavio.core.api.MessageApi;
import com.sylavio.core.api.PersonalWorkApi;
import com.sylavio.core.api.PersonalWorksApi;
import com.sylavio.core.api.ResourceApi;
import com.sylavio.core.api.UserApi;
import com.sylavio.core.api.VideoApi;

/**
 * 服务储存类，存储当前项目所依赖的所有Service
 */
public class ServiceRegistry {
    /**
     * All fields are static and start as null, so each getter returns null until the matching
     * setter has run.
     */
    private static HeadlineApi headlineService;
    private static ArticleApi articleService;
    private static CommentApi commentService;
    private static FavoriteApi favoriteService;
    private static VideoApi videoService;
    private static BaseApi baseService;
    private static MessageApi messageService;
    private static UserApi userService;
    private static ResourceApi resourceService;
    private static AdApi adService;
    private static ForumApi forumService;
    private static PersonalWorksApi personalWorksService;
    /**
     * Kept apart from personalWorksService: the two fields have different types and separate
     * getters and setters, so setting one does not fill the other.
     */
    private static PersonalWorkApi personalWorkService;

    public static HeadlineApi getHeadlineService() {
        return headlineService;
    }

    /**
     * Replaces any instance stored earlier; null is stored as given, so later getters return null
     * again. The other setters work the same way.
     */
    public static void setHeadlineService(HeadlineApi headlineService) {
        ServiceRegistry.headlineService = headlineService;
    }

    public static ArticleApi getArticleService() {
        return articleService;
    }

    public static void setArticleService(ArticleApi articleService) {
        ServiceRegistry.articleService = articleService;
    }

    public static FavoriteApi getFavoriteService() {
        return favoriteService;
    }

    public static void setFavoriteService(FavoriteApi favoriteService) {
        ServiceRegistry.favoriteService = favoriteService;
    }

    public static CommentApi getCommentService() {
        return commentService;
    }

    public static void setCommentService(CommentApi commentService) {
        ServiceRegistry.commentService = commentService;
    }

    /**
     * Returns the AdApi stored by setAdService. Every AdFeedLoader method calls getAdList on
     * it, so it must be set before any ad is loaded.
     */
    public static AdApi getAdService() {
        return adService;
    }

    public static void setAdService(AdApi adService) {
        ServiceRegistry.adService = adService;
    }

    /**
     * When the user is logged in, UserSettingsSyncTask calls getUserSettings on this result, so
     * setUserService must run before that task starts.
     */
    public static UserApi getUserService() {
        return userService;
    }

    public static void setUserService(UserApi userService) {
        ServiceRegistry.userService = userService;
    }

    public static ResourceApi getResourceService() {
        return resourceService;
    }

    public static void setResourceService(ResourceApi resourceService) {
        ServiceRegistry.resourceService = resourceService;
    }

    /**
     * Stores the base service like the other setters, but the class declares no getter that
     * returns it.
     */
    public static void setBaseService(BaseApi baseService) {
        ServiceRegistry.baseService = baseService;
    }

    public static MessageApi getMessageService() {
        return messageService;
    }

    public static void setMessageService(MessageApi messageService) {
        ServiceRegistry.messageService = messageService;
    }

    public static ForumApi getForumService() {
        return forumService;
    }

    public static void setForumService(ForumApi forumService) {
        ServiceRegistry.forumService = forumService;
    }

    public static PersonalWorksApi getPersonalWorksService() {
        return personalWorksService;
    }

    public static void setPersonalWorksService(PersonalWorksApi personalWorksService) {
        ServiceRegistry.personalWorksService = personalWorksService;
    }

    public static PersonalWorkApi getPersonalWorkService() {
        return personalWorkService;
    }

    public static void setPersonalWorkService(PersonalWorkApi personalWorkService) {
        ServiceRegistry.personalWorkService = personalWorkService;
    }

    public static VideoApi getVideoService() {
        return videoService;
    }

    public static void setVideoService(VideoApi videoService) {
        ServiceRegistry.videoService = videoService;
    }
}
