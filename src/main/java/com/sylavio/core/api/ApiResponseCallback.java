/*
 * Same shape as ApiCallback, but with onApi-prefixed method names and a failure String named
 * message.
 */
package com.sylavio.core.api;

import com.sylavio.netapi.response.ApiResponse;

public interface ApiResponseCallback<T> {
    public void onApiSuccess(ApiResponse<T> result);

    public void onApiFailure(int status, String message);

    public boolean isCanceled();
}
