/* Stand-in for the maker's data module (com.dradavo.data), which can't be had: request JSON to rows and rows to plain maps. */
package com.dradavo.data.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.data.general.RowBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataConvertUtils {

	public static HashMap<String, Object> parseData(String data) {
		return new HashMap<String, Object>(JSON.parseObject(data));
	}

	/** {"CHILD_TABLE": [row, ...], ...} */
	public static Map<String, List<RowBase>> parseChildValues(String childValues) {
		Map<String, List<RowBase>> children = new HashMap<String, List<RowBase>>();
		JSONObject json = JSON.parseObject(childValues);
		for (String table : json.keySet()) {
			children.put(table, parseDataList(json.getString(table)));
		}
		return children;
	}

	public static ArrayList<RowBase> parseDataList(String data) {
		ArrayList<RowBase> list = new ArrayList<RowBase>();
		JSONArray array = JSON.parseArray(data);
		for (int i = 0; i < array.size(); i++) {
			RowBase row = new RowBase();
			row.setCurrentObjects(new HashMap<String, Object>(array.getJSONObject(i)));
			list.add(row);
		}
		return list;
	}

	public static List<Map> getDataListFromRowbaseList(List<RowBase> list) {
		List<Map> data = new ArrayList<Map>();
		for (RowBase row : list) {
			Map map = new HashMap();
			if (row.getOriginalObjects() != null) {
				map.putAll(row.getOriginalObjects());
			}
			map.putAll(row.getCurrentObjects());
			data.add(map);
		}
		return data;
	}
}
