/*
 * Drives the generic /get, /post, /put, /delete, /savelist and /getallchilds endpoints through
 * MockMvc; each test builds its own table with WebTestBase.table and checks the JSON reply or the
 * rows left afterwards. ID is an identity column, so rows get IDs 1, 2, 3 in insertion order.
 * Reply names are compared as sets, while rows read back through names are compared as lists
 * ordered by ID.
 */
package com.dradavo.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import org.junit.Test;

public class CrudControllerTest extends WebTestBase {

	/**
	 * Reads NAME from each reply row into a set, so order is ignored.
	 */
	private static HashSet<Object> names(JSONArray rows) {
		HashSet<Object> names = new HashSet<Object>();
		for (int i = 0; i < rows.size(); i++) {
			names.add(rows.getJSONObject(i).get("NAME"));
		}
		return names;
	}

	@Test
	public void getByIdByWhereAndByPage() throws Exception {
		table("C_GET", "a", 0, "b", 0, "c", 0);
		assertEquals(new HashSet<Object>(list("b")), names(json("/get/C_GET", "id", "2", "idField", "ID").getJSONArray("data")));
		assertEquals(new HashSet<Object>(list("c")),
				names(json("/get/C_GET", "whereString", "NAME=?", "whereParams", "[{fieldType:'String',paraValueStr:'c'}]").getJSONArray("data")));
		// Page 2 of size 2 over three rows ordered by ID holds only c, and three rows at two per
		// page give a pageCount of 2.
		JSONObject page = json("/get/C_GET", "pageSize", "2", "pageIndex", "2", "orderByString", "ID");
		assertEquals(new HashSet<Object>(list("c")), names(page.getJSONArray("data")));
		assertEquals(2, page.getJSONObject("pageInfo").getIntValue("pageCount"));
	}

	@Test
	public void textIdsAreQuotedAsLiterals() throws Exception {
		table("C_QUOTE", "O'Brien", 0, "b", 0, "c", 0);
		// A name containing a quote works both as an id and inside the comma-separated delete list
		// without breaking the SQL.
		assertEquals(new HashSet<Object>(list("O'Brien")), names(json("/get/C_QUOTE", "id", "O'Brien", "idField", "NAME").getJSONArray("data")));
		assertEquals("true", request("/delete/C_QUOTE", "idField", "NAME", "id", "O'Brien,b").getContentAsString());
		assertEquals(list("c"), names("C_QUOTE", null));
	}

	@Test
	public void postSavesTheRowAndItsChildRows() throws Exception {
		table("C_POST");
		baseService.executeSql("C_ITEM", "create table C_ITEM(ID int auto_increment primary key, C_POST_ID int, NAME varchar(9))");
		// The parent's generated ID 1 ends up in each child row's C_POST_ID.
		JSONObject saved = json("/post/C_POST", "data", "{NAME:'order'}", "childValues", "{C_ITEM:[{NAME:'i1'},{NAME:'i2'}]}");
		assertEquals(1, saved.getIntValue("ID"));
		assertEquals(list("i1", "i2"), names("C_ITEM", "C_POST_ID=1"));
	}

	@Test
	public void putUpdatesTheRowOfItsKey() throws Exception {
		table("C_PUT", "a", 0, "b", 0);
		assertEquals("z", json("/put/C_PUT", "data", "{ID:2,NAME:'z'}", "idField", "ID").getString("NAME"));
		assertEquals(list("a", "z"), names("C_PUT", null));
	}

	@Test
	public void deleteRemovesEveryIdOfTheList() throws Exception {
		table("C_DEL", "a", 0, "b", 0, "c", 0);
		assertEquals("true", request("/delete/C_DEL", "idField", "ID", "id", "1,3").getContentAsString());
		assertEquals(list("b"), names("C_DEL", null));
	}

	@Test
	public void savelistSavesTheRows() throws Exception {
		table("C_LIST");
		JSONObject r = json("/savelist/C_LIST", "data", "[{NAME:'a'},{NAME:'b'}]");
		assertTrue(r.getBooleanValue("success"));
		assertEquals(2, r.getJSONArray("data").getJSONObject(1).getIntValue("ID"));
		assertEquals(list("a", "b"), names("C_LIST", null));
	}

	@Test
	public void getallchildsReturnsEveryDescendant() throws Exception {
		// root gets ID 1, a (PID 1) gets ID 2 and a1 has PID 2; the descendants of 1 are a and a1,
		// but not root itself or other.
		table("C_TREE", "root", 0, "a", 1, "a1", 2, "other", 0);
		assertEquals(new HashSet<Object>(list("a", "a1")), names(json("/getallchilds/C_TREE", "id", "1").getJSONArray("data")));
	}
}
