/*
 * Second phase of an import: read the staged rows, separate the invalid ones, store the rest, then
 * drop the staging table.
 */
package com.dradavo.form.excel.core;

import java.util.List;
import java.util.Map;

public interface IImpAfter {
	public List<Map<String, String>> getImpData();

	public List<Map<String, String>> getErrorData(
			List<Map<String, String>> tempData);

	public void insertData(List<Map<String, String>> impData);

	public void dropTempTable();
}
