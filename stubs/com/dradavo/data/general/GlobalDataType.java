/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: the kinds of column values. */
package com.dradavo.data.general;

public enum GlobalDataType {
	String, Date, DateTime
}
