package com.sylavio.core.api;

import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.result.AdResult;

public interface HeadlineApi {
    public void loadHeadlineProjects(int projectId, String extra, ApiResultListener<HeadlineProjectResult> projectResultListener);

    /**
     * Returns the same AdResult type as AdApi, but keyed by a String instead of an int.
     */
    public void loadBanner(String key, ApiResultListener<AdResult> adResultListener);

    public void loadSubTabs(int userId, int forumId, ApiResultListener<HeadlineTabsItem> tabsResultListener);

    public void searchHeadlines(int type, int page, String extra, ApiResultListener<HeadlineItemsListEntity> headlineItemsListEntityApiResultListener);

    public void loadProjectDetail(int type, int page, ApiResultListener<HeadlineProjectDetailResult> projectDetailResultApiResultListener);

    /**
     * Same result type as searchHeadlines, but selected by type plus key; page comes last.
     */
    public void loadHeadlines(int type, String key, int page, ApiResultListener<HeadlineItemsListEntity> itemsResultListener);
}
