/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.sylavio.core.api;

public interface BaseApi {

}
