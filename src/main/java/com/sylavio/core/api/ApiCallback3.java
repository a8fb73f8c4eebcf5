package com.sylavio.core.api;

/**
 * A callback that receives the whole ApiResponse; the same contract as ApiResponseCallback.
 */
public interface ApiCallback3<T> extends ApiResponseCallback<T> {
}
