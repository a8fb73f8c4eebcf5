/*
 * Implements ApiMarker with only a reference to the shared HttpEngine singleton and no methods.
 */
package com.sylavio.netapi.impl;

import com.sylavio.netapi.ApiMarker;
import com.sylavio.netapi.http.HttpEngine;

public class GenericApiImpl implements ApiMarker {

	private HttpEngine client = HttpEngine.getInstance();

}
