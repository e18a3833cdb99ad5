/*
 * Describes one table of an import or export configuration: its name, primary key and unique
 * column, its column name lists, a map from column name to header text, and the full settings of
 * each column. Setters keep the list and map references they are given, so later changes made by
 * the caller show through the getters.
 */
package com.dradavo.form.excel.model;

import java.util.List;
import java.util.Map;

/** 导入导出配置中的表 */
public class TableEntity {
	private String name;// 表名
	private String primaryKey;// 主键
	private String uniqueColumn;// 唯一列
	private List<String> columnName;// 列名
	private List<String> dictColumnName;// 字典列名
	private Map<String, String> mapColumnName;// 列名 -> 中文列头
	/**
	 * Each list and the map start as null, so until they are set the getters return null rather
	 * than an empty collection.
	 */
	private List<ColumnProperty> columnPropertys;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getUniqueColumn() {
		return uniqueColumn;
	}

	public void setUniqueColumn(String uniqueColumn) {
		this.uniqueColumn = uniqueColumn;
	}

	public List<String> getColumnName() {
		return columnName;
	}

	public void setColumnName(List<String> columnName) {
		this.columnName = columnName;
	}

	public List<String> getDictColumnName() {
		return dictColumnName;
	}

	public void setDictColumnName(List<String> dictColumnName) {
		this.dictColumnName = dictColumnName;
	}

	public Map<String, String> getMapColumnName() {
		return mapColumnName;
	}

	public void setMapColumnName(Map<String, String> mapColumnName) {
		this.mapColumnName = mapColumnName;
	}

	public List<ColumnProperty> getColumnPropertys() {
		return columnPropertys;
	}

	public void setColumnPropertys(List<ColumnProperty> columnPropertys) {
		this.columnPropertys = columnPropertys;
	}
}
