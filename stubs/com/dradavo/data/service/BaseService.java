/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: the data operations on any table of the
 * application's DataSource, by plain JDBC. Tree tables keep a row's parent ID in the column PID; a child row given in
 * childValues is saved with its parent's key in the column <PARENT TABLE>_ID. */
package com.dradavo.data.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.core.util.StringUtils;
import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.GlobalParameter;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.UpdateFilter;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.util.DataConvertUtils;
import com.dradavo.data.util.DateUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("baseService")
public class BaseService {

	@Autowired
	private DataSource dataSource;

	private interface Work<T> {
		T run(Connection conn) throws SQLException;
	}

	/** Runs the work in one transaction; any failure rolls it back and comes out as a ServiceException. */
	private <T> T execute(Work<T> work) throws ServiceException {
		try (Connection conn = dataSource.getConnection()) {
			conn.setAutoCommit(false);
			try {
				T result = work.run(conn);
				conn.commit();
				return result;
			} catch (SQLException | RuntimeException e) {
				conn.rollback();
				throw e;
			}
		} catch (SQLException | RuntimeException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public RowBase save(String tableName, String json) throws ServiceException {
		RowBase row = new RowBase();
		row.setCurrentObjects(DataConvertUtils.parseData(json));
		return save(tableName, row);
	}

	public RowBase save(String tableName, RowBase row) throws ServiceException {
		return execute(conn -> save(conn, tableName, row));
	}

	public List<RowBase> saveList(String tableName, List<RowBase> list) throws ServiceException {
		return execute(conn -> {
			for (RowBase row : list) {
				save(conn, tableName, row);
			}
			return list;
		});
	}

	public List<RowBase> saveListEx(String tableName, List<String> jsonList) throws ServiceException {
		List<RowBase> list = new ArrayList<RowBase>();
		for (String json : jsonList) {
			RowBase row = new RowBase();
			row.setCurrentObjects(DataConvertUtils.parseData(json));
			list.add(row);
		}
		return saveList(tableName, list);
	}

	public boolean update(String tableName, UpdateFilter updateFilter) throws ServiceException {
		Map<String, Object> values = updateFilter.getValues();
		List<Object> params = new ArrayList<Object>(values.values());
		String sql = "update " + tableName + " set " + String.join("=?,", values.keySet()) + "=?"
				+ where(updateFilter.getWhereString(), null, params);
		return execute(conn -> executeUpdate(conn, sql, params)) > 0;
	}

	public boolean del(String tableName, QueryFilter queryFilter) throws ServiceException {
		List<Object> params = new ArrayList<Object>();
		String sql = "delete from " + tableName + where(queryFilter.getWhereString(), queryFilter.getWhereParameter(), params);
		return execute(conn -> executeUpdate(conn, sql, params)) > 0;
	}

	public List<RowBase> getEntityList(String tableName, QueryFilter queryFilter) throws ServiceException {
		return getDataTable(tableName, queryFilter);
	}

	public List<RowBase> getDataTable(String tableName, QueryFilter queryFilter) throws ServiceException {
		List<Object> params = new ArrayList<Object>();
		String sql = select(tableName, queryFilter, params);
		return execute(conn -> query(conn, sql, params));
	}

	/** @return the rows of the page pageInfo.pageIndex (from 1) and pageInfo with rowCount and pageCount set */
	public List<Object> pageSelect(String tableName, QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException {
		List<Object> params = new ArrayList<Object>();
		String sql = select(tableName, queryFilter, params);
		return execute(conn -> {
			RowBase count = query(conn, "select count(*) from (" + sql + ") q", params).get(0);
			int rowCount = ((Number) count.getOriginalObjects().values().iterator().next()).intValue();
			int pageSize = pageInfo.getPageSize();
			pageInfo.setRowCount(rowCount);
			pageInfo.setPageCount((rowCount + pageSize - 1) / pageSize);
			List<Object> pageParams = new ArrayList<Object>(params);
			pageParams.add((pageInfo.getPageIndex() - 1) * pageSize);
			pageParams.add(pageSize);
			List<RowBase> rows = query(conn, sql + " offset ? rows fetch next ? rows only", pageParams);
			return Arrays.<Object>asList(rows, pageInfo);
		});
	}

	public List<RowBase> getNextChilds(String tableName, int pid) throws ServiceException {
		return execute(conn -> children(conn, tableName, pid));
	}

	public List<RowBase> getNextAllChilds(String tableName, int pid) throws ServiceException {
		return execute(conn -> descendants(conn, tableName, pid));
	}

	public List<Map> getDataListByRoot(String tableName, String rootId) throws ServiceException {
		return DataConvertUtils.getDataListFromRowbaseList(execute(conn -> descendants(conn, tableName, rootId)));
	}

	public String getJSONDataListByRoot(String tableName, String rootId) throws ServiceException {
		return JSON.toJSONString(getDataListByRoot(tableName, rootId));
	}

	public List<RowBase> getDataTableSql(String tableName, String sql, GlobalParameter[] para) throws ServiceException {
		List<Object> params = new ArrayList<Object>();
		addParams(params, para);
		return execute(conn -> query(conn, sql, params));
	}

	public int executeSql(String tableName, String sqlString) throws ServiceException {
		return execute(conn -> {
			try (Statement st = conn.createStatement()) {
				return st.execute(sqlString) ? 0 : st.getUpdateCount();
			}
		});
	}

	/** Runs all the statements, or none of them. */
	public void executeSqlListStringSql(String tableName, List<String> sqlList) throws ServiceException {
		execute(conn -> {
			try (Statement st = conn.createStatement()) {
				for (String sql : sqlList) {
					st.execute(sql);
				}
			}
			return null;
		});
	}

	public List<RowBase> getUniqueValue(String tableName, String fieldName, boolean convertToCaption, String whereSql)
			throws ServiceException {
		QueryFilter filter = new QueryFilter();
		filter.setSelectFields("distinct " + fieldName);
		filter.setWhereString(whereSql);
		return getDataTable(tableName, filter);
	}

	public List<Map> getDataList(String tableName, String whereString, String selectFields, String orderByString,
			String groupByString, boolean addCaptionField) throws ServiceException {
		QueryFilter filter = new QueryFilter();
		filter.setWhereString(whereString);
		filter.setSelectFields(selectFields);
		filter.setOrderByString(orderByString);
		filter.setGroupByString(groupByString);
		filter.setAddCaptionField(addCaptionField);
		return DataConvertUtils.getDataListFromRowbaseList(getDataTable(tableName, filter));
	}

	public String getJSONDataList(String tableName, String whereString, String selectFields, String orderByString,
			String groupByString, boolean addCaptionField) throws ServiceException {
		return JSON.toJSONString(getDataList(tableName, whereString, selectFields, orderByString, groupByString, addCaptionField));
	}

	public IMetadataTable openTable(String tableName) throws ServiceException {
		Map<String, GlobalDataType> types = execute(conn -> types(conn, tableName));
		return name -> new MetadataField(types.get(name.toUpperCase()));
	}

	/** The types of the table's columns, by upper-case column name. */
	private static Map<String, GlobalDataType> types(Connection conn, String tableName) throws SQLException {
		Map<String, GlobalDataType> map = new HashMap<String, GlobalDataType>();
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, identifier(conn, tableName), null)) {
			while (rs.next()) {
				map.put(rs.getString("COLUMN_NAME").toUpperCase(), type(rs.getInt("DATA_TYPE")));
			}
		}
		return map;
	}

	/** Inserts a row without original values, else updates the row whose primary key they hold; then its child rows. */
	private RowBase save(Connection conn, String tableName, RowBase row) throws SQLException {
		String key = primaryKey(conn, tableName);
		Map<String, Object> values = row.getCurrentObjects();
		Map<?, ?> original = row.getOriginalObjects();
		boolean insert = original == null || original.isEmpty();
		Map<String, GlobalDataType> types = types(conn, tableName);
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			params.add(date(types.get(value.getKey().toUpperCase()), value.getValue()));
		}
		String sql;
		if (insert) {
			sql = "insert into " + tableName + " (" + String.join(",", values.keySet()) + ") values ("
					+ String.join(",", Collections.nCopies(values.size(), "?")) + ")";
		} else {
			sql = "update " + tableName + " set " + String.join("=?,", values.keySet()) + "=? where " + key + "=?";
			params.add(get(original, key));
		}
		try (PreparedStatement ps = insert && key != null ? conn.prepareStatement(sql, new String[] { key }) : conn.prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
			if (insert && key != null) {
				ResultSet keys = ps.getGeneratedKeys();
				if (keys.next()) {
					values.put(keyName(values, key), keys.getObject(1));
				}
			}
		}
		if (row.getChildValues() != null) {
			for (Map.Entry<String, List<RowBase>> child : row.getChildValues().entrySet()) {
				for (RowBase childRow : child.getValue()) {
					childRow.getCurrentObjects().put(tableName + "_ID", get(values, key));
					save(conn, child.getKey(), childRow);
				}
			}
		}
		return row;
	}

	private static String select(String tableName, QueryFilter filter, List<Object> params) {
		String fields = StringUtils.isEmpty(filter.getSelectFields()) ? "*" : filter.getSelectFields();
		String sql = "select " + fields + " from " + tableName + where(filter.getWhereString(), filter.getWhereParameter(), params);
		if (StringUtils.isNotEmpty(filter.getGroupByString())) {
			sql += " group by " + filter.getGroupByString();
		}
		if (StringUtils.isNotEmpty(filter.getOrderByString())) {
			sql += " order by " + filter.getOrderByString();
		}
		return sql;
	}

	private static String where(String whereString, GlobalParameter[] whereParameter, List<Object> params) {
		addParams(params, whereParameter);
		return StringUtils.isEmpty(whereString) ? "" : " where " + whereString;
	}

	private static void addParams(List<Object> params, GlobalParameter[] para) {
		if (para != null) {
			for (GlobalParameter p : para) {
				params.add(value(p));
			}
		}
	}

	/** The parameter's text as its fieldType (Int, Double, Date, DateTime; any other: text) says. */
	private static Object value(GlobalParameter p) {
		String v = p.getParaValueStr();
		if (v == null || p.getFieldType() == null) {
			return v;
		}
		switch (p.getFieldType().toLowerCase()) {
		case "int":
			return Long.valueOf(v);
		case "double":
			return new BigDecimal(v);
		case "date":
			return java.sql.Date.valueOf(v);
		case "datetime":
			return Timestamp.valueOf(v);
		default:
			return v;
		}
	}

	/** Text given for a DATE column (yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss, whose date part is kept) or a TIMESTAMP column (either form) as a date. */
	private static Object date(GlobalDataType type, Object value) {
		if (!(value instanceof String) || type == null || type == GlobalDataType.String) {
			return value;
		}
		String text = (String) value;
		if (type == GlobalDataType.Date) {
			return new java.sql.Date(DateUtil.convertStringToDate(text).getTime());
		}
		return new Timestamp((text.length() > 10 ? DateUtil.convertStringToDateTime(text) : DateUtil.convertStringToDate(text)).getTime());
	}

	private static GlobalDataType type(int sqlType) {
		switch (sqlType) {
		case Types.DATE:
			return GlobalDataType.Date;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return GlobalDataType.DateTime;
		default:
			return GlobalDataType.String;
		}
	}

	private static List<RowBase> query(Connection conn, String sql, List<Object> params) throws SQLException {
		List<RowBase> rows = new ArrayList<RowBase>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				HashMap<String, Object> values = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					values.put(md.getColumnLabel(i), rs.getObject(i));
				}
				RowBase row = new RowBase();
				row.setOriginalObjects(values);
				rows.add(row);
			}
		}
		return rows;
	}

	private static int executeUpdate(Connection conn, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	private static List<RowBase> children(Connection conn, String tableName, Object pid) throws SQLException {
		return query(conn, "select * from " + tableName + " where PID=?", Collections.singletonList(pid));
	}

	private static List<RowBase> descendants(Connection conn, String tableName, Object pid) throws SQLException {
		List<RowBase> all = new ArrayList<RowBase>();
		for (RowBase child : children(conn, tableName, pid)) {
			all.add(child);
			all.addAll(descendants(conn, tableName, get(child.getOriginalObjects(), "ID")));
		}
		return all;
	}

	private static String primaryKey(Connection conn, String tableName) throws SQLException {
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, identifier(conn, tableName))) {
			return rs.next() ? rs.getString("COLUMN_NAME") : null;
		}
	}

	/** The table's name as the database keeps unquoted names. */
	private static String identifier(Connection conn, String name) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	private static Object get(Map<?, ?> map, String name) {
		return map.get(keyName(map, name));
	}

	/** The key of the map that names the column, in any case; the column's name when there is none. */
	private static String keyName(Map<?, ?> map, String name) {
		for (Object key : map.keySet()) {
			if (String.valueOf(key).equalsIgnoreCase(name)) {
				return String.valueOf(key);
			}
		}
		return name;
	}
}
