/*
 * Carries one column's settings from an import or export configuration: its name, data type,
 * default, required flag, card position (sheet, row, cell), formatting hints and an optional
 * dictionary table. It is a plain bean with no checks, so each setter stores whatever it is given.
 */
package com.dradavo.form.excel.model;

/** 导入导出配置中的列 */
public class ColumnProperty {
	private String columnName;// 列名
	private String dataType;// 数据类型
	private String defaultValue;// 默认值
	/**
	 * Kept as text, so callers compare strings rather than read a boolean, and an unset value is
	 * null rather than false.
	 */
	private String required;// 是否必填，"true"/"false"
	/**
	 * Card positions are ints, so an unset one reads as 0; the card import treats them as
	 * zero-based, so RowPosition 1 is the second row.
	 */
	private int sheet;// 卡片类型：sheet页
	private int rowPosition;// 卡片类型：行
	private int cellPosition;// 卡片类型：列
	private String dataFormat;// 日期格式
	private String digit;// 小数位数
	private String isParam;// 是否参数列
	/**
	 * Null when the column has no dictionary table.
	 */
	private DictionaryEntity dictEntity;// 字典表

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public int getSheet() {
		return sheet;
	}

	public void setSheet(int sheet) {
		this.sheet = sheet;
	}

	public int getRowPosition() {
		return rowPosition;
	}

	public void setRowPosition(int rowPosition) {
		this.rowPosition = rowPosition;
	}

	public int getCellPosition() {
		return cellPosition;
	}

	public void setCellPosition(int cellPosition) {
		this.cellPosition = cellPosition;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public void setDigit(String digit) {
		this.digit = digit;
	}

	public void setIsParam(String isParam) {
		this.isParam = isParam;
	}

	public DictionaryEntity getDictEntity() {
		return dictEntity;
	}

	public void setDictEntity(DictionaryEntity dictEntity) {
		this.dictEntity = dictEntity;
	}
}
