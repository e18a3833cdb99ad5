/*
 * First phase of an import: drop, recreate and fill the staging table.
 */
package com.dradavo.form.excel.core;

import java.util.List;
import java.util.Map;

public interface IImpBefore {

	public void dropTempTable();

	public void createTempTable();

	public void insertTempData(List<Map<String, String>> tempData);
}
