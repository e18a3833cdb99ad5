/* Stand-in for the maker's joint module (com.dradavo.joint), the client of the remote resources server: the function log goes to the application's log. */
package com.dradavo.joint.resouces.client;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ResoucesClient {

	private Logger logger = Logger.getLogger(ResoucesClient.class);

	public void addFuncLog(String user, String systemCode, String function, String description, String ip) {
		logger.info("function-log user=" + user + " system=" + systemCode + " function=" + function + " description="
				+ description + " ip=" + ip);
	}
}
