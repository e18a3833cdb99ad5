/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: a value bound to a ? of a where clause, converted by its fieldType. */
package com.dradavo.data.general;

public class GlobalParameter {

	private String fieldType;

	private String fieldName;

	private String paraValueStr;

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getParaValueStr() {
		return paraValueStr;
	}

	public void setParaValueStr(String paraValueStr) {
		this.paraValueStr = paraValueStr;
	}
}
