/*
 * Helpers that build, update and print DnsResult objects and turn DNS record lists into sorted IP
 * strings; flag changes go through BitFlags.or, so bits already set on a result are kept.
 */
package com.privonix.smartdns.util;

import com.privonix.smartdns.DnsApi.DnsResult;
import com.privonix.smartdns.record.DnsRecord;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <pre>
 * 作用: //DNS结果工具类，具体请参照{@link DnsResult}
 * </pre>
 * */
public class DnsResultUtil {

	/**
	 * Clamps to 2000..5000 ms: 1500 becomes 2000, 8000 becomes 5000, and 3000 is unchanged.
	 */
	public static long clampTimeout(long timeout) {
		if (timeout < 2 * 1000) {
			timeout = 2 * 1000;
		} else if (timeout > 5 * 1000) {
			timeout = 5 * 1000;
		}
		
		return timeout;
	}
	

	public static DnsResult createResult(boolean success, ArrayList<String> iplist, String errmsg, int flags) {
		DnsResult result = new DnsResult();
		result.success = success;
		result.ipList = iplist;
		result.errMsg = errmsg;
		result.flags = flags;
		return result;
	}

	/**
	 * On success errMsg is left as it was; only a failure replaces it with the text for
	 * result_code.
	 */
	public static void setResultStatus(DnsResult result, boolean success, int result_code) {
		result.success = success;
		if (!success) {
			result.errMsg = DnsErrorMessages.errorMessage(result_code);
		}
	}

	/**
	 * Dispatch type 1 sets bit 8, 2 sets bit 4 and 3 sets bit 16; any other value leaves flags
	 * untouched.
	 */
	public static void addResultFlag(DnsResult result, int dispatch_type) {
		if (dispatch_type == 1) {
			result.flags = BitFlags.or(result.flags, 8);
		} else if (dispatch_type == 2) {
			result.flags = BitFlags.or(result.flags, 4);
		} else if (dispatch_type == 3) {
			result.flags = BitFlags.or(result.flags, 16);
		}
	}

	public static void fillResult(DnsResult result, boolean success, int result_code, ArrayList<String> iplist, int flags) {
		result.ipList = iplist;
		result.success = success;
		// Written even on success, so code 0 gives "success".
		result.errMsg = DnsErrorMessages.errorMessage(result_code);
		result.flags = BitFlags.or(result.flags, flags);
	}

	public static String describeResult(DnsResult result) {

		StringBuilder sb = new StringBuilder();

		// Example output: {DNS_RES: success=true iplist.size=2}; a null list or null message is
		// left out of the text.
		sb.append("{"); // start tag
		sb.append("DNS_RES: ");

		// success?
		sb.append("success=");
		sb.append(result.success);

		// has result?
		if (null != result.ipList) {
			sb.append(" iplist.size=");
			sb.append(result.ipList.size());
		}

		// errmsg
		if (null != result.errMsg) {
			sb.append(" errmsg=");
			sb.append(result.errMsg);
		}
		sb.append("}"); // end tag

		return sb.toString();
	}
	
	/**
	 * 使用dns结果来填充ip列表数据
	 * 
	 * */
	public static ArrayList<String> extractIps(ArrayList<DnsRecord> records) {
		
		ArrayList<String> ipList = null;
		
		// 排序
		if(null != records) {
			// Sorts the caller's list in place by DnsRecord's natural order, so the IPs and any
			// later firstRespType call on the same list follow that order.
			Collections.sort(records);
		}

		// 结果为空判断
		if (null == records) { // 无数据
			ipList = null;
		} else {
			// 获取ip list数据
			ipList = new ArrayList<String>();
			for(DnsRecord record : records) {
				ipList.add(new String(record.ip));
			}
		}
		
		return ipList;
	}
	
	/**
	 * 无论dns响应结果是什么，只要是有数据，就取第一个数据
	 * */
	public static String firstRespType(ArrayList<DnsRecord> records) {
		return records.size() > 0 ? records.get(0).getRespType() : "resp_unkown"; //无列表时，返回为"resp_unkown".
	}
}
