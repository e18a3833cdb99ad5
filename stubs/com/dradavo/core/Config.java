/* Stand-in for the maker's core module (com.dradavo.core), which can't be had: settings read from application.properties, a system property of the same key wins. */
package com.dradavo.core;

import java.io.InputStream;
import java.util.Properties;

public class Config {

	private static String get(String key) {
		Properties props = new Properties();
		try (InputStream in = Config.class.getResourceAsStream("/application.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return System.getProperty(key, props.getProperty(key));
	}

	public static boolean isOpenLog() {
		return Boolean.parseBoolean(get("log.open"));
	}

	public static String getSystemCode() {
		return get("system.code");
	}
}
