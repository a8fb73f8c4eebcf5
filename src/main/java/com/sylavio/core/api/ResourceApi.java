package com.sylavio.core.api;

import com.sylavio.model.entity.MapReflashResourceRespones;
import com.sylavio.model.entity.MapResourceListItemRespone;
import com.sylavio.model.entity.McResourceClassifyList;
import com.sylavio.model.entity.ResourceDetailRespone;
import com.sylavio.model.entity.ResourceSearchRespone;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItemResponse;
import com.sylavio.netapi.response.ApiResponse;

import java.util.List;
import java.util.Map;

/**
 * Results reach the callback typed either directly or inside ApiResponse.
 */
public interface ResourceApi {
    /**
     * 获取素材列表
     *
     *
     * @param resourceType
     * @param day
     * @param pageNo
     * @param callback
     */
    void getMapResources(int resourceType, int day, int pageNo, ApiCallback2<MapResourceListItemRespone> callback);

    /**
     * sort and asc are Strings here.
     */
    void getMapResourcesRefresh(int resourceType,String sort,String asc,int pageNo, ApiCallback2<MapReflashResourceRespones> callback);

    /**
     * type and searchType are adjacent ints, so swapping them still compiles.
     */
    void searchResources(int type, int searchType,String keyword, int showAll, ApiCallback2<ResourceSearchRespone> callback);

    void getResourceClassify(int category, ApiCallback2<McResourceClassifyList> callback);

    /**
     * 获取素材详情
     *
     *
     * @param url
     * @param callback
     */
    void getResourceDetail(String url, ApiCallback2<ResourceDetailRespone> callback);

    /**
     * The result is a plain String.
     */
    void getHotSearchKeywords(int type, ApiCallback2<String> callback);
    /**
     * 标记合集已读
     *
     * @param groupId
     */
    void markProjectGroupRead(long groupId);

    /**
     * Results arrive as a String-to-String map inside ApiResponse.
     */
    void getDownloadLinks(long resourceId, boolean toFileHosting, ApiCallback2<ApiResponse<Map<String, String>>> callback);

    /**
     * The groups one user has stored, page by page. getProjectGroups pages through all groups
     * instead.
     */
    void getStoredProjectGroups(long userId, int page, ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback);

    void getProjectGroups(int page, ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback);

    void getProjectGroupItem(long groupId, int page, ApiCallback2<ApiResponse<ResourceProjectGroupItemResponse>> callback);

    /**
     * Takes only the resource id.
     */
    void bindResourceToUser(long resourceId, ApiCallback2<ApiResponse> callback);

    /**
     * store true adds the group to the stored ones, false removes it.
     */
    void storeProjectGroup(long groupId, boolean store, ApiCallback2<ApiResponse> callback);
}
