/*
 * Declares no methods and extends no other interface.
 */
package com.sylavio.core.api;

public interface RankApi {
}
