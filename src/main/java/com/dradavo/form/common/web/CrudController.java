/*
 * Maps REST-style paths /get, /post, /put and /delete, each keyed by a collection path variable.
 * Request parameters are turned into a QueryFilter or a RowBase for BaseService, and the result is
 * returned directly as the response body. Nothing is caught here, so service or parse exceptions
 * go to Spring's handling.
 */
package com.dradavo.form.common.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.common.bean.ResultInfo;
import com.dradavo.data.general.GlobalParameter;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.service.BaseService;
import com.dradavo.data.util.DataConvertUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CrudController {

	@Resource(name = "baseService")
	BaseService baseDataService;

	/**
	 * Builds one QueryFilter and then either pages or returns all matching rows; ResultInfo starts
	 * as unsuccessful and is marked successful only after the service returns.
	 */
	@RequestMapping(value = { "/get/{collection}" })
	@ResponseBody
	public ResultInfo getHandller(@PathVariable String collection, @RequestParam(required = false) String id,
			@RequestParam(required = false) String idField, @RequestParam(required = false) String whereString,
			@RequestParam(required = false) String whereParams, @RequestParam(required = false) String orderByString,
			@RequestParam(required = false) String groupByString, @RequestParam(required = false) String selectFields,
			@RequestParam(required = false) Boolean addCaptionField, @RequestParam(required = false) Integer pageSize,
			@RequestParam(required = false) Integer pageIndex, HttpServletRequest req, HttpServletResponse res)
			throws ServiceException, JSONException, UnsupportedEncodingException {

		QueryFilter filter = new QueryFilter();
		if (id != null) {
			// A lookup by id needs the column name; when id is given, whereString and whereParams
			// are ignored.
			if (idField == null) {
				throw new IllegalArgumentException("需要idField");
			}
			// 非数字的id作为字符串字面量，单引号需转义
			String where = idField + "=" + (id.matches("\\d+") ? id : ("'" + id.replace("'", "''") + "'"));
			filter.setWhereString(where);
		} else {
			if (whereString != null) {
				filter.setWhereString(whereString);
				if (whereParams != null) {
					// Each element supplies only "fieldType" and "paraValueStr"; any other keys
					// are ignored, and the array order is kept in the resulting parameter array.
					JSONArray jsonWhereParams = JSON.parseArray(whereParams);
					List<GlobalParameter> globalParams = new ArrayList<>();
					for (int i = 0; i < jsonWhereParams.size(); i++) {
						GlobalParameter gp = new GlobalParameter();
						JSONObject p = jsonWhereParams.getJSONObject(i);
						gp.setFieldType(p.getString("fieldType"));
						gp.setParaValueStr(p.getString("paraValueStr"));
						globalParams.add(gp);
					}
					filter.setWhereParameter(globalParams.toArray(new GlobalParameter[0]));
				}
			}
		}
		// Set only when given, so the QueryFilter default applies otherwise; the three fields
		// below are set even when null.
		if (addCaptionField != null) {
			filter.setAddCaptionField(addCaptionField);
		}
		filter.setOrderByString(orderByString);
		filter.setGroupByString(groupByString);
		filter.setSelectFields(selectFields);

		ResultInfo r = new ResultInfo(false);
		// Paging applies only when both pageSize and pageIndex are present; if either is missing,
		// every matching row is returned.
		if (pageSize != null && pageIndex != null) {
			PageInfo pi = new PageInfo();
			pi.setPageIndex(pageIndex);
			pi.setPageSize(pageSize);
			List<Object> result = baseDataService.pageSelect(collection, filter, pi);

			// pageSelect returns the updated PageInfo at index 1 and the RowBase list at index 0.
			r.setPageInfo((PageInfo) result.get(1));
			@SuppressWarnings("unchecked")
			List<RowBase> list = (List<RowBase>) result.get(0);

			r.setData(DataConvertUtils.getDataListFromRowbaseList(list));
			r.setSuccess(true);
		} else {
			List<RowBase> list = baseDataService.getEntityList(collection, filter);
			r.setData(DataConvertUtils.getDataListFromRowbaseList(list));
			r.setSuccess(true);
		}

		return r;
	}

	@RequestMapping(value = { "/post/{collection}" })
	@ResponseBody
	public Map postHandller(@PathVariable String collection, @RequestParam(required = true) String data,
			@RequestParam(required = false) String childValues, HttpServletRequest req, HttpServletResponse res)
			throws JSONException, ServiceException, UnsupportedEncodingException {

		RowBase rowbase = new RowBase();

		// Parsed data becomes the current values with no original values set, and the saved row's
		// current map is returned.
		rowbase.setCurrentObjects(DataConvertUtils.parseData(data));
		if (childValues != null) {
			rowbase.setChildValues(DataConvertUtils.parseChildValues(childValues));
		}

		return baseDataService.save(collection, rowbase).getCurrentObjects();
	}

	@RequestMapping(value = { "/put/{collection}" })
	@ResponseBody
	public Map putHandller(@PathVariable String collection, @RequestParam(required = true) String data,
			@RequestParam(required = true) String idField, @RequestParam(required = false) String childValues,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		RowBase rowbase = new RowBase();

		// The shallow HashMap clone gives the original and current maps the same entries at first,
		// but nested values stay shared between them.
		HashMap<String, Object> dataMap = DataConvertUtils.parseData(data);

		// 复制一份原始数据，为保存作准备
		@SuppressWarnings("unchecked")
		HashMap<String, Object> originalObject = (HashMap<String, Object>) dataMap.clone();
		originalObject.put(data, idField);
		rowbase.setOriginalObjects(originalObject);
		rowbase.setCurrentObjects(dataMap);
		if (childValues != null) {
			rowbase.setChildValues(DataConvertUtils.parseChildValues(childValues));
		}
		return baseDataService.save(collection, rowbase).getCurrentObjects();
	}

	@RequestMapping(value = { "/delete/{collection}" })
	@ResponseBody
	public boolean deleteHandller(@PathVariable String collection, @RequestParam(required = true) String idField,
			@RequestParam(required = true) String id, HttpServletRequest req, HttpServletResponse res,
			HttpSession session) throws ServiceException {
		QueryFilter queryFilter = new QueryFilter();
		// Example: idField "id", id "1,a'b" gives id in(1,'a''b'); an empty id splits into one
		// empty string, which is not digits, so the result is id in('').
		String[] ids = id.split(",");

		StringBuffer where = new StringBuffer(idField);
		where.append(" in(");
		for (int i = 0; i < ids.length; i++) {
			where.append((ids[i].matches("\\d+") ? ids[i] : ("'" + ids[i].replace("'", "''") + "'")));
			if (i != ids.length - 1) {
				where.append(',');
			}
		}
		where.append(")");

		queryFilter.setWhereString(where.toString());
		return baseDataService.del(collection, queryFilter);
	}

}
