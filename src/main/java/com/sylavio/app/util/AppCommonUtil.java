/*
 * Static helpers shared across the app: a background sync that asks the user API for the verify
 * status of each locally stored review and writes it back through the review DAO, and a user-info
 * refresh that stores the fetched user on the application object. Search history is kept as one
 * comma-joined string in shared preferences, with one key per mode integer. It also reads the
 * Wi-Fi MAC address, opens a detail screen chosen by a type code, sends a synchronous form POST
 * whose response body is decrypted, and keeps a per-install random id cached in a static field
 * after its first read. The save, load and clear history methods each repeat the same mode-to-key
 * switch, so the three must be kept in step.
 */
package com.sylavio.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.activity.headlines.HeadlinesProjectDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ReviewStatusResult;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.model.persistence.TBReview;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.persistence.ReviewDao;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.network.HttpClientHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AppCommonUtil {

	public static String sPlaceholder;

	static {
		sPlaceholder = null;
	}

	/**
	 * Runs on the shared executor so the DAO read, the request and the saves stay off the caller's
	 * thread; returns without any network call when the DAO gives null or no rows.
	 */
	public static void syncReviewStatus() {
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final ReviewDao dao = new ReviewDao(MyApplication.getInstance());
				final List<TBReview> reviews = dao.findAll();
				if (reviews == null || reviews.size() < 1) {
					return;
				}
				// Joins the review ids into one comma list, e.g. ids 3, 7 and 9 give "3,7,9,"
				// before the trailing comma is cut.
				StringBuilder sb = new StringBuilder();
				for (TBReview review : reviews) {
					sb.append(review.getId()).append(",");
				}
				String value = sb.toString();
				if (value != null && value.length() > 0) {
					// Drops the trailing comma so the request carries "3,7,9".
					value = value.substring(0, value.length() - 1);
					ApiHolder.getUserApi().getReviewStatus(value, new ApiCallback2() {

						public void handleResponse(ApiResponse<ReviewStatusResult> response) {
							try {
								if (response != null && response.isSuccess() && response.getResult() != null) {
									List<ReviewStatusResult.DataItem> dataItems = response.getResult().dataItems;
									// Each local review is matched to a returned item by integer
									// id, and a review with no match gets verify -1, so on a
									// successful response every local review is saved again
									// whether or not the server listed it.
									for (TBReview tbReview : reviews) {
										boolean isFound = false;
										for (ReviewStatusResult.DataItem dataItem : dataItems) {
											// A null id on either side never matches, so such a
											// review falls through to the not-found case and gets
											// -1.
											if (tbReview.getId() != null && dataItem.id != null && tbReview.getId()
													.intValue() == dataItem.id.intValue()) {
												tbReview.verify = dataItem.verify;
												isFound = true;
												break;
											}
										}
										if (!isFound) {
											tbReview.verify = -1;
										}

										dao.save(tbReview);
									}
								}
							} catch (Exception e) {
								// Any exception, such as a null dataItems list, is swallowed;
								// reviews already saved keep their new values and the rest stay
								// unchanged.
								e.printStackTrace();
							}
						}

						@Override
						public boolean isCanceled() {
							return false;
						}

						@Override
						public void onApiSuccess(Object result) {
							// Unchecked cast: the callback result is taken to be the review-status
							// response.
							handleResponse((ApiResponse<ReviewStatusResult>) result);
						}

						// Failures are ignored, leaving every stored verify value as it was.
						@Override
						public void onApiFailure(int errorCode, String errorMessage) {
						}
					});

				}
			}
		});
	}

	/**
	 * Replaces the application's stored user info only when the response carries a non-null user;
	 * a failure or an empty response leaves it unchanged.
	 */
	public static void refreshUserInfo(long userId) {
		ApiHolder.getUserApi().getSimpleUser(userId, new ApiCallback2() {
			@Override
			public void onApiSuccess(Object result) {
				handleUserSimple((UserSimple) result);
			}

			@Override
			public boolean isCanceled() {
				return false;
			}

			public void handleUserSimple(UserSimple response) {
				if (response != null && response.getUserSimple() != null) {
					MyApplication.getInstance().setUserInfo(response.getUserSimple());
				}
			}

			@Override
			public void onApiFailure(int errorCode, String errorMessage) {
			}
		});
	}

	/**
	 * Removes the stored history for one mode; the mode-to-key mapping here must match the ones in
	 * saveSearchHistory and loadSearchHistory.
	 */
	public static void clearSearchHistory(int mode) {
		StringBuffer buffer = new StringBuffer();
		SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
		if (preferences != null) {

			String key = "";
			switch (mode) {
				case 1:
					key = "search_history_map";
					break;
				case 2:
					key = "search_history_skin";
					break;
				case 4:
					key = "search_history_texture";
					break;
				case 6:
					key = "search_history_plugin";
					break;
				case 110:
					key = "search_history_user";
					break;
				case 111:
					key = "search_history_post";
					break;
				case 112:
					key = "search_history_review";
					break;
				case 10086:
					key = "search_history_artical";
					break;
				default:
					break;
			}
			preferences.edit().remove(key).apply();
		}
	}

	/**
	 * A null list writes nothing, an empty list stores an empty string, and ["a", "b"] is stored
	 * as "a,b".
	 */
	public static void saveSearchHistory(ArrayList<String> titles, int mode) {
		StringBuffer buffer = new StringBuffer();
		if (titles != null) {
			for (String t : titles) {
				buffer.append(t).append(",");
			}
			// Removes the separator the loop left after the last title.
			if (buffer.length() > 0) {
				buffer.deleteCharAt(buffer.length() - 1);
			}
			SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
			if (preferences != null) {

				String key = "";
				switch (mode) {
					case 1:
						key = "search_history_map";
						break;
					case 2:
						key = "search_history_skin";
						break;
					case 4:
						key = "search_history_texture";
						break;
					case 6:
						key = "search_history_plugin";
						break;
					case 110:
						key = "search_history_user";
						break;
					case 111:
						key = "search_history_post";
						break;
					case 112:
						key = "search_history_review";
						break;
					case 10086:
						key = "search_history_artical";
						break;
					default:
						break;
				}
				preferences.edit().putString(key, buffer.toString()).apply();
			}
		}
	}

	/**
	 * Always returns a new list. It is empty when preferences are unavailable, the mode is
	 * unknown, or StringUtil.isEmpty reports the stored value empty; otherwise the stored string
	 * is split on commas, e.g. "a,b" gives ["a", "b"].
	 */
	public static ArrayList<String> loadSearchHistory(int mode) {
		String value = null;
		SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
		ArrayList<String> result = new ArrayList<>();
		if (preferences != null) {
			switch (mode) {
				case 1:
					value = preferences.getString("search_history_map", null);
					break;
				case 2:
					value = preferences.getString("search_history_skin", null);
					break;
				case 4:
					value = preferences.getString("search_history_texture", null);
					break;
				case 6:
					value = preferences.getString("search_history_plugin", null);
					break;
				case 110:
					value = preferences.getString("search_history_user", null);
					break;
				case 111:
					value = preferences.getString("search_history_post", null);
					break;
				case 112:
					value = preferences.getString("search_history_review", null);
					break;
				case 10086:
					value = preferences.getString("search_history_artical", null);
					break;
				default:
					value = null;
					break;
			}
			if (!StringUtil.isEmpty(value)) {
				String[] values = value.split(",");
				for (String v : values) {
					result.add(v);
				}
			}
		}
		return result;
	}

	/**
	 * Returns an empty string when the Wi-Fi service or its connection info is null; otherwise it
	 * returns whatever WifiInfo reports.
	 */
	public static String getMacAddress(Context context) {
		String macAddress = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {

		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {

			} else {
				macAddress = wifiInfo.getMacAddress();
			}
		}
		return macAddress;
	}

	/**
	 * Type 0 opens the article web page, passing the id both inside the URL and as a string extra.
	 * Type 210 opens the headline group detail with the title and the id as a string. Any other
	 * type does nothing, and subType is not read.
	 */
	public static void openDetailPage(Context context, int type, int subType, String title, long id) {
		switch (type) {
			case 0:
				Intent webIntent = new Intent(context, WebDirectionsActivity.class);
				webIntent.putExtra("from", true);
				webIntent.putExtra("url", WebDirectionsActivity.getArticleUrl(id));
				webIntent.putExtra("objectId", String.valueOf(id));
				context.startActivity(webIntent);
				break;
			case 210:
				Intent in = new Intent(context, HeadlinesProjectDetailActivity.class);
				in.putExtra("title", title);
				in.putExtra("articleGroupId", "" + id);
				context.startActivity(in);
				break;
			default:
				break;
		}
	}

	public static String getPlaceholder(int type) {
		String placeholder = "";
		switch (type) {
			case 1:
				placeholder = "";
				break;
			case 2:
				placeholder = "";
				break;
			case 4:
				placeholder = "";
				break;
			case 6:
				placeholder = "";
				break;
			case 8:
				placeholder = "";
				break;
			default:
				break;
		}

		return placeholder;
	}

	/**
	 * Runs the request synchronously on the calling thread. Each stored cookie is sent as its own
	 * Cookie header and the access token as a form field. The decrypted body is returned only for
	 * HTTP 200; any other status, an I/O error or a missing entity gives null, and an empty body
	 * is returned without decrypting.
	 */
	public static String postRequest(Context ctx, String url) {
		String result = null;
		HttpPost httpPost = new HttpPost(HttpClientHolder.redirect(url));
		MyApplication app = (MyApplication) ctx.getApplicationContext();
		Map<String, String> cookie = app.getCookies();
		if (cookie != null && cookie.size() > 0) {
			Set<String> keys = cookie.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = cookie.get(key);
				httpPost.addHeader("Cookie", key + "=" + value);
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		app = (MyApplication) ctx.getApplicationContext();
		String token = app.getToken();
		if (token != null) {
			params.add(new BasicNameValuePair("accessToken", token));
		}
		params.add(new BasicNameValuePair("", String.valueOf(1)));
		try {
			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(encodedFormEntity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// userId goes into the request's HttpParams, which configure the client, rather than into
		// the form body or the headers.
		HttpParams pa = new BasicHttpParams();
		pa.setParameter("userId", app.getLoginUserId());
		httpPost.setParams(pa);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If execute threw, response is still null here, so the method goes straight to shutdown
		// and returns null.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					result = EntityUtils.toString(entity);
					if(result!=null&&!"".equals(result)){
						// Only a non-empty body is decrypted, using the key from SecretHolder.
						result = CipherUtil.decrypt(result, SecretHolder.getSecret());
					}

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A new client is built for each call, so its connection manager is shut down on every
		// path before returning.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	private static String sUniqueId = null; // 本用户唯一id
	/**
	 * Used both as the preferences file name and as the key inside that file.
	 */
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	/**
	 * Synchronized so that concurrent first calls cannot each generate a different UUID. The id is
	 * read from preferences once; only if it is absent is a new one generated and committed
	 * synchronously. After that it is served from the static cache for the life of the process.
	 */
	public synchronized static String getUniqueId(Context context) {
		if (sUniqueId == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			sUniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (sUniqueId == null) {
				sUniqueId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, sUniqueId);
				editor.commit();
			}
		}
		return sUniqueId;
	}
}
