/*
 * Prepares the staging table tableName_temp<userId>, which ImpAfter later reads. Every imported
 * column becomes varchar(255) and rows are loaded as plain strings, so type checking is left to
 * ImpAfter. The expected order is dropTempTable, then createTempTable, then insertTempData;
 * delTempData empties the table without removing it.
 */
package com.dradavo.form.excel.core;

import com.dradavo.form.excel.model.TableEntity;
import com.dradavo.form.excel.utils.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class ImpBefore extends ImpDataPar implements IImpBefore {

	public ImpBefore(TableEntity tableEntity, String userId, String dsName) {
		super(tableEntity, userId, dsName);
	}
	
	/* 删除临时表
	 * @see com.dradavo.form.excel.core.IImpBefore#dropTempTable()
	 */
	@Override
	public void dropTempTable() {

		// The SQLException is swallowed without printing, so dropping a table that does not exist
		// yet, as on a user's first import, passes quietly before createTempTable.
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			// 删除临时表
			stmt = conn.createStatement();
			StringBuilder sbSqlDropTable = new StringBuilder(" drop table ");
			sbSqlDropTable.append(tableName).append("_temp").append(
					userId);
			stmt.execute(sbSqlDropTable.toString());
		} catch (SQLException e) {
		} finally {
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
	}

	/*创建临时表
	 * @see com.dradavo.form.excel.core.IImpBefore#createTempTable()
	 */
	@Override
	public void createTempTable() {

		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			// 创建临时表
			stmt = conn.createStatement();
			StringBuilder sbSqlCreateTable = new StringBuilder(" create table ");
			sbSqlCreateTable.append(tableName).append("_temp").append(userId);
			sbSqlCreateTable.append("(");
			// Columns follow arrColumn order and only the last one omits the trailing comma; for
			// example, NAME and AGE give "(NAME varchar(255),AGE varchar(255))".
			for (int i = 0; i < colLength; i++) {
				if (i < colLength - 1) {
					sbSqlCreateTable.append(arrColumn.get(i) + " varchar(255),");
				}
				if (i == colLength - 1) {
					sbSqlCreateTable.append(arrColumn.get(i) + " varchar(255)");
				}
			}
			sbSqlCreateTable.append(")");
			stmt.execute(sbSqlCreateTable.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
	}
	/**
	 * 插入数据到临时表
	 * @param tempData
	 */
	@Override
	public void insertTempData(List<Map<String, String>> tempData) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			StringBuilder sbSqlInsertData = new StringBuilder(" insert into ")
					.append(tableName)
					.append("_temp").append(userId);
			sbSqlInsertData.append("( ");
			sbSqlInsertData.append(getStrColName());
			sbSqlInsertData.append(") VALUES (");
			sbSqlInsertData.append(getStrParam());
			
			pstmt = conn.prepareStatement(sbSqlInsertData.toString());
			// Parameters are 1-based and there is no key column, so column m binds at m+1. A key
			// missing from the map passes null to setString.
			for (Map<String, String> mapData : tempData) {		
				for (int m = 0; m < colLength; m++) {
						pstmt.setString(m + 1, mapData.get(arrColumn.get(m)));	
				}
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(pstmt);
		}
	
	}
	
	/*删除中间表数据
	 */
	public void delTempData() {

		// Deletes the rows but keeps the table, unlike dropTempTable.
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			// 清空临时表
			stmt = conn.createStatement();
			StringBuilder sbSqlDelData = new StringBuilder(" delete from ");
			sbSqlDelData.append(tableName).append("_temp").append(
					userId);
			stmt.execute(sbSqlDelData.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
	}




}
