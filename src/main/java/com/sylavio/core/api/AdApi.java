/*
 * Declares the ad queries. Every method returns void and reports its result through ApiCallback,
 * not the ApiCallback2 used by the other interfaces here.
 */
package com.sylavio.core.api;

import com.sylavio.model.result.AdResult;
import com.sylavio.model.result.AppWallRelust;

public interface AdApi {
    void getAppWall(int adId, int isRandom, int page, ApiCallback<AppWallRelust> callback);

    void getAdList(int adType, int adSupport, ApiCallback<AdResult> callback);

    void getAd(int adId, ApiCallback<AdResult> callback);

    void getResourceRecommend(int page, ApiCallback<AdResult> callback);

    void getAdSlot(int adType, ApiCallback<AdResult> callback);
}
