package com.sylavio.core.api;

import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.AppWallRelust;

/**
 * No method returns a value. Each result arrives through its ApiCallback.
 */
public interface AdApi {
    void getAppWall(int width, int height, int from, ApiCallback<AppWallRelust> callback);

    void getAdList(int type, int maxCount, ApiCallback<AdResult> callback);

    void getAd(int adId, ApiCallback<AdResult> callback);

    void getAdById(int id, ApiCallback<AdResult> callback);

    void getAdSlot(int adType, ApiCallback<AdResult> callback);
}
