/*
 * Exposes table-level create, update, delete, query, tree and raw-SQL endpoints under /form, and
 * hands each one to BaseService. Every handler reads the single "data" request parameter, parses
 * it with fastjson and takes out "tableName" plus the fields that operation needs. It then calls
 * operationLog before the service call. Results go back through OutputData, and any exception
 * thrown inside the try becomes OutputError with its message; both helpers come from
 * BaseController. Parsing runs before the try, so a malformed or incomplete payload escapes as an
 * exception instead of an OutputError reply.
 */
package com.dradavo.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import com.dradavo.safe.controller.BaseController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据库操作时跟踪日志
 */
@Controller
@RequestMapping("/form")
public class FormController extends BaseController {
	Logger logger = Logger.getLogger(FormController.class);
	/**
	 * Used only by operationLog, and only when Config.isOpenLog() returns true.
	 */
	@Autowired
	protected ResoucesClient resoucesClient; // 日志客户端
	/**
	 * The single service every endpoint delegates to; the table name is always passed as its first
	 * argument.
	 */
	@Autowired
	BaseService baseService;

	@RequestMapping("/save.do")
	@ResponseBody
	public void save(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		// "data" is expected to be an object such as {"tableName":"t","jsonStr":"{...}"};
		// "jsonStr" is read back as raw JSON text and left for the service to interpret.
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		String json = jsonObj.getString("jsonStr");
		try {
			// Logging comes before the service call, so an attempt is recorded even when the save
			// itself fails.
			operationLog(tableName, "[save]方法");
			RowBase result = baseService.save(tableName, json);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/update.do")
	@ResponseBody
	public void update(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		// If "updateFilter" is absent, getJSONObject returns null and the conversion fails here,
		// outside the try.
		UpdateFilter updateFilter = jsonObj.getJSONObject("updateFilter").toJavaObject(UpdateFilter.class);
		try {
			operationLog(tableName, "[update]方法");
			boolean result = baseService.update(tableName, updateFilter);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}



	@RequestMapping("/saveList.do")
	@ResponseBody
	public void saveList(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		try {
			operationLog(tableName, "[saveList]方法");
			// Unlike the other handlers, this conversion sits inside the try, so a missing or
			// non-array "jsonStr" is answered through OutputError; each element is converted to
			// its JSON text as a String.
			List<String> jsonList = jsonObj.getJSONArray("jsonStr").toJavaList(String.class);
			List<RowBase> result = baseService.saveListEx(tableName, jsonList);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/del.do")
	@ResponseBody
	public void del(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		// Delete reads its filter from the key "queryFilter", while getEntityList reads the same
		// type from "param".
		QueryFilter queryFilter = jsonObj.getJSONObject("queryFilter").toJavaObject(QueryFilter.class);
		try {
			operationLog(tableName, "[del]方法");
			boolean result = baseService.del(tableName, queryFilter);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/getEntityList.do")
	@ResponseBody
	public void getEntityList(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		QueryFilter queryFilter = jsonObj.getJSONObject("param").toJavaObject(QueryFilter.class);
		try {
			operationLog(tableName, "[getEntityList]方法");
			List<RowBase> result = baseService.getEntityList(tableName, queryFilter);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/pageSelect.do")
	@ResponseBody
	public void pageSelect(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		QueryFilter queryFilter = jsonObj.getJSONObject("queryFilter").toJavaObject(QueryFilter.class);
		// Paging needs both "queryFilter" and "pageInfo"; the absence of either fails before
		// logging.
		PageInfo pageInfo = jsonObj.getJSONObject("pageInfo").toJavaObject(PageInfo.class);
		try {
			logger.debug("tablename=" + tableName + "  filter = " + queryFilter.getKey());
			operationLog(tableName, "[pageSelect]方法");
			// CrudController reads this list as index 0 holding the page rows and index 1 holding
			// the updated PageInfo.
			List<Object> result = baseService.pageSelect(tableName, queryFilter, pageInfo);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/getNextAllChilds.do")
	@ResponseBody
	public void getNextAllChilds(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		// getInteger yields null when "pid" is absent, and that null is passed to the service
		// unchanged.
		Integer pid = jsonObj.getInteger("pid");
		try {
			operationLog(tableName, "[getNextAllChilds]方法");
			List<RowBase> result = baseService.getNextAllChilds(tableName, pid);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/getNextChilds.do")
	@ResponseBody
	public void getNextChilds(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		Integer pid = jsonObj.getInteger("pid");
		try {
			operationLog(tableName, "[getNextChilds]方法");
			List<RowBase> result = baseService.getNextChilds(tableName, pid);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/getDataTableSql.do")
	@ResponseBody
	public void getDataTableSql(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		String sql = jsonObj.getString("sql");
		String paraJson = jsonObj.getString("para");
		// "para" holds a JSON array; getString returns its text, which is parsed again so that
		// each element can become a GlobalParameter at the same index.
		JSONArray paraArr = JSON.parseArray(paraJson);
		GlobalParameter[] para = new GlobalParameter[paraArr.size()];
		for (int i = 0; i < paraArr.size(); i++) {
			para[i] = paraArr.getJSONObject(i).toJavaObject(GlobalParameter.class);
		}
		try {
			operationLog(tableName, "[getDataTableSql]方法");
			List<RowBase> result = baseService.getDataTableSql(tableName, sql, para);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/executeSqlListStringSql.do")
	@ResponseBody
	public void executeSqlListStringSql(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		String json = jsonObj.getString("sqlList");
		// "sqlList" must be a JSON array of SQL strings; toJavaList turns each element into its
		// String form.
		JSONArray sqlJsonArr = JSONArray.parseArray(json);
		List<String> sqlList = sqlJsonArr.toJavaList(String.class);
		try {
			operationLog(tableName, "[executeSqlListStringSql]方法");
			baseService.executeSqlListStringSql(tableName, sqlList);
			// The reply is the constant true whenever the service returns without throwing; no
			// per-statement result is reported.
			OutputData(true, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	@RequestMapping("/executeSql.do")
	@ResponseBody
	public void executeSql(HttpServletRequest req, HttpServletResponse res) throws ServiceException {
		String jsonStr = req.getParameter("data");
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String tableName = jsonObj.getString("tableName");
		String sqlString = jsonObj.getString("sqlString");
		try {
			operationLog(tableName, "[executeSql]方法");
			// The int returned by the service is sent back as it is.
			int result = baseService.executeSql(tableName, sqlString);
			OutputData(result, res);
		} catch (Exception ex) {
			OutputError(ex.getMessage(), res);
		}
	}

	/**
	 * Every caller passes the table name as "function", so remote log entries are keyed by table
	 * rather than by endpoint.
	 */
	private void operationLog(String function, String logdes) {
		logger.info(logdes);

		// Reads the logged-in user from the session under the key "UserEntity"; when that object
		// is missing, the name falls back to "Anonymous".
		UserDataModel userEntity = (UserDataModel) SessionFactory.getSession().getObject("UserEntity");
		String username = "Anonymous";
		if (userEntity != null) {
			username = userEntity.getUsername();
		}

		// The local info log above always runs; the remote function log also records the client IP
		// taken from the current request.
		if (Config.isOpenLog()) {
			resoucesClient.addFuncLog(username, Config.getSystemCode(), function, logdes,
					IPUtil.getIpAddr(CurrentSessionHelper.getCurrentRequest()));
		}
	}

}
