package com.sylavio.core.api;

/**
 * The headline operations as ApiHolder.getLoginApi() hands them out; HeadlineRepository
 * implements both this and ServiceRegistry's HeadlineApi.
 */
public interface LoginApi extends HeadlineApi {
}
