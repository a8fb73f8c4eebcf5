/*
 * Receives a typed result, or an error flag and message, and reports whether it has been canceled.
 */
package com.sylavio.netapi.response;

public interface ResponseCallback<T> {
    public boolean isCanceled();

    public void onSuccess(T result);

    public void onError(int flag, String msg);
}
