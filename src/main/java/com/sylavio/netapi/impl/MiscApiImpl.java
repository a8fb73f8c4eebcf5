/*
 * Takes the shared HttpEngine singleton on construction; it defines no request methods.
 */
package com.sylavio.netapi.impl;

import com.sylavio.netapi.ApiMarker;
import com.sylavio.netapi.http.HttpEngine;

public class MiscApiImpl implements ApiMarker {
	private HttpEngine apiClient;

	public MiscApiImpl() {
		this.apiClient = HttpEngine.getInstance();
	}
}
