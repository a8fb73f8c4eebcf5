/*
 * Keeps one RewardApi, a DefaultApiClient made on the first getInstance call, through which
 * callers ask for a user's reward data.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.reward.CanBeRewardResult;
import com.sylavio.netapi.impl.DefaultApiClient;
import com.sylavio.netapi.response.ResponseCallback;

import java.util.Map;

/**
 * 网络请求入口类
 */
public abstract class RewardApi {
    /**
    * 当前唯一的RewardApi实例，首次调用getInstance()时创建默认实现.
    */
    private static RewardApi instance;

    protected RewardApi() {

    }

    public static RewardApi getInstance() {
        if (instance == null) {
            instance = new DefaultApiClient();
        }
        return instance;
    }

    /**
     * The result reaches the given callback instead of being returned.
     */
    public abstract void requestReward(Map<String, String> headers, long uid, ResponseCallback<CanBeRewardResult> callback);

}
