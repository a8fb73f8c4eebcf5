package com.sylavio.core.request;

import android.content.Context;

import com.sylavio.base.BaseApp2;
import com.sylavio.core.api.BaseApi;
import com.sylavio.netapi.ApiMarker;
import com.sylavio.netapi.impl.GenericApiImpl;

import java.util.concurrent.ExecutorService;

/**
 * Defines no requests of its own: constructing it creates a GenericApiImpl, and loading the class
 * reads BaseApp2's shared executor.
 */
public class CookieService implements BaseApi{

	private Context context;
	private  ApiMarker api;
	private static ExecutorService executor = BaseApp2.getInstance().getExecutor();
	private final String cookieKey = "user_cookie";
	public CookieService(Context context) {
		this.context = context;
		api = new GenericApiImpl();
	}

}
