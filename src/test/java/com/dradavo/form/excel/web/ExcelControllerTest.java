/*
 * Exercises the Excel and Word download and import endpoints through the request helpers inherited
 * from WebTestBase. Inputs are built in memory: xls() turns string grids into an .xls workbook,
 * and write() puts templates and import configs under WEB_INF, where the requests look for them by
 * name. Each .xls download is read back by cells() into displayed cell text. That text is compared
 * with lists built by row() and list(), so one assertion covers a whole sheet or a slice of one.
 */
package com.dradavo.form.excel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.form.WebTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

public class ExcelControllerTest extends WebTestBase {

	/**
	 * Templates and import configs are written below this folder as exceltemplate/... and
	 * docxtemplate/... before each request that names them.
	 */
	private static final File WEB_INF = new File("target/test-webapp/WEB-INF");

	/**
	 * Each argument becomes one sheet, in order, with rows[r][c] as a string cell at (r, c). Rows
	 * may differ in length, so { "end" } gives a one-cell row.
	 */
	private static byte[] xls(String[][]... sheets) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		for (String[][] rows : sheets) {
			HSSFSheet sheet = wb.createSheet();
			for (int r = 0; r < rows.length; r++) {
				HSSFRow row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/**
	 * Creating the parent folders lets a nested path such as exceltemplate/x_tpl.xls work on a
	 * fresh target directory; an existing file is overwritten.
	 */
	private static void write(String path, byte[] content) throws Exception {
		File file = new File(WEB_INF, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** The cells of a sheet of the .xls download, row by row. */
	private static List<List<String>> cells(MockHttpServletResponse res, int sheet) throws Exception {
		// Fails fast unless the response was sent as a download, before the body is parsed as a
		// workbook.
		assertTrue(res.getHeader("Content-Disposition").startsWith("attachment"));
		Sheet s = new HSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray())).getSheetAt(sheet);
		List<List<String>> rows = new ArrayList<List<String>>();
		// getLastRowNum is inclusive, and a missing row still adds an empty list, so list
		// positions equal sheet row numbers; that is why the subList bounds below are sheet rows.
		for (int r = 0; r <= s.getLastRowNum(); r++) {
			List<String> cells = new ArrayList<String>();
			Row row = s.getRow(r);
			for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
				// DataFormatter returns the displayed text, so a numeric 1 reads "1" and an absent
				// (null) cell reads "".
				cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
			}
			rows.add(cells);
		}
		return rows;
	}

	/**
	 * Builds a list in argument order that equals, by List.equals, a row returned by cells().
	 */
	private static List<String> row(String... cells) {
		List<String> row = new ArrayList<String>();
		for (String cell : cells) {
			row.add(cell);
		}
		return row;
	}

	@Test
	public void docxTemplateVariablesAreReplacedAndOnlyTheTemplateFolderServes() throws Exception {
		WordprocessingMLPackage doc = WordprocessingMLPackage.createPackage();
		doc.getMainDocumentPart().addParagraphOfText("Dear ${NAME}");
		new File(WEB_INF, "docxtemplate").mkdirs();
		doc.save(new File(WEB_INF, "docxtemplate/letter.docx"));
		doc.save(new File(WEB_INF, "outside.docx"));
		// The mappings are lenient JSON with an unquoted key and single quotes; ${NAME} in the
		// saved paragraph is expected to become Ada.
		MockHttpServletResponse res = request("/docxgen/bytemplate", "template", "letter", "mappings", "{NAME:'Ada'}");
		WordprocessingMLPackage back = WordprocessingMLPackage.load(new ByteArrayInputStream(res.getContentAsByteArray()));
		assertEquals("[Dear Ada]", back.getMainDocumentPart().getContent().toString());
		// The same document also sits one folder above docxtemplate, so a 404 for ../outside shows
		// a template name cannot reach outside that folder.
		assertEquals(404, request("/docxgen/bytemplate", "template", "../outside", "mappings", "{}").getStatus());
	}

	@Test
	public void exportFillsTheTableTemplate() throws Exception {
		table("X_TPL", "a", 0, "b", 0, "c", 0);
		// The template is stored under the lower-case table name. Its row 1 holds the
		// placeholders, and the expectation is that this row repeats once per record (IDs 1 to 3)
		// and the trailing "end" row moves below them.
		write("exceltemplate/x_tpl.xls", xls(new String[][] { { "Id", "Name" }, { "${ID}", "${NAME}" }, { "end" } }));
		List<List<String>> rows = cells(request("/excel/export", "tableName", "X_TPL", "fileName", "f"), 0);
		assertEquals(list(row("Id", "Name"), row("1", "a"), row("2", "b"), row("3", "c"), row("end")), rows);
	}

	@Test
	public void exportWithoutTemplateWritesTheFieldsOfTheRowsBySqlOrLimit() throws Exception {
		table("X_PLAIN", "a", 0, "b", 0, "c", 0);
		// Only ID 1 gets a date, so rows 2 and 3 are expected with an empty Date cell.
		baseService.executeSql("X_PLAIN", "update X_PLAIN set D=DATE '2024-01-05' where ID=1");
		String[] fields = { "tableName", "X_PLAIN", "fileName", "f", "queryFields", "ID,NAME,D", "displayFields", "Id,Name,Date" };
		List<List<String>> rows = cells(request("/excel/export", fields), 0);
		// Without a template the header is expected at sheet row 2, with the three records at rows
		// 3 to 5.
		assertEquals(list(row("Id", "Name", "Date"), row("1", "a", "2024-01-05"), row("2", "b", ""), row("3", "c", "")), rows.subList(2, 6));
		// Copies the eight base parameters and adds a query whose ? is bound from selectParams as
		// an Int; ID>2 leaves only record 3, expected at sheet row 3.
		String[] bySql = { fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], "sql", "select * from X_PLAIN where ID>?",
				"selectParams", "[{fieldType:'Int',fieldName:'ID',paraValueStr:'2'}]" };
		assertEquals(list(row("3", "c", "")), cells(request("/excel/export", bySql), 0).subList(3, 4));
		String[] limited = { fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], "limit", "1" };
		// With limit 1, four rows are expected: the two rows before the header, the header, and
		// one record.
		assertEquals(4, cells(request("/excel/export", limited), 0).size());
	}

	@Test
	public void exportdataWritesTheGivenRows() throws Exception {
		// B:null in the first record is expected to come out as an empty cell.
		MockHttpServletResponse res = request("/excel/exportdata", "fileName", "f", "queryFields", "A,B", "displayFields", "a,b", "data",
				"[{A:'1',B:null},{A:'2',B:'x'}]");
		assertEquals(list(row("a", "b"), row("1", ""), row("2", "x")), cells(res, 0).subList(2, 5));
	}

	@Test
	public void exportsheetsFillsASheetPerTable() throws Exception {
		table("X_S1", "a", 0, "b", 0);
		table("X_S2", "c", 0, "d", 0);
		String[][] sheet = { { "Head" }, { "${NAME}" } };
		// Both sheets of the template are the same one-column sheet, so each table fills its own
		// copy of it.
		write("exceltemplate/two.xls", xls(sheet, sheet));
		// The per-sheet lists are split on "&_#", and "nil" stands for no clause. Sheet 0 gets
		// X_S1 where ID>1, leaving b; sheet 1 gets X_S2 ordered by ID desc, giving d then c.
		MockHttpServletResponse res = request("/excel/exportsheets", "excelTemplate", "two", "fileName", "f", "tableNames", "X_S1&_#X_S2",
				"whereStrings", "ID>1&_#nil", "orderByStrings", "nil&_#ID desc", "groupByStrings", "nil&_#nil");
		assertEquals(list(row("Head"), row("b")), cells(res, 0));
		assertEquals(list(row("Head"), row("d"), row("c")), cells(res, 1));
	}

	@Test
	public void importSavesTheRowsWithDictionaryIdsAndMappedParents() throws Exception {
		baseService.executeSqlListStringSql("X_DEPT",
				Arrays.asList("create table X_DEPT(ID int primary key, NAME varchar(20))", "insert into X_DEPT values(7,'Sales')"));
		baseService.executeSql("X_EMP", "create table X_EMP(ID int primary key, NAME varchar(20), DEPT int, PID int, NOTE varchar(9), D date, K varchar(9))");
		// Single quotes are swapped for double quotes after concatenation to make strict JSON.
		// Column 5 names a dictionary table that does not exist, so its value "raw" is expected
		// never to be stored.
		write("exceltemplate/x_emp.json", ("{'startRow':2,'replaceId':true,'columns':[{'index':0,'field':'id','isIdField':true},{'index':1,'field':'name'},"
				+ "{'index':2,'field':'dept','dict':{'table':'X_DEPT','keyField':'ID','valueField':'NAME'}},{'index':3,'field':'pid','isParentField':true},{'index':4,'field':'d'},"
				+ "{'index':5,'field':'k','dict':{'table':'NO_SUCH','keyField':'ID','valueField':'NAME'}}]}")
						.replace('\'', '"')
						.getBytes(StandardCharsets.UTF_8));
		// Row A has dept Sales and no parent. Row B has a dept text missing from X_DEPT and parent
		// 10. Row C has Sales and parent 11.
		byte[] file = xls(new String[][] { { "id", "name", "dept", "parent" }, { "10", "A", "Sales" }, { "11", "B", "<i>Nope</i>", "10", "", "raw" },
				{ "12", "C", "Sales", "11" } });
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(file));
		HSSFCell date = wb.getSheetAt(0).getRow(3).createCell(4);
		// GregorianCalendar months count from 0, so month 2 is March and the stored date is
		// expected as 2024-03-01.
		date.setCellValue(new GregorianCalendar(2024, 2, 1).getTime());
		date.setCellStyle(wb.createCellStyle());
		// A built-in date format index makes POI treat the numeric cell as a date rather than a
		// plain number.
		date.getCellStyle().setDataFormat((short) 14);
		HSSFCell parent = wb.getSheetAt(0).getRow(3).getCell(3);
		// The evaluated formula caches 11, which is the parent expected for C.
		parent.setCellFormula("10+1");
		wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(parent);
		// An error cell in A's date column; A is still expected among the saved rows.
		wb.getSheetAt(0).getRow(1).createCell(4).setCellErrorValue((byte) 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		file = out.toByteArray();
		MockHttpServletResponse res = mvc.perform(multipart("/excel/import.do").file(new MockMultipartFile("file", file)).param("tableName", "X_EMP")
				.param("showResult", "true").param("defaultData", "{\"NOTE\":\"imp\"}")).andReturn().getResponse();
		String html = res.getContentAsString();
		// The page embeds the JSON after "result=" up to </script>; the +7 skips those seven
		// characters.
		JSONObject result = JSON.parseObject(html.substring(html.indexOf("result=") + 7, html.indexOf("</script>")));
		// All three rows count as successes, even though B's dept and every row's k dictionary
		// lookup find nothing.
		assertEquals(3, result.getIntValue("successCount"));
		assertEquals(3, result.getJSONArray("msgs").size());
		// B's unmatched dept text carries markup that must not reach the page unescaped.
		assertTrue(!html.contains("</i>"));
		assertEquals(list(), names("X_EMP", "K is not null"));
		assertEquals(list("A", "C"), names("X_EMP", "DEPT=7 and NOTE='imp'"));
		// B's dept is expected to be null because its text is missing from X_DEPT, and its parent
		// is stored as given.
		assertEquals(list("B"), names("X_EMP", "DEPT is null and PID=10"));
		assertEquals(list("C"), names("X_EMP", "PID=11 and D=DATE '2024-03-01'"));
		// A table with no JSON config under exceltemplate is expected to give a failure answer,
		// not an error page.
		html = mvc.perform(multipart("/excel/import.do").file(new MockMultipartFile("file", file)).param("tableName", "NO_CONFIG")).andReturn()
				.getResponse().getContentAsString();
		assertTrue(html.contains("\"success\":false"));
	}

	@Test
	public void downimportresultSendsTheContentAsAFile() throws Exception {
		// The posted content is expected back unchanged as the body of an attachment.
		MockHttpServletResponse res = request("/excel/downimportresult.do", "content", "hello");
		assertTrue(res.getHeader("Content-Disposition").startsWith("attachment"));
		assertEquals("hello", res.getContentAsString());
	}
}
