package com.sylavio.util;

import com.sylavio.model.Constant;
import com.sylavio.model.entity.DomainItem;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	public static boolean isEmpty(String input) {
		if (input == null || input.trim().length() == 0) return true;
		return false;
	}

	public static String formatTimeAgo(String str) {
		String strTime = "未知";
		if (str == null || "".equals(str)) return strTime;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time = 0;
		if (!str.contains("-")) {
			time = Long.valueOf(str);
		} else {
			try {
				time = sdf.parse(str).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				return strTime;
			}
		}
		StringBuffer sb = new StringBuffer();
		long days = 0, hours = 0, minutes = 0, seconds = 0, years = 0;
		long t = System.currentTimeMillis() - time;
		seconds = (long) Math.ceil(t / 1000);
		minutes = (long) Math.ceil(t / 60 / 1000f);
		hours = (long) Math.ceil(t / 60 / 60 / 1000f);
		days = (long) Math.ceil(t / 24 / 60 / 60 / 1000f);
		years = (long) Math.ceil(t / 365 / 24 / 60 / 60 / 1000f);
		if (years - 1 > 0) {
			sb.append(years + "年");
		} else if (days - 1 > 0) {
			sb.append(days + "天");
		} else if (hours - 1 > 0) {
			if (hours >= 24) {
				sb.append("1天");
			} else {
				sb.append(hours + "小时");
			}
		} else if (minutes - 1 > 0) {
			if (minutes == 60) {
				sb.append("1小时");
			} else {
				sb.append(minutes + "分钟");
			}
		} else if (seconds - 1 > 0) {
			if (seconds == 60) {
				sb.append("1分钟");
			} else {
				sb.append(seconds + "秒");
			}
		} else {
			sb.append("刚刚");
		}
		if (!sb.toString().equals("刚刚")) {
			sb.append("前");
		}
		strTime = sb.toString();
		return strTime;
	}

	public static int getByteLength(String content) {
		int byteLength = 0;
		char[] c = content.toCharArray();
		for (int i = 0; i < c.length; i++) {
			char tmp = c[i];
			if (tmp >= '\u0391' && tmp <= '\uFFE5') { //双字节字符，计2
				byteLength++;
				byteLength++;
				continue;
			}
			if (tmp >= '\u0000' && tmp <= '\u00FF') { //单字节字符，计1
				byteLength++;
				continue;
			}
		}
		return byteLength;
	}

	public static Long parseLongOrDefault(String str, Long defaultValue) {
		Long LongValue = defaultValue;
		if (!isEmpty(str)) {
			try {
				LongValue = Long.parseLong(str);
			} catch (Exception e) {
			}
		}
		return LongValue;
	}

	public static Integer parseIntOrDefault(String str, Integer defaultValue) {
		Integer intValue = defaultValue;
		if (!isEmpty(str)) {
			try {
				intValue = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return intValue;
	}

	public static String encodeUrl(String url) {
		try {
			url = URLEncoder.encode(url, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	* 按当前ip选项获取与域名匹配的配置ip列表
	*/
	public static List<String> getIpList(String domain) {
		List<String> ipList = new ArrayList<String>();
		if (Constant.ip_option > 0 && Constant.domainConfigList != null && Constant.domainConfigList.size() > 0) {
			for (DomainItem item : Constant.domainConfigList) {
				if (item != null && !StringUtil.isEmpty(item.domain) && domain.contains(item.domain)) {
					switch (Constant.ip_option) {
						case 1: //电信
							if (item.ips.telecom != null && item.ips.telecom.size() > 0) {
								ipList.addAll(item.ips.telecom);
							}
							break;
						case 2: //移动
							if (item.ips.mobile != null && item.ips.mobile.size() > 0) {
								ipList.addAll(item.ips.mobile);
							}
							break;
						case 3: //联通
							if (item.ips.unicom != null && item.ips.unicom.size() > 0) {
								ipList.addAll(item.ips.unicom);
							}
							break;
					}
				}
			}
		}
		return ipList;
	}
}
