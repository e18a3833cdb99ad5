/*
 * Moves imported rows from the per-user staging table tableName_temp<userId> into the target table
 * tableName. getImpData reads the staging rows, joining each dictionary column to its dictionary
 * table so that every row also carries a <col>_DicId value. getErrorData then runs four checks on
 * each row (dictionary match, uniqueness, required, data type) and inserts each clean row at once
 * through insertMapData, returning the failed rows with an errorinfo key. New primary keys are
 * counted down from the table's current minimum via getMinId. The database methods catch and print
 * their exceptions rather than throwing them.
 */
package com.dradavo.form.excel.core;

import com.dradavo.core.util.StringUtils;
import com.dradavo.data.util.DateUtil;
import com.dradavo.form.excel.model.ColumnProperty;
import com.dradavo.form.excel.model.DictionaryEntity;
import com.dradavo.form.excel.model.TableEntity;
import com.dradavo.form.excel.utils.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImpAfter extends ImpDataPar implements IImpAfter {

	Logger logger = Logger.getLogger(ImpAfter.class);

	public ImpAfter(TableEntity tableEntity, String userId, String dsName) {
		super(tableEntity, userId, dsName);
	}

	/* 从中间表中取出数据，字典字段关联字典表取出对应的id
	 * @see com.dradavo.form.excel.core.IImpAfter#getImpData()
	 */
	@Override
	public List<Map<String, String>> getImpData() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<Map<String, String>> impData = null;
		try {
			conn = DBUtil.getConnection(dsName);
			StringBuilder sbColName = new StringBuilder();
			StringBuilder sbJoinDicTable = new StringBuilder();
			StringBuilder sbJoinDicTableCond = new StringBuilder();
			List<ColumnProperty> listColumn = tableEntity.getColumnPropertys();
			ColumnProperty colProperty = null;
			DictionaryEntity dicEntity = null;
			String strTableName = "";
			String strDicId = "";
			String strDicName = "";
			String strDicType = "";
			String strDicTypeValue = "";
			
			// A dictionary column adds both its raw value and the looked-up id aliased
			// <col>_DicId, plus a LEFT JOIN on alias a<i>; a plain column adds a.<col>. For
			// example, column DEPT at index 2 with dictionary table T (id column ID, name column
			// NAME) yields "DEPT,a2.ID DEPT_DicId" and " LEFT JOIN T a2 ON  a2.NAME = a.DEPT".
			for (int i = 0; i < colLength; i++) {
				colProperty = listColumn.get(i);
				// 非最后一个字段
				if (i < colLength - 1) {
					if(colProperty.getDictEntity() != null){
						dicEntity = colProperty.getDictEntity();
						strTableName = dicEntity.getName();
						strDicId = dicEntity.getDictId();
						strDicName = dicEntity.getDictName();
						strDicType = dicEntity.getDictType();
						strDicTypeValue = dicEntity.getDictTypeValue();
						sbColName.append(colProperty.getColumnName()).append(
								",");
						
						/* 构造查询字段*/
						sbColName.append("a" + i + ".").append(strDicId).append(" ").append(colProperty.getColumnName()).append("_DicId").append(",");
						/* 构造连接字典表*/
						sbJoinDicTable.append(" LEFT JOIN ").append(
								strTableName).append(" a" + i).append(" ON ").append(" a" + i + ".")
								.append(strDicName).append(" = ")
								.append("a.").append(colProperty.getColumnName());
						// 字典类型条件
						if (StringUtils.isNotEmpty(strDicType)
								&& StringUtils.isNotEmpty(strDicTypeValue)) {
							// The type filter is added only when both the type column and its
							// value are set, and the value is quoted as a string literal.
							sbJoinDicTable.append(" AND ")
										  .append(" a" + i + ".")
										  .append(strDicType).append(" = ")
										  .append("'").append(strDicTypeValue).append("'");
						}

					}else{
						sbColName.append(
								" a." + colProperty.getColumnName() + ",");
					}

				}
				// 最后一个字段取值
				if (i == colLength - 1) {
					if(colProperty.getDictEntity() != null){
						dicEntity = colProperty.getDictEntity();
						strTableName = dicEntity.getName();
						strDicId = dicEntity.getDictId();
						strDicName = dicEntity.getDictName();
						strDicType = dicEntity.getDictType();
						strDicTypeValue = dicEntity.getDictTypeValue();
						sbColName.append(colProperty.getColumnName()).append(
								",");
						/* 构造查询字段*/
						sbColName.append("a" + i + ".").append(strDicId).append(" ").append(colProperty.getColumnName()).append("_DicId");
						/* 构造连接字典表*/
						sbJoinDicTable.append(" LEFT JOIN ").append(
								strTableName).append(" a" + i).append(" ON ").append(" a" + i + ".")
								.append(strDicName).append(" = ")
								.append("a.").append(colProperty.getColumnName());
						// 字典类型条件
						if (StringUtils.isNotEmpty(strDicType)
								&& StringUtils.isNotEmpty(strDicTypeValue)) {
							sbJoinDicTable.append(" AND ")
										  .append(" a" + i + ".")
										  .append(strDicType).append(" = ")
										  .append("'").append(strDicTypeValue).append("'");
						}

					}else{
						sbColName.append(
								" a." + colProperty.getColumnName());
					}

				}
			}
			// The staging table is aliased a. WHERE 1=1 lets conditions be appended with AND, but
			// sbJoinDicTableCond is never filled here.
			StringBuilder sbSqlSelData = new StringBuilder(" select ").append(
					sbColName).append(" from ").append(tableName)
					.append("_temp").append(userId).append(" a ").append(sbJoinDicTable.toString())
					.append(" WHERE 1=1 ").append(sbJoinDicTableCond.toString());
			logger.info(sbSqlSelData.toString());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sbSqlSelData.toString());
			impData = new ArrayList<Map<String, String>>();
			Map<String, String> mapData = null;
			// Because the joins are LEFT, a row whose dictionary name has no match still comes
			// back, with a null <col>_DicId, which check 1 in getErrorData then reports.
			while (rs.next()) {
				mapData = new HashMap<String, String>();
				for (String colName : arrColumn) {
					if (tableEntity.getDictColumnName().contains(colName)) {
						mapData.put(colName + "_DicId", rs.getString(colName + "_DicId"));
					}
					mapData.put(colName, rs.getString(colName));
				}
				impData.add(mapData);
			}
		} catch (Exception e) {
			// If the failure happens before the list is created, impData stays null, so callers
			// receive null rather than an empty list.
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
		return impData;
	}

	/* 校验中间表中的数据，返回错误数据，无错误的数据插入目标表
	 * @see com.dradavo.form.excel.core.IImpAfter#getErrorData(java.util.List)
	 */
	@Override
	public List<Map<String, String>> getErrorData(
			List<Map<String, String>> selTempData) {

		// Returns only the failing rows. Every row that passes all checks is written to the target
		// table inside this loop, so calling this method performs the import itself.
		List<Map<String, String>> errorData = new ArrayList<Map<String, String>>();
		/* 定义判断是否存在错误标志 */
		boolean bErrFlag = false;
		/* 定义错误信息 */
		StringBuilder sbErrorInfo = null;
		String strCHColName = "";
		String strColumnName = "";
		String strDataType = "";
		String strRequired = "";
		String strValue = "";
		String strDefValue=""; 
		Map<String, String> mapColumnName = tableEntity
				.getMapColumnName();
		for (Map<String, String> rowData : selTempData) {
			// Each row starts with a fresh message and flag, and every failed check appends its
			// own text, so one row can report several columns and causes.
			sbErrorInfo = new StringBuilder();
			bErrFlag = false;
			for (ColumnProperty colProperty : tableEntity
					.getColumnPropertys()) {
				strColumnName = colProperty.getColumnName();
				strCHColName = mapColumnName.get(strColumnName);
				strRequired = colProperty.getRequired();
				strDataType = colProperty.getDataType();
				strValue = rowData.get(strColumnName);	
				strDefValue = colProperty.getDefaultValue();	
							
				/* 1、查询字典表中是否存在数据，不存在不插入 */
				if (tableEntity.getDictColumnName().contains(strColumnName)
						&& StringUtils.isNotEmpty(strValue)
						&& StringUtils.isEmpty(rowData
								.get(strColumnName + "_DicId"))) {
					// A non-empty value with an empty _DicId means the LEFT JOIN in getImpData
					// found no dictionary entry for it.
					if (!bErrFlag) {
						bErrFlag = true;
					}
					sbErrorInfo.append(strCHColName + "\u5b57\u5178\u9879\u9519\u8bef\uff1b");
				}
				/* 2、字段值是否重复 */
				if (strColumnName.equals(tableEntity.getUniqueColumn())) {
					// isUnique searches the target table. Because clean rows are inserted as the
					// loop goes, a value repeated later in the same upload is also flagged once
					// its first row is stored.
					if (!isUnique(strColumnName, strValue)) {
						if (!bErrFlag) {
							bErrFlag = true;
						}
						sbErrorInfo.append(strCHColName + "\u6570\u636e\u91cd\u590d\uff1b");
					}

				}
				/* 3、必填字段是否有值 */
				if (strRequired.equals("true")
						&& StringUtils.isEmpty(strValue)) {
					// getRequired must be non-null here, and only the exact string "true" marks a
					// column as required.
					if (!bErrFlag) {
						bErrFlag = true;
					}
					sbErrorInfo.append(strCHColName + "\u6570\u636e\u5fc5\u586b\uff1b");
				}
				/* 4、查询的非字典表字段值是否符合数据类型 */
				if (!tableEntity.getDictColumnName().contains(strColumnName)
						&& (StringUtils.isNotEmpty(strValue)
								|| StringUtils.isNotEmpty(strDefValue))) {
					// A non-empty default value is checked instead of the cell value, because
					// insertMapData stores the default; for example, an int column with default 5
					// passes even when the cell holds text.
					if (!judgeDataType(strDataType, strValue,strDefValue)) {
						if (!bErrFlag) {
							bErrFlag = true;
						}
						sbErrorInfo.append(strCHColName + "\u6570\u636e\u7c7b\u578b\u9519\u8bef\uff1b");
					}

				}
			}
			/* 根据错误判断，插入数据到目标表 */
			if (bErrFlag) {
				// Rows with validation errors are returned with errorinfo and never inserted. Rows
				// that pass but fail on insert are returned too, with errorinfo holding the
				// database message set by insertMapData.
				rowData.put("errorinfo", sbErrorInfo.toString());
				errorData.add(rowData);
			} else if (!insertMapData(rowData)) {
				errorData.add(rowData);
			}
		}

		return errorData;
	}

	/* 插入数据到数据库
	 * @see com.dradavo.form.excel.core.IImpAfter#insertData(java.util.List)
	 */
	@Override
	public void insertData(List<Map<String, String>> impData) {

		// Bulk form of insertMapData: all rows go in one batch, and values are bound without
		// default-value handling or empty checks. Parameter 1 is the primary key, and column m
		// binds at m+2.
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			List<ColumnProperty> listCol = tableEntity
					.getColumnPropertys();
			StringBuilder sbSqlInsertData = new StringBuilder(" insert into ")
					.append(tableName).append("(");

			sbSqlInsertData.append(tableEntity.getPrimaryKey()).append(",");
			sbSqlInsertData.append(getStrColName());
			sbSqlInsertData.append(") VALUES (");
			sbSqlInsertData.append("?,");
			sbSqlInsertData.append(getStrParam());
			pstmt = conn.prepareStatement(sbSqlInsertData.toString());
			ColumnProperty colProperty = null;
			// Keys count down from the table's current minimum primary key: with a minimum of 10,
			// the rows get 9, 8, 7. An empty table gives 0, so keys start at -1.
			Long minId = getMinId();
			for (Map<String, String> mapData : impData) {
				pstmt.setLong(1, --minId);
				for (int m = 0; m < colLength; m++) {
					int idx = m + 2;
					colProperty = listCol.get(m);
					String strDataType = colProperty.getDataType();
					
					// Dictionary columns store the looked-up id (<col>_DicId), converted by the
					// column's data type; datetime is handled only in the plain-column branch.
					if (tableEntity.getDictColumnName()
							.contains(arrColumn.get(m))) {
						if ("string".equals(strDataType)) {
							pstmt.setString(idx, mapData.get(arrColumn.get(m)
									+ "_DicId"));
						}
						if ("int".equals(strDataType)) {
							pstmt.setInt(idx, Integer.parseInt(mapData
									.get(arrColumn.get(m) + "_DicId")));
						}
						if ("double".equals(strDataType)) {

							pstmt.setDouble(idx, Double.parseDouble(mapData
									.get(arrColumn.get(m) + "_DicId")));
						}
						if ("date".equals(strDataType)) {

							pstmt.setDate(idx, java.sql.Date.valueOf(DateUtil.convertDateToString(DateUtil.convertStringToDate(mapData
									.get(arrColumn.get(m) + "_DicId")))));
						}	
			
					
						
					} else {
						if ("string".equals(strDataType)) {
							pstmt.setString(idx,
									mapData.get(arrColumn.get(m)));
						}
						if ("int".equals(strDataType)) {
							pstmt.setInt(idx,
									Integer.parseInt(mapData.get(arrColumn.get(m))));
						}
						if ("double".equals(strDataType)) {
							
							pstmt.setDouble(idx,
									Double.parseDouble(mapData.get(arrColumn.get(m))));
						}
						if ("date".equals(strDataType)) {
							
							pstmt.setDate(idx,
									java.sql.Date.valueOf(DateUtil.convertDateToString(DateUtil.convertStringToDate(mapData.get(arrColumn.get(m))))));
						}
						if ("datetime".equals(strDataType)) {
							pstmt.setTimestamp(idx, new Timestamp(DateUtil.convertStringToDateTime(mapData.get(arrColumn.get(m))).getTime()));
						}							
					}
				}

				pstmt.addBatch();
			}
			// A parse error on any row throws before this line, so no row of the batch is
			// executed, and the exception is only printed.
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(pstmt);
		}
	}

	/* 删除临时表 需要加上用户名称
	 * @see com.dradavo.form.excel.core.IImpAfter#dropTempTable()
	 */
	@Override
	public void dropTempTable() {

		// Drops this user's staging table, so it must run only after getImpData and getErrorData
		// have read it.
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			// 删除临时表
			stmt = conn.createStatement();
			StringBuilder sbSqlDropTable = new StringBuilder(" drop table ");
			sbSqlDropTable.append( tableName).append("_temp").append(
					userId);
			stmt.execute(sbSqlDropTable.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}

	}

	/**
	     * 插入数据到数据库
	     * @param impMapData
	     * @return 是否插入成功，失败时错误信息存入errorinfo
	     */
	private boolean insertMapData(Map<String, String> impMapData) {
		// Inserts one row using its own connection and a one-row batch. On failure the database
		// message is put into the row's errorinfo and false is returned, which lets getErrorData
		// still report the row.
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtil.getConnection(dsName);
			List<ColumnProperty> listCol = tableEntity
					.getColumnPropertys();
			StringBuilder sbSqlInsertData = new StringBuilder(" insert into ")
					.append(tableName).append("(");
			sbSqlInsertData.append(tableEntity.getPrimaryKey()).append(",");
			sbSqlInsertData.append(getStrColName());
			sbSqlInsertData.append(") VALUES (");
			sbSqlInsertData.append("?,");
			sbSqlInsertData.append(getStrParam());

			pstmt = conn.prepareStatement(sbSqlInsertData.toString());
			ColumnProperty colProperty = null;

			// getMinId is queried for every row. Each insert lowers the minimum, so successive
			// rows get min-1, min-2 and so on.
			Long minId = getMinId();
			pstmt.setLong(1, --minId);
			
			
			for (int m = 0; m < colLength; m++) {
				int idx = m + 2;
				colProperty = listCol.get(m);
				String strDataType = colProperty.getDataType();
				String strDefaultValue = colProperty.getDefaultValue();	
				String strColValue = "";
				// A non-empty default value overrides the imported value; otherwise dictionary
				// columns use the looked-up id and plain columns use the raw cell.
				if(strDefaultValue != null && !"".equals(strDefaultValue)){
					strColValue = strDefaultValue;
				}else if (tableEntity.getDictColumnName().contains(arrColumn.get(m))) {
					strColValue = impMapData.get(arrColumn.get(m) + "_DicId");
				}else{
					strColValue = impMapData.get(arrColumn.get(m));
				}
				
				
				
				// Empty values are bound as SQL NULL, whatever the data type.
				if (StringUtils.isEmpty(strColValue)) {					
					pstmt.setNull(idx, Types.NULL);
				} else {										
					// A currentUser default stands for the importing userId, and a currentDate
					// default for the moment of insertion. For int columns, currentUser requires
					// userId to be numeric.
					if ("string".equals(strDataType)) {	
						// 默认值为currentUser时取当前用户
						if("currentUser".equals(strDefaultValue)){
							pstmt.setString(idx, userId);
						}else{
							pstmt.setString(idx, strColValue);
						}
						
					} else if ("int".equals(strDataType)) {
						// 默认值为currentUser时取当前用户
						if("currentUser".equals(strDefaultValue)){
							pstmt.setInt(idx, Integer.parseInt(userId));
						}else{
							pstmt.setInt(idx, Integer.parseInt(strColValue));
						}
						
					} else if ("double".equals(strDataType)) {
						pstmt.setDouble(idx, Double.parseDouble(strColValue));
					} else if ("date".equals(strDataType)) {	
						
						if("currentDate".equals(strDefaultValue)){
							Date date=new Date();					
							pstmt.setDate(idx,java.sql.Date.valueOf(DateUtil.convertDateToString(date)));
						}else{
							Date date= DateUtil.convertStringToDate(strColValue);			
							pstmt.setDate(idx,java.sql.Date.valueOf(DateUtil.convertDateToString(date)));
						}
					} else if ("datetime".equals(strDataType)) {					
						if("currentDate".equals(strDefaultValue)){
							Date date=new Date();
							Timestamp d =new Timestamp(date.getTime());
							pstmt.setTimestamp(idx, d);
						}else{
							Date date= DateUtil.convertStringToDateTime(strColValue);
							Timestamp d =new Timestamp(date.getTime());
							pstmt.setTimestamp(idx, d);
						}
						
					}
				}
			}

			pstmt.addBatch();
			pstmt.executeBatch();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null exception message into the text "null", so errorinfo is
			// always set on failure.
			impMapData.put("errorinfo", String.valueOf(e.getMessage()));
			return false;
		} finally {
			DBUtil.close(conn);
			DBUtil.close(pstmt);
		}
	};

	/**
	 * 功能：获取当前表的最小ID值
	 * 
	 * @return
	 */
	private long getMinId() {
		// Returns the smallest primary key in the target table. It returns 0 when the table is
		// empty, because getLong reads SQL NULL as 0, and also when the query fails.
		long id = 0L;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection(dsName);
			String sql = "select min(" + this.tableEntity.getPrimaryKey() + ")"
					+ " from " + tableName;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
		return id;
	}

	/**
	 * Returns true when no target-table row has this value in the column; a query failure is also
	 * reported as unique, so the row is not flagged.
	 */
	private boolean isUnique(String strColName, String strColVal) {
		boolean bUnique = true;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBUtil.getConnection(dsName);
			String sql = "select " + tableEntity.getPrimaryKey() + " from " + tableName + " where "
					+ strColName + " = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, strColVal);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bUnique = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(stmt);
			DBUtil.close(conn);
		}
		return bUnique;
	}

	/**
	 * A non-empty default is checked instead of the cell value, and currentDate passes for date
	 * and datetime columns. A string column always passes, and an unrecognised type always fails.
	 */
	private static boolean judgeDataType(String strDataType, String strColValue,String strDefValue) {
		boolean flag = false;

		if ("int".equals(strDataType)) {
			if(StringUtils.isEmpty(strDefValue)){
				flag = ImpAfter.isInteger(strColValue);
			}else{
				flag = ImpAfter.isInteger(strDefValue);
			}		
		} else if ("string".equals(strDataType)) {
			flag = true;
		} else if ("double".equals(strDataType)) {
			if(StringUtils.isEmpty(strDefValue)){
				flag = ImpAfter.isDouble(strColValue);
			}else{
				flag = ImpAfter.isDouble(strDefValue);
			}
			
		} else if ("date".equals(strDataType)) {
			if (!"currentDate".equals(strDefValue)) {
				if(StringUtils.isEmpty(strDefValue)){
					flag = ImpAfter.isDate(strColValue);
				}else{
					flag = ImpAfter.isDate(strDefValue);
				}
				
			}else{
				flag=true;
			}
		} else if ("datetime".equals(strDataType)) {
			if (!"currentDate".equals(strDefValue)) {
				if(StringUtils.isEmpty(strDefValue)){
					flag = ImpAfter.isDateTime(strColValue);
				}else{
					flag = ImpAfter.isDateTime(strDefValue);
				}
				
			}else{
				flag=true;
			}
		}
		return flag;
	}

	/**
	 * Integer.parseInt rejects decimals, blank text and values beyond the int range; for example,
	 * "2147483648" fails.
	 */
	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Double.parseDouble also accepts forms such as "1e3", and it ignores surrounding whitespace.
	 */
	public static boolean isDouble(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isDate(String value) {
		try {
			// 日期单元格读出的值带时间部分
			java.sql.Date.valueOf(value.length() > 10 && isDateTime(value) ? value.substring(0, 10) : value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	public static boolean isDateTime(String value) {
		SimpleDateFormat sdf = null;
		// Parsing is strict and must consume the whole string: setLenient(false) rejects
		// out-of-range fields such as month 13, and trailing text leaves pos short of the end.
		ParsePosition pos = new ParsePosition(0);
	        try{
		    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    sdf.setLenient(false);
		    Date date = sdf.parse(value, pos);
		     if (date == null) {
				return false;
			}else if(pos.getIndex() < value.length()){
				return false;
			}
		     return true;
		}catch(Exception e){
		    e.printStackTrace();
		    return false;
	        }
	}
	
	public List<Map<String,String>> getErrorData(String strErrorType){
		
		return null;
		
	}
	/*
	 * 校验数据中的小数位数是否不超过digit位
	 */
	public static boolean checkDigit(double dNum, int digit) {
		// Counts the characters after the point in Double's string form: 1.25 with digit 1 has 2
		// places and fails. A whole number prints as 3.0 and counts as one place.
		String sNum = String.valueOf(dNum);
		for (int i = 0; i < sNum.length(); i++) {
			if (sNum.indexOf(".") != -1
					&& (sNum.length() - (sNum.indexOf(".") + 1)) > digit) {
				return false;
			}

		}
		return true;
	}

}
