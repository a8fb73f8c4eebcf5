/*
 * Sends analytics events to MobclickAgent in three forms: an ID with an optional label after a
 * slash plus a value, an ID with a parameter map, or an ID with one key/value pair. Each method
 * falls back to sending the bare event ID when it has no parameters to send. Each method catches
 * any exception and prints its stack trace, so a reporting failure never reaches the caller.
 */
package com.sylavio.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.yy.hiidostatis.defs.obj.Property;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil {
	/** 以"/"分隔事件ID与事件标签，标签作为parm1，eventValue作为parm2 */
	public static void logEvent(Context context, String eventId, String eventValue) {
		try {
			// Only the first slash splits the ID, so "play/home/top" gives the ID "play" and the
			// label "home/top". An empty label or value is left out of the map, so "play/" with an
			// empty value sends "play" with an empty map. A null eventId throws here and is caught
			// below.
			if (eventId.contains("/")) {
				String mobclickEventId = eventId.substring(0, eventId.indexOf("/"));
				String mobclickLabel = eventId.substring(eventId.indexOf("/") + 1);
				HashMap<String, String> map = new HashMap<String, String>();
				if (mobclickLabel != null && !mobclickLabel.equals("")) {
					map.put("parm1", mobclickLabel);
				}
				if (eventValue != null && !eventValue.equals("")) {
					map.put("parm2", eventValue);
				}
				MobclickAgent.onEvent(context, mobclickEventId, map);
				Property property = new Property();
				if (mobclickLabel != null && !mobclickLabel.equals("")) {
					property.putString("parm1", mobclickLabel);
				}
				if (eventValue != null && !eventValue.equals("")) {
					property.putString("parm2", eventValue);
				}
			} else {
				MobclickAgent.onEvent(context, eventId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 上报带参数的事件，参数为空时只上报事件ID */
	public static void logEventWithParams(Context context, String eventId, Map<String, String> params) {
		try {
			// A null or empty map takes the bare-ID path.
			if (params != null && params.size() > 0) {
				MobclickAgent.onEvent(context, eventId, params);
				Property property = new Property();
				for (String key : params.keySet()) {
					property.putString(key, params.get(key));
				}
			} else {
				MobclickAgent.onEvent(context, eventId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 上报事件，key和value均不为空时作为参数一并上报 */
	public static void logEventPair(Context context, String eventId, String key, String value) {
		try {
			// Both key and value only need to be non-null, so empty strings are still sent as a
			// parameter.
			if (key != null && value != null) {
				Map<String, String> param = new HashMap<String, String>();
				param.put(key, value);
				MobclickAgent.onEvent(context, eventId, param);
				Property property = new Property();
				property.putString(key, value);
			} else {
				MobclickAgent.onEvent(context, eventId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
