/*
 * Offers two ways to fetch export rows, each row a map from column name to value: by a condition
 * fragment, or by a full SQL statement.
 */
package com.dradavo.form.excel.core.exp;

import java.util.List;
import java.util.Map;

public interface IExpBefore {
	/**
	 * 根据条件表达式导出民众录入数据
	 * @return
	 */
	public List<Map<String, String>> getExpDataByCondition(String strExpCondition);
	
	/**
	 * 根据预定义sql语句导出导出民众录入数据,一般用于统计查询功能导出
	 * @return
	 */
	public List<Map<String, String>> getExpDataBySQL(String strExpSQL);
}
