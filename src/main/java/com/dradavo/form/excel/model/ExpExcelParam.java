/*
 * Holds four integer settings for merging cells in an Excel export: a start row and a column for
 * merging equal values, and a begin and end column for merging dynamically extended columns. The
 * class only stores and returns them and checks no ranges. An unset field stays 0, which the field
 * comments treat as no merging.
 */
package com.dradavo.form.excel.model;

public class ExpExcelParam {
	private int sameCell_megerRowNum;//列相同的合并当前列的开始行，请设置为0或者-1，0和-1都代表不合并
	
	private int sameCell_megerCellNum;//需要相同数据合并的列,请设置为0或者-1，0和-1都代表不合并
	
	private int diffCell_megerCellNumBegin;//动态扩展列，需要相关列合并的其实位置,请设置为0或者-1，0和-1都代表不合并
	
	private int diffCell_megerCellNumEnd;//动态扩展列，需要相关列合并的结束位置,请设置为0或者-1，0和-1都代表不合并
	
	
	public  int getSameCell_megerCellNum() {
		return sameCell_megerCellNum;
	}

	public  void setSameCell_megerCellNum(int sameCell_megerCellNum) {
		this.sameCell_megerCellNum= sameCell_megerCellNum;
	}
	
	public int getSameCell_megerRowNum() {
		return sameCell_megerRowNum;
	}

	public  void setSameCell_megerRowNum(int sameCell_megerRowNum) {
		this.sameCell_megerRowNum= sameCell_megerRowNum;
	}
	
	public int getDiffCell_megerCellNumBegin() {
		return diffCell_megerCellNumBegin;
	}
	

	public  void setDiffCell_megerCellNumBegin(int diffCell_megerCellNumBegin ) {
		this.diffCell_megerCellNumBegin = diffCell_megerCellNumBegin;
	}
	
	public int getDiffCell_megerCellNumEnd() {
		return diffCell_megerCellNumEnd;
	}
	

	public  void setDiffCell_megerCellNumEnd(int diffCell_megerCellNumEnd ) {
		this.diffCell_megerCellNumEnd = diffCell_megerCellNumEnd;
	}

}
