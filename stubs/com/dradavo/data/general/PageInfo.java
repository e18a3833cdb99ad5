/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: a page asked for (pageIndex from 1, pageSize) and the counts found. */
package com.dradavo.data.general;

public class PageInfo {

	private int pageIndex;

	private int pageSize;

	private int pageCount;

	private int rowCount;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
