package com.sylavio.core.api;

import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.result.AdResult;

public interface HeadlineDataApi {
    public void loadBanner(String url, ApiCallback2<AdResult> callback);

    public void loadHeadlineProjects(int page, String urlTemplate, ApiCallback2<HeadlineProjectResult> callback);

    public void loadHeadlines(int page, String urlTemplate, int pageSize, ApiCallback2<HeadlineItemsListEntity> callback);

    public void searchHeadlines(int type, int page, String key, ApiCallback2<HeadlineItemsListEntity> callback);

    public void loadProjectDetail(int projectId, int page, ApiCallback2<HeadlineProjectDetailResult> callback);

    public void loadSubTabs(int typeId, int subId, ApiCallback2<HeadlineTabsItem> callback);
}
