/* Stand-in for the maker's core module (com.dradavo.core): the attributes of the current HTTP session. */
package com.dradavo.core.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionFactory {

	public static SessionFactory getSession() {
		return new SessionFactory();
	}

	public Object getObject(String name) {
		HttpServletRequest request = CurrentSessionHelper.getCurrentRequest();
		HttpSession session = request == null ? null : request.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}
}
