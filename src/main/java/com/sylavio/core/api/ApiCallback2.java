package com.sylavio.core.api;

/**
 * The callback that screens hand to the API facades; the same contract as ApiResultListener.
 */
public interface ApiCallback2<T> extends ApiResultListener<T> {
}
