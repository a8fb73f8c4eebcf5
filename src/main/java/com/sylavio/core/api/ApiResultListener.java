/*
 * Like ApiResponseCallback, but success receives T itself instead of an ApiResponse wrapper.
 */
package com.sylavio.core.api;

public interface ApiResultListener<T> {

    public void onApiSuccess(T result);

    public void onApiFailure(int status, String message);

    public boolean isCanceled();
}
