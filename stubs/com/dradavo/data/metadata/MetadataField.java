/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: a column's type. */
package com.dradavo.data.metadata;

import com.dradavo.data.general.GlobalDataType;

public class MetadataField {

	private GlobalDataType dataType;

	public MetadataField(GlobalDataType dataType) {
		this.dataType = dataType;
	}

	public GlobalDataType getDataType() {
		return dataType;
	}
}
