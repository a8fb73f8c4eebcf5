/*
 * Sends requests over HttpURLConnection: a GET that returns the response body, a GET with a query
 * string whose reply is not read, and a POST whose status is only logged. Each call opens its own
 * connection and disconnects it in finally, so no state is shared between calls, and failures are
 * logged rather than thrown.
 */
package com.privonix.smartdns.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.privonix.smartdns.SmartDnsConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HttpUtil {
	/**
	 * 使用httpget请求
	 * 
	 * @param domain
	 * @param url
	 * */
	@SuppressLint("NewApi")
	public static String httpGet(String domain, String url, HashMap<String, String> headers) {
		HttpURLConnection httpUrlConnection = null;
		try {
			// 获取请求URL
			StringBuilder reqUrl = new StringBuilder();
			reqUrl.append(domain);
			// Joined with no separator, so the slash between host and path must already be in
			// domain or url.
			reqUrl.append(url);

			// 初始化链接
			httpUrlConnection = (HttpURLConnection) new URL(reqUrl.toString()).openConnection();

			// 设置请求参数
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setRequestMethod("GET");
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setConnectTimeout(2000); // setting the connect timeout in milliseconds
			httpUrlConnection.setReadTimeout(1500); // setting the read timeout in milliseconds;

			// 设置头部信息
			if (null != headers) {
				Set<String> keys = headers.keySet();
				if (null != keys) {
					Iterator<String> iter = keys.iterator();
					while (iter.hasNext()) {
						String key = iter.next();
						String val = headers.get(key);
						// addRequestProperty appends, so a key already present on the connection
						// gets an extra value rather than being replaced.
						httpUrlConnection.addRequestProperty(key, val);
					}
				}
			}

			// 链接
			httpUrlConnection.connect();

			String reply = null;
			// 读取响应
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, gets a "\n", and readLine drops the original
				// terminators, so "\r\n" endings come back as "\n".
				sb.append(line).append("\n");
			}
			reader.close();
			reply = sb.toString();

			return reply;
		} catch (IOException e) {
			Log.i(SmartDnsConfig.TAG, "getHttpURLConnectionResult exception, time=" + System.currentTimeMillis() + " exception=" + e.toString());
			e.printStackTrace();
		} finally {
			if (null != httpUrlConnection) {
				httpUrlConnection.disconnect();
				httpUrlConnection = null;
			}
		}
		return null;
	}
	
	public static void sendGetRequest(String service, String params) {
		HttpURLConnection httpUrlConnection = null;
		try {
			StringBuilder requrl = new StringBuilder();
			// The parameters follow a literal "?" unchanged, so params must already be URL-encoded
			// and carry no leading "?".
			requrl.append(new String(service)).append("?").append(new String(params));
			URL url = new URL(requrl.toString());
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			if(null == httpUrlConnection) {
				Log.i(SmartDnsConfig.TAG, "fail to url.openConnection");
				return;
			}
			
			httpUrlConnection.setConnectTimeout(5000);  
			httpUrlConnection.setReadTimeout(5000);

			// Opening the input stream is what sends the request; the body is never read.
			httpUrlConnection.getInputStream();
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("smartdns", "getHttpURLConnectionXXX exception, errmsg:" + e.toString());
		} finally {
			if (null != httpUrlConnection) {
				httpUrlConnection.disconnect();
				httpUrlConnection = null;
			}
		}
	}
	
	public static void sendPostRequest(String url, String content) {
		HttpURLConnection httpUrlConnection = null;
		try {
			URL url2 = new URL(new String(url));
			httpUrlConnection = (HttpURLConnection) url2.openConnection();
			if(null == httpUrlConnection) {
				Log.i(SmartDnsConfig.TAG, "fail to url.openConnection");
				return;
			}
			
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(5000);  
			httpUrlConnection.setDoOutput(true);
			
			// getBytes uses the platform default charset for the body.
			httpUrlConnection.getOutputStream().write(content.getBytes());
			httpUrlConnection.getOutputStream().flush();

			// getResponseCode completes the exchange; only 200 counts as success, and the caller
			// learns nothing of the outcome either way.
			int resCode = httpUrlConnection.getResponseCode();
			if (resCode != 200) {
				Log.i("smartdns", "fail to post http data, rescode=" + resCode);
				return;
			} else {
				Log.i("smartdns", "post http data success");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("smartdns", "postHttpURLConnectionXXX exception, errmsg:" + e.toString());
		} finally {
			if (null != httpUrlConnection) {
				httpUrlConnection.disconnect();
				httpUrlConnection = null;
			}
		}
	}
}
