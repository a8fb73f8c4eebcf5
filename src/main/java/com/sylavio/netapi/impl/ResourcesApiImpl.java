/*
 * Wraps the resource endpoints: each method formats a relative path, picks an HttpEngine call and
 * casts the Gson-parsed object to its declared type. Plain reads go through getJsonFromUrl, the
 * keyword list through getText as raw text, and the group list through getJson. The bind, store,
 * stored-list, group-detail and read-mark calls use postJsonToUrl with the caller's header map.
 * Every paged path hardcodes a page size of 20. Only fetchResourceClassify, fetchHotSearchKeywords
 * and fetchResourceLinks turn a failure into a 502 response.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.MapReflashResourceRespones;
import com.sylavio.model.entity.MapResourceListItemRespone;
import com.sylavio.model.entity.McResourceClassifyList;
import com.sylavio.model.entity.ResourceDetailRespone;
import com.sylavio.model.entity.ResourceDetailResult;
import com.sylavio.model.entity.ResourceSearchRespone;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItemResponse;
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.netapi.ResourcesApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds relative resource paths for HttpEngine. Many methods here return null on any failure
 * instead of a 502 response. Callers must null-check fetchResourceDetail, searchResources, both
 * map methods, bindResourceToUser, storeProjectGroup and all project-group fetches.
 */
public class ResourcesApiImpl implements ResourcesApi {
    /**
     * Engine singleton captured at construction and shared by every call.
     */
    private HttpEngine requester = HttpEngine.getInstance();

    /**
     * Parses the reply into the ResourceDetailResult wrapper and returns only its inner result.
     * The t timestamp makes each request URL distinct. If the engine hands back null, getResult
     * throws inside the try and the method returns null.
     */
    @Override
    public ResourceDetailRespone fetchResourceDetail(String id) {
        ResourceDetailRespone resourceDetail = null;
        try{
            Type type = new TypeToken<ResourceDetailResult>() {}.getType();

            String url = "/resources/detail/" + id + ".html?t=" + System.currentTimeMillis();
            ResourceDetailResult result = (ResourceDetailResult) requester.getJsonFromUrl(url, null, type);
            resourceDetail = result.getResult();
        } catch (Exception e){
            e.printStackTrace();
        }
        return resourceDetail;
    }

    /**
     * parentId 5 gives "/resources/types/getTypesOnly-<android code>-5.html", where the device
     * segment comes from McResourceDeviceTypeEnums.android.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ApiResponse<McResourceClassifyList> fetchResourceClassify(int parentId) {
        ApiResponse<McResourceClassifyList> response;
        try{
            Type type = new TypeToken<ApiResponse<McResourceClassifyList>>() {}.getType();
            String url = "/resources/types/getTypesOnly-"+McResourceDeviceTypeEnums.android.getCode()+"-"+parentId+".html";
            response = (ApiResponse<McResourceClassifyList>) requester.getJsonFromUrl(url, null, type);
        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<McResourceClassifyList>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * The body is read as raw text through getText instead of being parsed. It is then placed in a
     * success-coded ApiResponse with a null message. Type 2 requests
     * "/hot_search_keyword/list/2/list_cache.html".
     */
    @Override
    public ApiResponse<String> fetchHotSearchKeywords(int type){
        ApiResponse<String> response;
        Type t = new TypeToken<ApiResponse<String>>() {}.getType();
        try{
            String url = String.format("/hot_search_keyword/list/%d/list_cache.html", type);
            String  result = requester.getText(url, (Map<String, String>) null);
            response = new ApiResponse<String>(ApiResponse.sucessCode, null);
            response.setResult(result);
        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<String>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * The format order is type, showAll, searchType. So type 1, showAll 0, searchType 2 and
     * keyword "x" give "/resources/searches-1---0-2.html?searchKey=x". The keyword is UTF-8
     * URL-encoded, and a null keyword throws so the method returns null.
     */
    @Override
    public ApiResponse<ResourceSearchRespone> searchResources(int type, int searchType, String keyword, int showAll) {
        ApiResponse<ResourceSearchRespone> response = null;
        try {
            Type t = new TypeToken<ApiResponse<ResourceSearchRespone>>() {}.getType();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("/resources/searches-%d---%d-%d.html?searchKey=%s",
                    type, showAll, searchType, URLEncoder.encode(keyword, "UTF-8")));
            response = (ApiResponse<ResourceSearchRespone>) requester.getJsonFromUrl(sb.toString(), null, t);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * %s prints the long id as plain digits. Unlike most reads here, any exception is logged and
     * becomes the 502 response.
     */
    @Override
    public ApiResponse<Map<String, String>> fetchResourceLinks(long resourceId, boolean toFileHosting, Map<String, String> header) {
        ApiResponse<Map<String, String>> response;
        Type type = new TypeToken<ApiResponse<Map<String, String>>>() {}.getType();
        try{
            // resourceId 42 with toFileHosting true gives "/resources/userDl/download/42-1.html". The
            // caller's headers go with the request.
            int mode = toFileHosting ? 1 : 0;
            String url = String.format("/resources/userDl/download/%s-%d.html", resourceId, mode);
            response = (ApiResponse<Map<String, String>>)requester.getJsonFromUrl(url, null, type, header);
        } catch (Exception e){
            Log.e("ResourcesApiImpl", "getResourceGroup error: " + e);
            response = new ApiResponse<Map<String, String>>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * id 8, day 3 and pageIndex 1 give "/resources/8/getMcResByDay-3-20-1.html", with the fixed 20
     * between day and pageIndex. The reply is parsed directly as MapResourceListItemRespone, with
     * no ApiResponse wrapper.
     */
    @Override
    public MapResourceListItemRespone fetchMapResourceItem(int id, int day, int pageIndex) {
        MapResourceListItemRespone mapResources = null;
        try{
            Type type = new TypeToken<MapResourceListItemRespone>() {}.getType();
            String url = String.format("/resources/%d/getMcResByDay-%d-%d-%d.html", id, day, 20, pageIndex);
            mapResources  = (MapResourceListItemRespone) requester.getJsonFromUrl(url, null, type);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mapResources;
    }

    /**
     * Locale.ENGLISH keeps the %d segments in ASCII digits whatever the device locale is.
     */
    @Override
    public MapReflashResourceRespones refreshMapResources(int mapId, String sort, String asc, int pageIndex) {
        MapReflashResourceRespones mapResources = null;
        try{
            Type type = new TypeToken<MapReflashResourceRespones>() {}.getType();

            // A null sort or asc becomes empty so the path never contains "null". mapId 8, sort
            // "time", asc null and pageIndex 2 give
            // "/resources/8/getMcResSortedGroupByTime-time--20-2.html".
            sort = sort == null ? "" : sort;
            asc = asc == null ? "" : asc;
            //sort, asc, pageIndex
            String url = String.format(Locale.ENGLISH, "/resources/%d/getMcResSortedGroupByTime-%s-%s-%d-%d.html", mapId, sort, asc, 20, pageIndex);
            mapResources  = (MapReflashResourceRespones) requester.getJsonFromUrl(url, null, type);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mapResources;
    }

    /**
     * Posts resourcesId as a parameter map with the caller's headers. The raw ApiResponse type
     * leaves the result payload untyped.
     */
    @Override
    public ApiResponse bindResourceToUser(Map<String, String> headers, long resourceId) {
        ApiResponse response = null;
        try{
            Type type = new TypeToken<ApiResponse>() {}.getType();

            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("resourcesId", String.valueOf(resourceId));

            String url = String.format("/resources/bindUser");
            response  = (ApiResponse) requester.postJsonToUrl(url, postParams, type, headers);
        } catch(Exception e) {
            e.printStackTrace();

        }

        return response;
    }

    /**
     * getJson takes the headers first, then the path. Page 2 requests
     * "/resources/group/list/2-20.html".
     */
    @Override
    public ApiResponse<List<ResourceProjectGroup>> fetchProjectGroups(Map<String, String> headers, int page) {
        ApiResponse<List<ResourceProjectGroup>> response = null;
        try{
            Type type = new TypeToken<ApiResponse<List<ResourceProjectGroup>>>() {}.getType();
            String url = String.format("/resources/group/list/%d-20.html", page);
            response = (ApiResponse<List<ResourceProjectGroup>>)requester.getJson(headers, url, type);
        }catch (Exception e){
            e.printStackTrace();
        }

        return response;
    }


    /**
     * When store is true, groupId is posted to "/resources/group/store/add.html"; when false, it
     * goes to "/resources/group/store/del.html".
     */
    @Override
    public ApiResponse storeProjectGroup(Map<String, String> header, long projectId, boolean store) {
        ApiResponse response = null;
        try{
            Type type = new TypeToken<ApiResponse>() {}.getType();

            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("groupId", String.valueOf(projectId));

            String storeAction = store ? "add" : "del";
            String url = String.format("/resources/group/store/%s.html",storeAction);
            response  = (ApiResponse) requester.postJsonToUrl(url, postParams, type, header);
        } catch(Exception e) {
            e.printStackTrace();

        }

        return response;
    }

    /**
     * Fetched with a POST that carries only headers and no parameters. userId 10 and page 1 give
     * "/resources/group/store/list-10-1-20.html".
     */
    @Override
    public ApiResponse<List<ResourceProjectGroup>> fetchStoredProjectGroups(Map<String, String> headers, long userId, int page) {
        ApiResponse<List<ResourceProjectGroup>> myProjectGroupsResponse = null;
        try{
            Type type = new TypeToken<ApiResponse<List<ResourceProjectGroup>>>() {}.getType();
            String url = String.format("/resources/group/store/list-%d-%d-20.html", userId, page);
            myProjectGroupsResponse = (ApiResponse<List<ResourceProjectGroup>>) requester.postJsonToUrl(url, null, type, headers);
        }catch (Exception e){
            e.printStackTrace();
        }

        return myProjectGroupsResponse;
    }

    /**
     * Also a parameterless POST: projectId 7 and page 2 give
     * "/resources/group/detail/7-2-20.html".
     */
    @Override
    public ApiResponse<ResourceProjectGroupItemResponse> fetchProjectGroupItem(Map<String, String> headers, long projectId, int page) {
        ApiResponse<ResourceProjectGroupItemResponse> projectItemResponse = null;
        try{
            Type type = new TypeToken<ApiResponse<ResourceProjectGroupItemResponse>>() {}.getType();
            String url = String.format("/resources/group/detail/%d-%d-20.html", projectId, page);
            projectItemResponse  = (ApiResponse<ResourceProjectGroupItemResponse>) requester.postJsonToUrl(url, null, type, headers);
        }catch (Exception e){
            e.printStackTrace();
        }

        return projectItemResponse;
    }

    /**
     * Posts groupId and discards the reply. An IOException is swallowed silently, while unchecked
     * exceptions reach the caller.
     */
    @Override
    public void markProjectGroupRead(Map<String, String> header, long groupId) {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("groupId", String.valueOf(groupId));

            Type type = new TypeToken<ApiResponse>() {}.getType();

            String url = String.format("/resources/group/store/read");
            requester.postJsonToUrl(url, params, type, header);

        }  catch (IOException e) {
        }
    }
}
