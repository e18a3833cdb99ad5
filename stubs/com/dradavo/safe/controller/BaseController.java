/* Stand-in for the maker's safe module (com.dradavo.safe): writes a handler's JSON answer. */
package com.dradavo.safe.controller;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class BaseController {

	protected void OutputData(Object obj, HttpServletResponse res) {
		write(true, "data", obj, res);
	}

	protected void OutputError(String msg, HttpServletResponse res) {
		write(false, "msg", msg, res);
	}

	private void write(boolean success, String key, Object value, HttpServletResponse res) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("success", success);
		body.put(key, value);
		res.setContentType("application/json;charset=UTF-8");
		try {
			res.getWriter().write(JSON.toJSONString(body));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
