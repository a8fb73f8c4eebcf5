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
     * setter has run. Accessor names do not follow field names or types; pair them by the type
     * they take and return.
     */
    private static HeadlineApi adService;
    private static ArticleApi articleService;
    private static CommentApi cacheService;
    private static FavoriteApi favoriteService;
    private static VideoApi appService;
    private static BaseApi baseService;
    private static MessageApi mailService;
    private static UserApi statService;
    private static ResourceApi accountService;
    private static AdApi downloadService;
    private static ForumApi messageService;
    private static PersonalWorksApi worksService;
    private static PersonalWorkApi pushService;

    /**
     * Returns the HeadlineApi stored by setAdService. It does not return the value passed to
     * setStatService.
     */
    public static HeadlineApi getStatService() {
        return adService;
    }

    public static void setAdService(HeadlineApi adService) {
        ServiceRegistry.adService = adService;
    }

    /**
     * Returns the ArticleApi stored by setStatService.
     */
    public static ArticleApi getAdService() {
        return articleService;
    }

    public static void setStatService(ArticleApi articleService) {
        ServiceRegistry.articleService = articleService;
    }

    public static FavoriteApi getMessageService() {
        return favoriteService;
    }

    public static void setMessageService(FavoriteApi favoriteService) {
        ServiceRegistry.favoriteService = favoriteService;
    }

    public static CommentApi getCacheService() {
        return cacheService;
    }

    public static void setCacheService(CommentApi cacheService) {
        ServiceRegistry.cacheService = cacheService;
    }

    /**
     * Returns the AdApi stored by setThemeService. Every AdFeedLoader method calls loadAdByType on
     * it, so it must be set before any ad is loaded.
     */
    public static AdApi getThemeService() {
        return downloadService;
    }

    public static void setThemeService(AdApi downloadService) {
        ServiceRegistry.downloadService = downloadService;
    }

    /**
     * UserSettingsSyncTask reads this when the user is logged in, so it must be set before that
     * task runs.
     */
    public static UserApi getSettingsService() {
        return statService;
    }

    public static void setSettingsService(UserApi statService) {
        ServiceRegistry.statService = statService;
    }

    public static ResourceApi getPushService() {
        return accountService;
    }

    public static void setPushService(ResourceApi accountService) {
        ServiceRegistry.accountService = accountService;
    }

    /**
     * Takes a BaseApi. This class offers no getter for the stored value.
     */
    public static void setDownloadService(BaseApi baseService) {
        ServiceRegistry.baseService = baseService;
    }

    public static MessageApi getAppService() {
        return mailService;
    }

    public static void setAppService(MessageApi mailService) {
        ServiceRegistry.mailService = mailService;
    }

    public static ForumApi getAccountService() {
        return messageService;
    }

    public static void setAccountService(ForumApi messageService) {
        ServiceRegistry.messageService = messageService;
    }

    public static PersonalWorksApi getUpdateService() {
        return worksService;
    }

    public static void setUpdateService(PersonalWorksApi worksService) {
        ServiceRegistry.worksService = worksService;
    }

    public static PersonalWorkApi getPaymentService() {
        return pushService;
    }

    public static void setPaymentService(PersonalWorkApi pushService) {
        ServiceRegistry.pushService = pushService;
    }

    public static VideoApi getGameService() {
        return appService;
    }

    public static void setGameService(VideoApi appService) {
        ServiceRegistry.appService = appService;
    }
}
