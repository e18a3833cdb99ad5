/*
 * Gives static code JDBC connections by DataSource bean name and closes connections and statements
 * quietly. Spring passes its context to setApplicationContext when it builds this component, and
 * the context is kept in a static field, so a getConnection call made before then throws
 * NullPointerException.
 */
package com.dradavo.form.excel.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** 按Spring中的数据源bean名取连接 */
@Component
public class DBUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static Connection getConnection(String dsName) throws SQLException {
		return context.getBean(dsName, DataSource.class).getConnection();
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}
}
