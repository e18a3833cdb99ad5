/*
 * Holds the state shared by import code. The constructor copies the table name and ordered column
 * names out of a TableEntity, along with the user id and data source name, and caches the column
 * count. The two builders turn that column order into the column list and the matching placeholder
 * list of a parameterized insert, so both follow arrColumn in the same order.
 */
package com.dradavo.form.excel.core;

import com.dradavo.form.excel.model.TableEntity;

import java.util.List;

public abstract class ImpDataPar {
	protected String tableName;// 表名称
	protected int colLength;// 字段列数
	protected List<String> arrColumn;// 字段名称
	protected TableEntity tableEntity;
	protected String userId;
	protected String dsName;
	protected static final String ERROR_DICT_INFO = "字典项错误；";
	protected static final String ERROR_REPEAT_INFO = "数据重复；";
	protected static final String ERROR_REQUIRED_INFO = "数据必填；";
	protected static final String ERROR_DATATYPE_INFO = "数据类型错误；";	
	protected static final String CURRENT_DATE = "currentDate";
	protected static final String CURRENT_USER = "currentUser";
	public static final String INTEGER_TYPE = "int";
	public static final String STRING_TYPE = "string";
	public static final String DOUBLE_TYPE = "double";
	public static final String DATE_TYPE = "date";
	public static final String DATETIME_TYPE = "datetime";
	public static final String TEMP_TABEL_SUFFIX = "_temp";
	
	/**
	 * The entity must supply a column list, and colLength is taken from it once here; both
	 * builders loop over that count.
	 */
	public ImpDataPar(TableEntity tableEntity,String userId,String dsName){
		this.tableName = tableEntity.getName();
		this.arrColumn = tableEntity.getColumnName();
		this.tableEntity =tableEntity;
		this.colLength = arrColumn.size();
		this.userId =userId;
		this.dsName=dsName;
	}
	

	/**
	 * 列名称拼装
	 * 
	 * @return
	 */
	public StringBuilder getStrColName() {
		// Joins names with commas and no spaces, so [id, name, age] gives "id,name,age"; with zero
		// columns the builder stays empty.
		StringBuilder sbColName = new StringBuilder();
		for (int i = 0; i < colLength; i++) {
			if (i < colLength - 1)
				sbColName.append(arrColumn.get(i) + ",");
			if (i == colLength - 1)
				sbColName.append(arrColumn.get(i));
		}
		return sbColName;
	}
	
	
	/**
	 * sql中的预处理参数?拼装
	 * 
	 * @return
	 */
	public StringBuilder getStrParam() {
		// Emits one ? per column and closes with ")", so three columns give "?,?,?)" and the
		// caller supplies the opening parenthesis; zero columns give an empty builder.
		StringBuilder sbColParam = new StringBuilder();
		for (int i = 0; i < colLength; i++) {
			if (i < colLength - 1)
				sbColParam.append("?,");
			if (i == colLength - 1)
				sbColParam.append("?)");
		}
		return sbColParam;
	}
	
}
