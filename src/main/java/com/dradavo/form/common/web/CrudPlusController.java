/*
 * Adds two more collection-keyed endpoints on the same BaseService bean: batch save and child
 * lookup. Both wrap the service result, converted to maps, in a successful ResultInfo, and neither
 * catches exceptions.
 */
package com.dradavo.form.common.web;

import com.alibaba.fastjson.JSONException;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.common.bean.ResultInfo;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.service.BaseService;
import com.dradavo.data.util.DataConvertUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CrudPlusController {
	@Resource(name = "baseService")
	BaseService baseDataService;

	@RequestMapping(value = { "/savelist/{collection}" })
	@ResponseBody
	public ResultInfo saveListtHandller(@PathVariable String collection, @RequestParam(required = true) String data,
			HttpServletRequest req, HttpServletResponse res)
			throws ServiceException, JSONException, UnsupportedEncodingException {
		ResultInfo r = new ResultInfo(false);
		// The whole "data" payload is parsed into RowBase objects and saved in one service call;
		// ResultInfo is marked successful only after saveList returns.
		ArrayList<RowBase> list = DataConvertUtils.parseDataList(data);
		List<RowBase> resultList = baseDataService.saveList(collection, list);
		r.setSuccess(true);
		r.setData(DataConvertUtils.getDataListFromRowbaseList(resultList));
		return r;
	}

	@RequestMapping(value = { "/getallchilds/{collection}" })
	@ResponseBody
	public ResultInfo getAllChildsHandller(@PathVariable String collection, @RequestParam(required = true) int id,
			HttpServletRequest req, HttpServletResponse res)
			throws ServiceException, JSONException, UnsupportedEncodingException {
		ResultInfo r = new ResultInfo(false);
		List<RowBase> list = baseDataService.getNextAllChilds(collection, id);
		List<Map> data = DataConvertUtils.getDataListFromRowbaseList(list);
		r.setSuccess(true);
		r.setData(data);
		return r;
	}
}
