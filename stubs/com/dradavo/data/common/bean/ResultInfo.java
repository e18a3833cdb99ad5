/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: the JSON answer of the REST handlers. */
package com.dradavo.data.common.bean;

import com.dradavo.data.general.PageInfo;

public class ResultInfo {

	private boolean success;

	private Object data;

	private PageInfo pageInfo;

	public ResultInfo(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}
}
