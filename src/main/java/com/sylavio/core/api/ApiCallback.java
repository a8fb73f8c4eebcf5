/*
 * Callback contract for one request: success gets an ApiResponse wrapper, failure an int status
 * and a String.
 */
package com.sylavio.core.api;

import com.sylavio.netapi.response.ApiResponse;

/**
 * API回调接口
 */
public interface ApiCallback<T> {

    public void onSuccess(ApiResponse<T> response);

    public void onFailure(int status, String response);

    public boolean isCanceled();
}
