package com.sylavio.core.request;

import android.content.Context;

import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.BaseApi;
import com.sylavio.netapi.ApiMarker;
import com.sylavio.netapi.impl.GenericApiImpl;

import java.util.concurrent.ExecutorService;

/**
 * Defines no requests of its own: constructing it creates a GenericApiImpl, and loading the class
 * reads the shared executor of AppExecutors.
 */
public class CookieService implements BaseApi{

	private Context context;
	private  ApiMarker api;
	private static ExecutorService executor = AppExecutors.getInstance().getExecutor();
	private final String cookieKey = "user_cookie";
	public CookieService(Context context) {
		this.context = context;
		api = new GenericApiImpl();
	}

}
