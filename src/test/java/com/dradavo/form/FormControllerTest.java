/*
 * Posts JSON to the /form/<handler>.do endpoints for saving, updating, deleting, querying, paging,
 * tree lookups and raw or batch SQL, then checks the success/data/msg reply and what the table
 * holds afterwards. Rows in replies carry their columns under currentObjects or originalObjects.
 * One test also watches the operation log through an appender on the ResoucesClient logger, and
 * the last one calls DataService directly.
 */
package com.dradavo.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.form.service.DataService;
import com.dradavo.joint.resouces.client.ResoucesClient;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class FormControllerTest extends WebTestBase {

	@Autowired
	DataService dataService;

	/**
	 * Each handler takes its whole argument as one JSON string in the data parameter.
	 */
	private JSONObject form(String handler, String data) throws Exception {
		return json("/form/" + handler + ".do", "data", data);
	}

	/**
	 * Query replies nest each row's columns under originalObjects; this collects NAME from there.
	 */
	private static HashSet<Object> originalNames(JSONArray rows) {
		HashSet<Object> names = new HashSet<Object>();
		for (int i = 0; i < rows.size(); i++) {
			names.add(rows.getJSONObject(i).getJSONObject("originalObjects").get("NAME"));
		}
		return names;
	}

	@Test
	public void saveReturnsTheRowWithItsKey() throws Exception {
		table("F_SAVE", "x", 0);
		// jsonStr is a JSON string nested inside the data JSON, hence the escaped quotes; D is
		// sent as date text and checked below as a stored date.
		JSONObject r = form("save", "{tableName:'F_SAVE',jsonStr:'{\"NAME\":\"a\",\"D\":\"2024-01-05\"}'}");
		assertTrue(r.getBooleanValue("success"));
		// x already holds ID 1, so the new row gets ID 2.
		assertEquals(2, r.getJSONObject("data").getJSONObject("currentObjects").getIntValue("ID"));
		assertEquals(list("a"), names("F_SAVE", "ID=2 and D=DATE '2024-01-05'"));
	}

	@Test
	public void updateSetsValuesOnTheRowsOfTheWhere() throws Exception {
		table("F_UPD", "a", 0, "b", 0);
		JSONObject r = form("update", "{tableName:'F_UPD',updateFilter:{values:{NAME:'z'},whereString:'ID=2'}}");
		// data is true when a row was updated and false when the where clause matches no row, as
		// with ID 9.
		assertEquals(true, r.get("data"));
		assertEquals(list("a", "z"), names("F_UPD", null));
		assertEquals(false, form("update", "{tableName:'F_UPD',updateFilter:{values:{NAME:'q'},whereString:'ID=9'}}").get("data"));
	}

	@Test
	public void saveListSavesEveryRow() throws Exception {
		table("F_LIST");
		JSONArray data = form("saveList", "{tableName:'F_LIST',jsonStr:[{NAME:'a'},{NAME:'b'}]}").getJSONArray("data");
		assertEquals(2, data.getJSONObject(1).getJSONObject("currentObjects").getIntValue("ID"));
		assertEquals(list("a", "b"), names("F_LIST", null));
	}

	@Test
	public void delDeletesTheRowsOfTheFilterWithBoundParameters() throws Exception {
		table("F_DEL", "a", 0, "b", 0);
		// The ? in whereString is bound from whereParameter using the given fieldType, so only a
		// is deleted.
		form("del", "{tableName:'F_DEL',queryFilter:{whereString:'NAME=?',whereParameter:[{fieldType:'String',paraValueStr:'a'}]}}");
		assertEquals(list("b"), names("F_DEL", null));
	}

	@Test
	public void getEntityListReturnsTheMatchingRows() throws Exception {
		table("F_ENT", "a", 0, "b", 0, "c", 0);
		JSONArray data = form("getEntityList", "{tableName:'F_ENT',param:{whereString:'ID>?',whereParameter:[{fieldType:'Int',paraValueStr:'1'}]}}")
				.getJSONArray("data");
		assertEquals(new HashSet<Object>(list("b", "c")), originalNames(data));
	}

	@Test
	public void pageSelectReturnsOnePageAndTheCounts() throws Exception {
		table("F_PAGE", "a", 0, "b", 0, "c", 0, "d", 0, "e", 0);
		// Page 3 of size 2 over five rows holds only e; data is a pair of the row list and the
		// paging info, where five rows at two per page give three pages.
		JSONArray data = form("pageSelect", "{tableName:'F_PAGE',queryFilter:{orderByString:'ID'},pageInfo:{pageIndex:3,pageSize:2}}")
				.getJSONArray("data");
		assertEquals(new HashSet<Object>(list("e")), originalNames(data.getJSONArray(0)));
		assertEquals(3, data.getJSONObject(1).getIntValue("pageCount"));
		assertEquals(5, data.getJSONObject(1).getIntValue("rowCount"));
	}

	@Test
	public void treeChildrenOneLevelAndAllLevels() throws Exception {
		// By PID: a and b sit under root (ID 1), a1 under a (ID 2), and a11 under a1 (ID 4); one
		// level returns a and b, while all levels also add a1 and a11.
		table("F_TREE", "root", 0, "a", 1, "b", 1, "a1", 2, "a11", 4);
		assertEquals(new HashSet<Object>(list("a", "b")), originalNames(form("getNextChilds", "{tableName:'F_TREE',pid:1}").getJSONArray("data")));
		assertEquals(new HashSet<Object>(list("a", "b", "a1", "a11")),
				originalNames(form("getNextAllChilds", "{tableName:'F_TREE',pid:1}").getJSONArray("data")));
	}

	@Test
	public void getDataTableSqlBindsItsParameters() throws Exception {
		table("F_SQL", "a", 0, "b", 0);
		// The para list binds the ?, so NAME<>'a' leaves b.
		JSONArray data = form("getDataTableSql", "{tableName:'F_SQL',sql:'select NAME from F_SQL where NAME<>?',para:[{fieldType:'String',paraValueStr:'a'}]}")
				.getJSONArray("data");
		assertEquals(new HashSet<Object>(list("b")), originalNames(data));
	}

	@Test
	public void executeSqlListRunsAllOrNothing() throws Exception {
		table("F_BATCH");
		assertTrue(form("executeSqlListStringSql", "{tableName:'F_BATCH',sqlList:[\"insert into F_BATCH(NAME) values('a')\"]}").getBooleanValue("success"));
		// The second batch fails on a table that does not exist, and its insert of b is undone
		// too, so only a remains.
		JSONObject r = form("executeSqlListStringSql", "{tableName:'F_BATCH',sqlList:[\"insert into F_BATCH(NAME) values('b')\",'insert into NO_TABLE values(1)']}");
		assertFalse(r.getBooleanValue("success"));
		assertEquals(list("a"), names("F_BATCH", null));
	}

	@Test
	public void executeSqlReturnsTheCount() throws Exception {
		table("F_EXEC", "a", 0, "b", 0);
		assertEquals(2, form("executeSql", "{tableName:'F_EXEC',sqlString:\"update F_EXEC set NAME='c'\"}").getIntValue("data"));
	}

	@Test
	public void operationLogFollowsTheSettingAndErrorsComeBackThroughOutputError() throws Exception {
		table("F_LOG");
		StringWriter log = new StringWriter();
		// Captures whatever the ResoucesClient logger writes; the finally block clears the
		// property and removes this appender, along with any other, from that logger.
		Logger.getLogger(ResoucesClient.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		try {
			System.setProperty("log.open", "false");
			form("save", "{tableName:'F_LOG',jsonStr:'{\"NAME\":\"a\"}'}");
			// With log.open set to false, a save writes no log text.
			assertEquals("", log.toString());
			System.setProperty("log.open", "true");
			JSONObject r = form("save", "{tableName:'F_LOG',jsonStr:'{\"NO_COLUMN\":\"a\"}'}");
			assertFalse(r.getBooleanValue("success"));
			assertTrue(r.getString("msg").contains("NO_COLUMN"));
			assertTrue(log.toString(), log.toString().matches("(?s).*Anonymous.*form.*F_LOG.*\\[save\\].*127\\.0\\.0\\.1.*"));
		} finally {
			System.clearProperty("log.open");
			Logger.getLogger(ResoucesClient.class).removeAllAppenders();
		}
	}

	@Test
	public void dataServiceRunsTheOperationsThroughBaseService() throws Exception {
		table("F_DS");
		// save takes the row as JSON text and returns it with the generated ID 1; after del with
		// the same filter, the table lists as an empty JSON array.
		RowBase saved = dataService.save("F_DS", "{\"NAME\":\"a\"}");
		assertEquals(1, saved.getCurrentObjects().get("ID"));
		QueryFilter filter = new QueryFilter();
		filter.setWhereString("NAME='a'");
		List<RowBase> rows = dataService.getEntityList("F_DS", filter);
		assertEquals(1, rows.size());
		assertTrue(dataService.del("F_DS", filter));
		assertEquals("[]", dataService.getJSONDataList("F_DS", null, null, null, null, false));
	}
}
