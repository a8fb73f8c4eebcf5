package com.sylavio.core.api;

import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.result.AdResult;

public interface HeadlineApi {
    public void loadHeadlineProjects(int pageNum, String url, ApiResultListener<HeadlineProjectResult> projectResultListener);

    /**
     * Returns the same AdResult type as AdApi, but takes a url String instead of an int.
     */
    public void loadBanner(String url, ApiResultListener<AdResult> adResultListener);

    public void loadSubTabs(int typeId, int subId, ApiResultListener<HeadlineTabsItem> tabsResultListener);

    public void searchHeadlines(int type, int page, String keyword, ApiResultListener<HeadlineItemsListEntity> headlineItemsListEntityApiResultListener);

    public void loadProjectDetail(int projectId, int pageNum, ApiResultListener<HeadlineProjectDetailResult> projectDetailResultApiResultListener);

    /**
     * Same result type as searchHeadlines, but read from a url template; pageSize comes last.
     */
    public void loadHeadlines(int pageNum, String url, int pageSize, ApiResultListener<HeadlineItemsListEntity> itemsResultListener);
}
