/*
 * Holds the base state for export: the table name and column names are copied from the TableEntity
 * at construction, and colLength caches the column count so subclasses can loop by index.
 */
package com.dradavo.form.excel.core.exp;

import com.dradavo.form.excel.model.TableEntity;

import java.util.List;

public abstract class ExpDataPar {
	protected String tableName;// 表名称
	protected int colLength;// 字段列数
	protected List<String> arrColumn;// 字段名称

	protected TableEntity tableEntity;
	
	protected String dsName;//数据源
	
	
	public ExpDataPar(TableEntity tableEntity,String dsName){
		this.tableName = tableEntity.getName();
		this.arrColumn = tableEntity.getColumnName();
		this.tableEntity =tableEntity;
		this.dsName=dsName;		
		this.colLength = arrColumn.size();
	}

	
	
	
}
