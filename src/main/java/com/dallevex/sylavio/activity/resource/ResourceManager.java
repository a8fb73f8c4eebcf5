/*
 * Routes resource actions by base type id to a lazily built MapManger, held in one process-wide
 * instance tied to the application context. Only base type 1 reaches MapManger. For other types
 * canAddMap, handleDownloadSuccess and deleteResources return true, canOpen returns false and
 * loadResources does nothing. Each resource method calls ensureMapManager first.
 */
package com.dallevex.sylavio.activity.resource;

import android.content.Context;

import com.dallevex.sylavio.activity.map.MapManger;
import com.sylavio.model.entity.MiniAccountEntity;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.util.AnalyticsUtil;

import java.util.List;

/**
 * 资源管理类
 */
public class ResourceManager {
    public static ResourceManager instance;

    public Context context;

    public MapManger mapManager;

    /**
     * The first caller's context fixes the instance; contexts passed on later calls are ignored.
     */
    public static ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager(context.getApplicationContext());
        }

        return instance;
    }

    public ResourceManager(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * 判断资源是否可以添加
     */
    public boolean canAddMap(BaseResources baseResource) {
        ensureMapManager(baseResource.getBaseTypeId());
        // Non-map types always pass; maps pass while the folder count is at most 20, so 20 folders
        // still allows an add and 21 does not.
        return baseResource.getBaseTypeId() != 1 || mapManager.countFolders() <= 20;
    }

    /**
     * 当资源被下载成功之后调用
     * 地图会被导入
     */
    public boolean handleDownloadSuccess(String resourcePath, BaseResources baseResource, ResourceReflashListener listener) {
        boolean result = true;

        ensureMapManager(baseResource.getBaseTypeId());

        AnalyticsUtil.logEvent(context, "resource_download_success", null);

        // Every success logs the general event; paths not ending in .zip also log a second event.
        if (!resourcePath.endsWith(".zip")) {
            AnalyticsUtil.logEvent(context, "resource_download_mini_success", null);
        }


        if (baseResource.getBaseTypeId() == 1) {
            result = mapManager.importMap(resourcePath, baseResource, listener);
        }

        return result;
    }


    /**
     * 删除所有资源
     */
    public boolean deleteResources(int baseId, List<BaseResources> baseResourceList) {
        ensureMapManager(baseId);

        if (baseResourceList != null && baseId == 1) {
            return mapManager.deleteResources(baseResourceList);
        }

        return true;
    }


    /**
     * 设置资源管理类的回调
     */
    public void loadResources(int baseId, ResourceReflashListener listener) {
        ensureMapManager(baseId);

        if (baseId == 1) {
            mapManager.loadResources(listener);
        }
    }

    /**
     * 判断地图是否已经被安装
     */
    public boolean canOpen(BaseResources baseResource) {
        ensureMapManager(baseResource.getBaseTypeId());

        return baseResource.getBaseTypeId() == 1 && mapManager.isResourceAvailable(baseResource);
    }


    /**
     * Account lookups always go through the map manager, creating it as type 1 if needed.
     */
    public long getAccountId() {
        ensureMapManager(1);

        return mapManager.getAccountId();
    }


    public List<MiniAccountEntity> getAccounts() {
        ensureMapManager(1);

        return mapManager.getAccounts();
    }

    /**
     * MapManger is created only on the first type-1 call; other ids leave mapManager null, and the
     * type checks in the callers keep it from being dereferenced then.
     */
    public void ensureMapManager(int baseId) {
        if (baseId == 1 && mapManager == null) {
            mapManager = new MapManger(context);
        }
    }


}
