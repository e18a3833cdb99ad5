/*
 * Lets an implementation inspect or rewrite one imported row, given the request and an
 * input-columns string, and returns the row to use.
 */
package com.dradavo.form.excel.service;

import com.dradavo.data.general.RowBase;

import javax.servlet.http.HttpServletRequest;

/**
 * service方法：实现对导入数据的校验
 * <p>
 * 该类中的场景：如果存在导入数据存在在导入数据源中存在，在转入数据源中不存在的字段，则需要将不存在的字段校验。否则在导入数据时，会将该字段丟弃<br>
 * 这样做即影响了最终的结果，而且母字段会获取不到导入数据<br>
 */
public interface IExcelImportRowFilter {
	public RowBase process(HttpServletRequest request,String inputColumns,RowBase row);
}
