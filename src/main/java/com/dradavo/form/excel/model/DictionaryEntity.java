/*
 * Names the dictionary table linked to a column, the columns in it that hold the id, the display
 * name and a type, and a type value. It has no logic, so each field stays null until it is set.
 */
package com.dradavo.form.excel.model;

/** 列关联的字典表 */
public class DictionaryEntity {
	private String name;// 字典表名
	private String dictId;// 字典id列
	private String dictName;// 字典名称列
	private String dictType;// 字典类型列
	private String dictTypeValue;// 字典类型值

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDictId() {
		return dictId;
	}

	public void setDictId(String dictId) {
		this.dictId = dictId;
	}

	public String getDictName() {
		return dictName;
	}

	public void setDictName(String dictName) {
		this.dictName = dictName;
	}

	public String getDictType() {
		return dictType;
	}

	public void setDictType(String dictType) {
		this.dictType = dictType;
	}

	public String getDictTypeValue() {
		return dictTypeValue;
	}

	public void setDictTypeValue(String dictTypeValue) {
		this.dictTypeValue = dictTypeValue;
	}
}
