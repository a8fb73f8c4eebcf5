/*
 * Maps the SDK's numeric result codes to fixed English messages: 0 is success, -1 through -5 are
 * failures, and any other code, positive ones included, yields "unknown".
 */
package com.privonix.smartdns.util;

/**
 * <pre>
 * 作用: 具体的错误信息码
 * </pre>
 * */
public class DnsErrorMessages {

	/**
	 * 根据错误码返回错误信息
	 * */
	public static String errorMessage(int error) {
		String msg = "unknown";
		switch (error) {
		case 0:
			msg = "success";
			break;
		case -1:
			msg = "smartdnsdk has been released now";
			break;
		case -3:
			msg = "smartdnsdk is overload";
			break;
		case -2:
			msg = "network disconnected";
			break;
		case -4:
			msg = "smartdnsdk exception";
			break;
		case -5:
			msg = "timeout";
			break;
		default:
			break;
		}

		return msg;
	}
}
