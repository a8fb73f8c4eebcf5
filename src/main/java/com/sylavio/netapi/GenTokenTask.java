/*
 * Requests /common/genToken.html on a background thread with the given cookies, replaces the
 * reply's selbezoToken with its CipherUtil-decrypted value, and reports to a PayApi listener on
 * the UI thread. doInBackground returns null when the listener is already canceled, or when the
 * request throws before a reply is assigned. onPostExecute reports a null as onError code 0.
 */
package com.sylavio.netapi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Fetches an selbezoToken and decrypts it before the listener sees it. This is the value the consume
 * calls put into their cookie copy.
 */
final class GenTokenTask extends AsyncTask<Void, Void, ApiResponse<PayApi.GenTokenResult>>
{
	final PayApi.PayApiListener listener;
	final Map cookies;

	GenTokenTask(PayApi.PayApiListener listener, Map cookies)
	{
		this.listener = listener;
		this.cookies = cookies;
	}

	@Override
	protected ApiResponse<PayApi.GenTokenResult> doInBackground(Void... voids)
	{
		if (listener != null && listener.isCanceled()) return null;

		ApiResponse<PayApi.GenTokenResult> result = null;
		try {
			Type responseType = new TypeToken<ApiResponse<PayApi.GenTokenResult>>() {}.getType();
			result = (ApiResponse<PayApi.GenTokenResult>) HttpEngine.getInstance().getJsonFromUrl("/common/genToken.html",
					null, responseType, cookies);

			Log.d("MyWallet", "PayApi genToken onSuccess result:" + (result == null ? null : result.getResult()));
			// 服务端下发的token是加密的，这里解密后再交给调用方
			if (result != null && result.getResult() != null)
				result.getResult().selbezoToken = CipherUtil.decrypt(
						result.getResult().selbezoToken, SecretHolder.getSecret());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(ApiResponse<PayApi.GenTokenResult> response)
	{
		// Checked again here because the listener may have been canceled while the request ran; a
		// canceled listener then gets no callback at all.
		if (listener != null && listener.isCanceled()) return;

		// Only code 200 counts as success; any other code goes to onError with the server's
		// message, even when a result is present.
		if (response != null && response.getCode() == 200) {
			if (listener != null) listener.onSuccess(response.getResult());
		} else {
			if (listener != null)
				listener.onError(response == null ? 0 : response.getCode(),
						response == null ? "出现错误！" : response.getMsg());
		}
	}
}
