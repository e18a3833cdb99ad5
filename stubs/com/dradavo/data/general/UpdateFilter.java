/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: the values an update sets and the rows it sets them on. */
package com.dradavo.data.general;

import java.util.Map;

public class UpdateFilter {

	private Map<String, Object> values;

	private String whereString;

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public String getWhereString() {
		return whereString;
	}

	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}
}
