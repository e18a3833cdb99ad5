/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: a table's columns. */
package com.dradavo.data.metadata;

public interface IMetadataTable {

	MetadataField getField(String name);
}
