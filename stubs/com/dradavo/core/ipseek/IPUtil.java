/* Stand-in for the maker's core module (com.dradavo.core): the client's address of a request. */
package com.dradavo.core.ipseek;

import javax.servlet.http.HttpServletRequest;

public class IPUtil {

	public static String getIpAddr(HttpServletRequest request) {
		return request == null ? null : request.getRemoteAddr();
	}
}
