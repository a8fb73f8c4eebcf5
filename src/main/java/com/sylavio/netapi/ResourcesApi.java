/*
 * Declares the resource calls: map listings, resource detail, classification, search, download
 * links, and project groups that a user can list, store, bind and mark read. The first three
 * methods return their response entities directly; the rest wrap the result in ApiResponse, except
 * two that use a raw ApiResponse and one that returns void.
 */
package com.sylavio.netapi;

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

public interface ResourcesApi {

    /**
     * sort and asc are passed as String, so their format is not checked by the type system.
     */
    MapReflashResourceRespones refreshMapResources(int mapId,String sort,
                                                    String asc,int pageIndex);

    /**
     * The meaning of day is not fixed by its type; it is a plain int beside the page index.
     */
    MapResourceListItemRespone fetchMapResourceItem(int id,int day,int pageIndex);

    ResourceDetailRespone fetchResourceDetail(String resId);

    ApiResponse<McResourceClassifyList> fetchResourceClassify(int resType);

    ApiResponse<ResourceSearchRespone> searchResources(int type, int searchType,String keyword, int showAll);

    /**
     * resourceId is a long here, while fetchResourceDetail takes its resId as a String.
     */
    ApiResponse<Map<String, String>> fetchResourceLinks(long resourceId, boolean toFileHosting, Map<String, String> map);

    ApiResponse<List<ResourceProjectGroup>> fetchProjectGroups(Map<String, String> extraParams,int pageNumber);

    /**
     * A raw ApiResponse leaves the caller no typed result to read.
     */
    ApiResponse bindResourceToUser(Map<String, String> extraParams,long resId);

    ApiResponse<List<ResourceProjectGroup>> fetchStoredProjectGroups(Map<String, String> extraParams,long userId,int page);

    ApiResponse storeProjectGroup(Map<String, String> extraParams,long projectId,boolean store);

    ApiResponse<String> fetchHotSearchKeywords(int type);

    ApiResponse<ResourceProjectGroupItemResponse> fetchProjectGroupItem(Map<String, String> extraParams,long projectId,int page);

    /**
     * Returns void, so the caller gets no result back from this call.
     */
    void markProjectGroupRead(Map<String, String> extraParams,long groupId);
}
