/*
 * Reads export rows from the configured data source and turns each result row into a map from the
 * table's column names to string values. One path builds the SELECT itself: every column that has
 * a dictionary is replaced by its display name through a LEFT JOIN, and a caller-supplied
 * condition is appended. The other path runs a caller-supplied SQL statement as is. Both open a
 * connection per call via DBUtil, read every row, and close the connection and statement in
 * finally.
 */
package com.dradavo.form.excel.core.exp;

import com.dradavo.form.excel.model.ColumnProperty;
import com.dradavo.form.excel.model.DictionaryEntity;
import com.dradavo.form.excel.model.TableEntity;
import com.dradavo.form.excel.utils.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExpBefore extends ExpDataPar implements IExpBefore{
	
	Logger logger=Logger.getLogger(ExpBefore.class);
	
	public ExpBefore(TableEntity tableEntity,String dsName){
		super(tableEntity,dsName);		
	}
	
	/**
	 * 根据条件表达式导出待导出的民众数据   
	 * @param strExpCondition
	 * @return
	 */
	@Override
	public List<Map<String, String>> getExpDataByCondition(String strExpCondition){
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs=null;
		List<Map<String, String>> expData=null;
		// Any exception is printed and swallowed. The result is null if it happens before the list
		// is created, otherwise it holds the rows read so far.
		try {
			conn = DBUtil.getConnection(dsName);
			
			StringBuilder sbColName=new StringBuilder();//列名称拼接
			StringBuilder sbJoinDicTable=new StringBuilder();//关联表名称
			StringBuilder sbJoinDicTableCond = new StringBuilder();// 关联条件
			String strTableName=null;//字典表名称
			String strDicId = null; // 字典id
			String strDicName = null; // 字典项名称			
			List<ColumnProperty> listColumn=tableEntity.getColumnPropertys();
			ColumnProperty colProperty=null;
			DictionaryEntity dicEntity=null;			
			// Relies on getColumnPropertys() having at least colLength entries in the same order
			// as arrColumn. The last column is handled separately only to leave out the trailing
			// comma.
			for(int i=0;i<colLength;i++){
				colProperty=listColumn.get(i);				
				if (i < colLength - 1){
					if(colProperty.getDictEntity() != null){
						dicEntity=colProperty.getDictEntity();
						strTableName = dicEntity.getName();
						strDicId=dicEntity.getDictId();
						strDicName=dicEntity.getDictName();
						// The joined display column is aliased back to the original column name,
						// so the reading loop below can still fetch it by that name. Example:
						// column 2 "sex" with dictionary table T, id "code" and name "label" gives
						// "a2.label sex" and " LEFT JOIN T a2 ON  a2.code = a.sex".
						sbColName.append("a"+i+".").append(strDicName).append(" ").append(colProperty.getColumnName()).append(",");//获取出字典项名字														
						sbJoinDicTable.append(" LEFT JOIN ").append(strTableName).append(" a"+i).append(" ON ").append(" a"+i+".").append(strDicId).append(" = ")
						.append("a.").append(colProperty.getColumnName());//是通过字典id来关联的
					}
					else{
						sbColName.append(" a."+colProperty.getColumnName()+",");
					}
				}					
				if (i == colLength - 1){
					if(colProperty.getDictEntity() != null){
						dicEntity=colProperty.getDictEntity();
						strTableName = dicEntity.getName();
						strDicId=dicEntity.getDictId();
						strDicName=dicEntity.getDictName();
						sbColName.append("a"+i+".").append(strDicName).append(" ").append(colProperty.getColumnName());//获取出字典项名字														
						sbJoinDicTable.append(" LEFT JOIN ").append(strTableName).append(" a"+i).append(" ON ").append(" a"+i+".").append(strDicId).append(" = ")
						.append("a.").append(colProperty.getColumnName());//是通过字典id来关联的
					}
					else{
						sbColName.append(" a."+colProperty.getColumnName());
					}
				}
			}
			
			//最终sql如：select a.id , a.name ,a1.dictvalue ,  a3.dictvalue , a4.dictvalue  from a LEFT JOIN b a1 ON a1.dictcode = a.f1 
			//LEFT JOIN b a3 ON a3.dictcode = a.f3 LEFT JOIN b a4 ON a4.dictcode = a.f4 WHERE a.name='2' 
			StringBuilder sbSqlSelData=new StringBuilder(" select ").append(sbColName).append(" from ")
					.append(tableName).append( " a ").append(sbJoinDicTable.toString()).append(" WHERE 1=1 ").append(strExpCondition)
					.append(sbJoinDicTableCond.toString());
			// The SQL places strExpCondition right after "WHERE 1=1 ", so the condition must be
			// empty or start with a connective such as "AND ...".
			logger.info(sbSqlSelData.toString());
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sbSqlSelData.toString());
			 expData = new ArrayList<>();
			Map<String, String> mapData=null;
			while(rs.next()){
				mapData=new HashMap<String, String>();
				for (String colName : arrColumn) {
					// Reads by column label, so for dictionary columns this yields the joined
					// display name rather than the stored id; a SQL null stays null in the map.
					mapData.put(colName, rs.getString(colName));
				}
				expData.add(mapData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
		return expData;
	}
	@Override
	public List<Map<String, String>> getExpDataBySQL(String strExpSQL) {
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs=null;
		List<Map<String, String>> expData=null;
		try {
			conn = DBUtil.getConnection(dsName);
			stmt=conn.createStatement();
			// The result must expose a column labelled with each entry of arrColumn; a missing
			// label throws inside the loop and leaves only the rows collected up to that point.
			rs=stmt.executeQuery(strExpSQL);
			 expData = new ArrayList<>();
			Map<String, String> mapData=null;
			while(rs.next()){
				mapData=new HashMap<String, String>();
				for (String colName : arrColumn) {
					mapData.put(colName, rs.getString(colName));
				}
				expData.add(mapData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.close(conn);
			DBUtil.close(stmt);
		}
		return expData;
	}
	
	

	
}
