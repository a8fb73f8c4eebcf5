/*
 * Fetches configuration text from the server through the shared HttpEngine. Two methods wrap the
 * raw body in a success ApiResponse, while getArticleSubTypes parses its body with Gson into
 * ApiResponse<ArticalSubTypeItems>. An IOException from the engine becomes a 502 response with a
 * connection-failure message.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.ArticalSubTypeItems;
import com.sylavio.netapi.ConfigApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

public class ConfigApiImpl implements ConfigApi {
	private HttpEngine client = HttpEngine.getInstance();

	@Override
	public ApiResponse<String> getConfigByKey(String path) {
		ApiResponse<String> response = null;
		try {
			Type rspType = new TypeToken<String>() {
			}.getType();
			// The raw body at path is returned unparsed as the result, with the success code set
			// locally.
			String body = client.getText(path, null);
			response = new ApiResponse<String>(ApiResponse.sucessCode, null);
			response.setResult(body);
		} catch (IOException e) {
			Log.e("ApiImpl", "getConfig error: " + e);
			response = new ApiResponse<String>(502, "连接服务器失败");
		}
		return response;
	}

	@Override
	public ApiResponse<ArticalSubTypeItems> getArticleSubTypes(String articleid) {

		ApiResponse<ArticalSubTypeItems> response = null;
		try {
			Type type = new TypeToken<ApiResponse<ArticalSubTypeItems>>() {
			}.getType();
			// articleid is placed in the path as given, so 12 gives /article/12/subTypes. The body
			// must itself be an ApiResponse JSON object, because Gson maps it straight onto that
			// type.
			String subTypeString = client.getText("/article/" + articleid + "/subTypes", null);
			response = new Gson().fromJson(subTypeString, type);
		} catch (IOException e) {
			Log.e("ApiImpl", "getVersionConfig error: " + e);
			response = new ApiResponse<ArticalSubTypeItems>(502, "连接服务器失败");
		}
		return response;
	}

	@Override
	public ApiResponse<String> getHelpConfig() {

		ApiResponse<String> response = null;
		try {
			// The FAQ page is returned as text in the result. The status is set to the success
			// code locally rather than read from the body.
			String faqCache = client.getText("/common/customerService/faq_cache.html", null);
			response = new ApiResponse<String>(ApiResponse.sucessCode, null);
			response.setResult(faqCache);
		} catch (IOException e) {
			Log.e("ApiImpl", "getHelpConfig error: " + e);
			response = new ApiResponse<String>(502, "连接服务器失败");
		}
		return response;
	}

}
