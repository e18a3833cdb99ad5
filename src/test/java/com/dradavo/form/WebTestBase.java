/*
 * Base for the controller tests: it loads the application's Spring context, builds MockMvc over it
 * before each test, and offers helpers to post parameters, parse JSON replies, create and fill a
 * test table, and read NAME values back. Tables persist in the shared database, and each test here
 * uses its own table name.
 */
package com.dradavo.form;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.service.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The application's own Spring config on an in-memory H2 database; templates live under target/test-webapp/WEB-INF. */
@RunWith(SpringRunner.class)
@WebAppConfiguration("target/test-webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring-mvc.xml")
public abstract class WebTestBase {

	@Autowired
	WebApplicationContext wac;

	@Autowired
	protected BaseService baseService;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/**
	 * params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name; every request is sent as a POST.
	 */
	protected MockHttpServletResponse request(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andReturn().getResponse();
	}

	protected JSONObject json(String url, String... params) throws Exception {
		// Parses the body as a JSON object; endpoints that reply with a bare value such as true
		// are read through request instead.
		return JSON.parseObject(request(url, params).getContentAsString());
	}

	/** A table ID (identity), NAME, PID, D (date), holding the given names with their PIDs. */
	protected void table(String name, Object... namePids) throws Exception {
		// The create statement and the inserts run as one list through BaseService.
		List<String> sql = new ArrayList<String>();
		sql.add("create table " + name + "(ID int auto_increment primary key, NAME varchar(50), PID int, D date)");
		for (int i = 0; i < namePids.length; i += 2) {
			// Single quotes in names are doubled so that O'Brien stays one SQL literal; PID is
			// inserted as its text, as in values('a',1).
			sql.add("insert into " + name + "(NAME, PID) values('" + String.valueOf(namePids[i]).replace("'", "''") + "'," + namePids[i + 1] + ")");
		}
		baseService.executeSqlListStringSql(name, sql);
	}

	/**
	 * Rows come back ordered by ID, with NAME taken from originalObjects; the tests pass a null
	 * where to get every row.
	 */
	protected List<Object> names(String table, String where) throws Exception {
		QueryFilter filter = new QueryFilter();
		filter.setWhereString(where);
		filter.setOrderByString("ID");
		List<Object> names = new ArrayList<Object>();
		for (RowBase row : baseService.getEntityList(table, filter)) {
			names.add(row.getOriginalObjects().get("NAME"));
		}
		return names;
	}

	protected static List<Object> list(Object... values) {
		return Arrays.asList(values);
	}
}
