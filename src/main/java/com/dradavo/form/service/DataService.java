/*
 * Exposes BaseService operations through a Spring service that first records the call and then
 * delegates with the same arguments, returning the result unchanged. operationLog always writes
 * the description to the local logger. When Config.isOpenLog() is true, it also sends the session
 * user name, system code, table name, description and client IP to ResoucesClient. The log is
 * written before delegation, so a call is recorded even if the BaseService method then throws.
 */
package com.dradavo.form.service;

import com.dradavo.core.Config;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.core.ipseek.IPUtil;
import com.dradavo.core.session.CurrentSessionHelper;
import com.dradavo.core.session.SessionFactory;
import com.dradavo.data.general.GlobalParameter;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.general.UpdateFilter;
import com.dradavo.data.service.BaseService;
import com.dradavo.joint.resouces.client.ResoucesClient;
import com.dradavo.joint.resouces.model.UserDataModel;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 
* @ClassName: DataService 
* @Description: 数据服务，调用业务服务并记录操作日志
*/
@Service("dataService")
public class DataService {
	Logger logger = Logger.getLogger(DataService.class);

	/**
	 * Used only by operationLog, and only when remote logging is switched on.
	 */
	@Autowired
	protected ResoucesClient resoucesClient;
	/**
	 * 业务服务接口
	 */
	@Autowired
	BaseService baseService;
	
	public RowBase save(String tableName ,String json) throws ServiceException {
		operationLog(tableName, "[save]\u65b9\u6cd5");
		return baseService.save(tableName, json);
	}
	
	public List<RowBase> saveList(String tableName ,List<String> jsonList) throws ServiceException {
		operationLog(tableName, "[saveList]\u65b9\u6cd5");
		// The list save goes to saveListEx, not to a method named saveList.
		return baseService.saveListEx(tableName, jsonList);
	}
	
	public boolean del(String tableName ,QueryFilter queryFilter) throws ServiceException {
		operationLog(tableName, "[del]\u65b9\u6cd5");
		return baseService.del(tableName, queryFilter);
	}
	
	public boolean update(String tableName ,UpdateFilter updateFilter) throws ServiceException {
		operationLog(tableName, "[update]\u65b9\u6cd5");
		return baseService.update(tableName, updateFilter);
	}
	
	public List<RowBase> getEntityList(String tableName ,QueryFilter queryFilter) throws ServiceException {
		operationLog(tableName, "[getEntityList]\u65b9\u6cd5");
		return baseService.getEntityList(tableName, queryFilter);
	}
	
	public List<Object> pageSelect(String tableName ,QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException {
		operationLog(tableName, "[pageSelect]\u65b9\u6cd5");
		return baseService.pageSelect(tableName, queryFilter, pageInfo);
	}
	
	public List<RowBase> getUniqueValue(String tableName ,String fieldName,boolean convertToCaption,String whereSql) throws ServiceException {
		operationLog(tableName, "[getUniqueValue]\u65b9\u6cd5");
		return baseService.getUniqueValue(tableName,fieldName,convertToCaption,whereSql);
	}
	
	public List<RowBase> getNextAllChilds(String tableName ,int pid) throws ServiceException {
		operationLog(tableName, "[getNextAllChilds]\u65b9\u6cd5");
		return baseService.getNextAllChilds(tableName, pid);
	}
	
	public List<RowBase> getNextChilds(String tableName ,int pid) throws ServiceException {
		operationLog(tableName, "[getNextChilds]\u65b9\u6cd5");
		return baseService.getNextChilds(tableName, pid);
	}
	
	public List<RowBase> getDataTable(String tableName ,QueryFilter queryFilter) throws ServiceException {
		operationLog(tableName, "[getDataTable]\u65b9\u6cd5");
		return baseService.getDataTable(tableName, queryFilter);
	}
	
	/**
	 * tableName is passed to the log as the function name and also to BaseService along with the
	 * SQL text and its parameters.
	 */
	public List<RowBase> getDataTableSql(String tableName ,String sql,GlobalParameter[] para) throws ServiceException {
		operationLog(tableName, "[getDataTableSql]\u65b9\u6cd5");
		return baseService.getDataTableSql(tableName, sql, para);
	}
	
	public void executeSqlListStringSql(String tableName ,List<String> sqlList) throws ServiceException {
		operationLog(tableName, "[executeSqlListStringSql]\u65b9\u6cd5");
		baseService.executeSqlListStringSql(tableName, sqlList);
	}
	
	/**
	 * Returns whatever int BaseService.executeSql produces; this wrapper adds only the log step.
	 */
	public int executeSql(String tableName ,String sqlString) throws ServiceException {
		operationLog(tableName, "[executeSql]\u65b9\u6cd5");
		return baseService.executeSql(tableName, sqlString);
	}
	
	public List<Map> getDataList(String tableName ,String whereString, String selectFields, 
			String orderByString,String groupByString,boolean addCaptionField) throws ServiceException{
		operationLog(tableName, "[getDataList]\u65b9\u6cd5");
		return baseService.getDataList(tableName, whereString, selectFields, orderByString, groupByString, addCaptionField);
	}
	
	public String getJSONDataList(String tableName ,String whereString, String selectFields, 
			String orderByString,String groupByString,boolean addCaptionField) throws ServiceException{
		operationLog(tableName, "[getJSONDataList]\u65b9\u6cd5");
		return baseService.getJSONDataList(tableName, whereString, selectFields, orderByString, groupByString, addCaptionField);
	}
	
	public List<Map> getDataListByRoot(String tableName ,String rootId) throws ServiceException{
		operationLog(tableName, "[getDataListByRoot]\u65b9\u6cd5");
		return baseService.getDataListByRoot(tableName, rootId);
	}
	
	public String getJSONDataListByRoot(String tableName ,String rootId) throws ServiceException{
		operationLog(tableName, "[getJSONDataListByRoot]\u65b9\u6cd5");
		return baseService.getJSONDataListByRoot(tableName, rootId);
	}
	
	/**
	 * 操作日志
	 * @param function 表名
	 * @param logdes 操作描述
	 */
	private void operationLog(String function, String logdes) {
		logger.info(logdes);
		// Reads the user stored under the key "UserEntity" in the current session. Anything stored
		// there must be a UserDataModel for the cast to succeed, and a missing user is logged as
		// Anonymous.
		UserDataModel userEntity = (UserDataModel) SessionFactory.getSession().getObject("UserEntity");
		String username = "Anonymous";
		if (userEntity != null)
			username = userEntity.getUsername();

		// When Config.isOpenLog() is false, remote logging is skipped but the local info line
		// above is still written. The IP comes from the request that CurrentSessionHelper reports
		// as current.
		if(Config.isOpenLog())
			resoucesClient.addFuncLog(username, Config.getSystemCode(), function, logdes, IPUtil.getIpAddr(CurrentSessionHelper.getCurrentRequest()));
	}
}
