/*
 * Fetches one page of a user's works. It formats the user id, page number, page size and resource
 * type into a path, resolves that path with HttpEngine.buildResUrl, and reads it through getTyped,
 * parsing the reply into PersonalBaseWorkListResult. Only IOException is turned into a 502
 * response; any other exception reaches the caller.
 */
package com.sylavio.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWorkListResult;
import com.sylavio.netapi.PersonalWorkspaceApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * 用户作品列表
 *
 */
public class PersonalWorksApiImpl implements PersonalWorkspaceApi {

	private HttpEngine apiClient;
	
	public PersonalWorksApiImpl() {    
		apiClient = HttpEngine.getInstance();
	}

	@Override
	public ApiResponse<PersonalBaseWorkListResult> fetchPersonalWorks(
			Map<String, String> headers, long uid, int pageNo, int pageSize, int resourceType) {

        Type type = new TypeToken<ApiResponse<PersonalBaseWorkListResult>>(){}.getType();
        
        ApiResponse<PersonalBaseWorkListResult> response;
		try {
			// Each %d takes the long uid and the ints alike: uid 42, pageNo 1, pageSize 20 and
			// resourceType 0 give "/resouces/user/42-1-20-0.html".
			String url = HttpEngine.buildResUrl(String.format("/resouces/user/%d-%d-%d-%d.html",uid,pageNo,pageSize,resourceType));
			response = (ApiResponse<PersonalBaseWorkListResult>) apiClient.getTyped(url,  null,  type,  headers);
		} catch (IOException e) {
			Log.e("PersonalWorksApiImpl", "getUserWorksList error: " + e);
			response = new ApiResponse<PersonalBaseWorkListResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
		} 
		return response;
	}
}
