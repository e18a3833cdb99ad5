/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: what a query selects. */
package com.dradavo.data.general;

public class QueryFilter {

	private String whereString;

	private GlobalParameter[] whereParameter;

	private String orderByString;

	private String groupByString;

	private String selectFields;

	private boolean addCaptionField;

	private String key;

	public String getWhereString() {
		return whereString;
	}

	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}

	public GlobalParameter[] getWhereParameter() {
		return whereParameter;
	}

	public void setWhereParameter(GlobalParameter[] whereParameter) {
		this.whereParameter = whereParameter;
	}

	public String getOrderByString() {
		return orderByString;
	}

	public void setOrderByString(String orderByString) {
		this.orderByString = orderByString;
	}

	public String getGroupByString() {
		return groupByString;
	}

	public void setGroupByString(String groupByString) {
		this.groupByString = groupByString;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}

	public boolean isAddCaptionField() {
		return addCaptionField;
	}

	public void setAddCaptionField(boolean addCaptionField) {
		this.addCaptionField = addCaptionField;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
