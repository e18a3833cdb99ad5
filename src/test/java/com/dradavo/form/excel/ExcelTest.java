/*
 * Runs the Excel import and export code against the application's Spring data source. Each test
 * writes a config XML and an .xls workbook into a temporary folder shared by the class, then
 * imports, checks or exports through ReaderXmSAX, ExcelUtil, ImpBefore/ImpAfter, ExpBefore and
 * ExcelTemplate. Imports are staged in a per-user temp table: rows that fail the checks come back
 * with error text, and the rest are inserted into the real table. Other tests cover card imports
 * at fixed cell positions, template export with merges, cell formatting and the reply-XML reader.
 */
package com.dradavo.form.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradavo.form.excel.core.ImpAfter;
import com.dradavo.form.excel.core.ImpBefore;
import com.dradavo.form.excel.core.exp.ExpBefore;
import com.dradavo.form.excel.model.ExpExcelParam;
import com.dradavo.form.excel.model.TableEntity;
import com.dradavo.form.excel.utils.ExcelTemplate;
import com.dradavo.form.excel.utils.ExcelUtil;
import com.dradavo.form.excel.utils.ReaderXmSAX;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring-mvc.xml")
public class ExcelTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Autowired
	DataSource dataSource;

	private static String dir() {
		return tmp.getRoot().getPath() + "/";
	}

	/**
	 * Writes <name>.xml holding one Table keyed by ID, with the given Column elements and the Root
	 * Type; only the card import passes 1. Values are concatenated without escaping.
	 */
	private static ReaderXmSAX reader(String name, String type, String table, String columns, Map<String, Object> params) throws Exception {
		String xml = "<Root Type=\"" + type + "\"><Table Name=\"" + table + "\" PrimaryKey=\"ID\">" + columns + "</Table></Root>";
		Files.write(Paths.get(dir() + name + ".xml"), xml.getBytes("UTF-8"));
		return new ReaderXmSAX(name, dir(), params);
	}

	/**
	 * Numbers become numeric cells and strings become text cells; null leaves the cell out and an
	 * empty array gives an empty row, so gaps and short rows can be built.
	 */
	private static HSSFWorkbook book(Object[][] rows) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet();
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = s.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof Number) {
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				} else if (rows[r][c] != null) {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
		return wb;
	}

	private static String save(HSSFWorkbook wb, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(dir() + name)) {
			wb.write(out);
		}
		return dir() + name;
	}

	private static HSSFSheet open(String file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	/** Stages the rows in user 7's temp table and checks them: the good rows are inserted, the others' errorinfo comes back by CODE. */
	private static Map<String, String> check(TableEntity table, List<Map<String, String>> data) {
		// Dropping first clears any temp table left by an earlier test before a fresh one is
		// created and the rows are staged.
		ImpBefore before = new ImpBefore(table, "7", "dataSource");
		before.dropTempTable();
		before.createTempTable();
		before.insertTempData(data);
		ImpAfter after = new ImpAfter(table, "7", "dataSource");
		Map<String, String> errors = new TreeMap<>();
		// A TreeMap keyed by CODE prints in sorted order, so the whole map can be compared as one
		// string.
		for (Map<String, String> row : after.getErrorData(after.getImpData())) {
			errors.put(row.get("CODE"), row.get("errorinfo"));
		}
		return errors;
	}

	@Test
	public void importListInsertsValidRowsAndReturnsErrors() throws Exception {
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// EMP already holds C0, so importing C0 again must be reported as a duplicate.
		db.execute("create table EMP(ID bigint primary key, CODE varchar(9), NAME varchar(9), DEPT int, AGE int, BIRTH date, CDATE date, CUSER varchar(9))");
		db.execute("create table EMP_DICT(DID int, DNAME varchar(9))");
		db.update("insert into EMP_DICT values(5, 'Sales')");
		db.update("insert into EMP(ID, CODE) values(1, 'C0')");
		// CODE is unique, NAME is required, DEPT is mapped from name to id through EMP_DICT, and
		// CDATE and CUSER default to the current date and user.
		ReaderXmSAX reader = reader("emp", "0", "EMP", "<Column ColumnName=\"CODE\" HeaderText=\"Code\" DataType=\"string\" Unique=\"true\"/>"
				+ "<Column ColumnName=\"NAME\" HeaderText=\"Name\" DataType=\"string\" Required=\"true\"/>"
				+ "<Column ColumnName=\"DEPT\" HeaderText=\"Dept\" DataType=\"int\"><DictTalbe Name=\"EMP_DICT\" DictId=\"DID\" DictName=\"DNAME\"/></Column>"
				+ "<Column ColumnName=\"AGE\" HeaderText=\"Age\" DataType=\"int\"/><Column ColumnName=\"BIRTH\" HeaderText=\"Birth\" DataType=\"date\"/>"
				+ "<Column ColumnName=\"CDATE\" HeaderText=\"Created\" DataType=\"date\" DefaultValue=\"currentDate\"/>"
				+ "<Column ColumnName=\"CUSER\" HeaderText=\"User\" DataType=\"string\" DefaultValue=\"currentUser\"/>", new HashMap<>());
		// After the header come C1 (with two empty cells and an extra value past the header), an
		// empty row, C2 with an unknown dept, C3 without a name, and the duplicate C0; the empty
		// row is then removed, leaving a gap.
		HSSFWorkbook wb = book(new Object[][] { { "Code", "Name", "Dept", "Age", "Birth" }, { "C1", "Ann", "Sales", 30, "2000-01-02", null, null, "extra" }, {},
				{ "C2", "Bob", "None", 31, "2000-01-02" }, { "C3", null, "Sales", 32, "2000-01-02" }, { "C0", "Dan", "Sales", 33, "2000-01-02" } });
		wb.getSheetAt(0).removeRow(wb.getSheetAt(0).getRow(2));
		// C1's Birth becomes a date-valued cell styled with data format 14, so a real date cell is
		// imported as well.
		HSSFCell birth = wb.getSheetAt(0).getRow(1).createCell(4);
		birth.setCellValue(java.sql.Date.valueOf("2000-01-02"));
		birth.setCellStyle(wb.createCellStyle());
		birth.getCellStyle().setDataFormat((short) 14);
		TableEntity table = reader.getTableEntitys().get(0);
		// After the check, delTempData empties the staged rows, which the later getImpData
		// confirms.
		Map<String, String> errors = check(table, new ExcelUtil().importExcelToMap(save(wb, "emp.xls"), reader));
		ImpAfter after = new ImpAfter(table, "7", "dataSource");
		new ImpBefore(table, "7", "dataSource").delTempData();
		assertEquals(0, after.getImpData().size());
		after.dropTempTable();
		// Each error text starts with the column's header: Code for the duplicate C0, Dept for
		// C2's unknown name, and Name for C3's empty required cell.
		assertEquals("{C0=Code\u6570\u636e\u91cd\u590d\uff1b, C2=Dept\u5b57\u5178\u9879\u9519\u8bef\uff1b, C3=Name\u6570\u636e\u5fc5\u586b\uff1b}", errors.toString());
		assertEquals(2, db.queryForObject("select count(*) from EMP", Integer.class).intValue());
		Map<String, Object> row = db.queryForMap("select * from EMP where CODE = 'C1'");
		// Sales became dictionary id 5, the date cell kept its date, CDATE is today and CUSER is
		// user id 7.
		assertEquals("[Ann, 5, 30, 2000-01-02, " + LocalDate.now() + ", 7]",
				"" + java.util.Arrays.asList(row.get("NAME"), row.get("DEPT"), row.get("AGE"), row.get("BIRTH"), row.get("CDATE"), row.get("CUSER")));
	}

	@Test
	public void importChecksByTheTableKeyAndReturnsRowsThatFailToInsert() throws Exception {
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// The key is EID rather than ID, and CODE allows only three characters.
		db.execute("create table EVT(EID bigint primary key, CODE varchar(3), AT timestamp, D date)");
		db.update("insert into EVT(EID, CODE) values(1, 'C0')");
		ReaderXmSAX reader = reader("evt", "0", "EVT", "<Column ColumnName=\"CODE\" HeaderText=\"Code\" DataType=\"string\" Unique=\"true\"/>"
				+ "<Column ColumnName=\"AT\" HeaderText=\"At\" DataType=\"datetime\" DefaultValue=\"2024-03-01 10:00:00\"/>", new HashMap<>());
		TableEntity table = reader.getTableEntitys().get(0);
		table.setPrimaryKey("EID");
		// C1234 exceeds CODE's length, so it passes the checks but fails on insert and is reported
		// too; C0 is a duplicate, and C1 is inserted with AT's default.
		Map<String, String> errors = check(table, new ExcelUtil().importExcelToMap(save(book(new Object[][] { { "Code" }, { "C0" }, { "C1" }, { "C1234" } }), "evt.xls"), reader));
		new ImpAfter(table, "7", "dataSource").dropTempTable();
		assertEquals("[C0, C1234]", errors.keySet().toString());
		assertEquals("Code\u6570\u636e\u91cd\u590d\uff1b", errors.get("C0"));
		assertEquals("2024-03-01 10:00:00", db.queryForObject("select AT from EVT where CODE = 'C1'", String.class));
		// A second config without header text and with null params; insertData writes one row
		// directly from date and datetime text, and both columns read back in the same text form.
		TableEntity dated = reader("evtd", "0", "EVT", "<Column ColumnName=\"CODE\" DataType=\"string\"/><Column ColumnName=\"D\" DataType=\"date\"/>"
				+ "<Column ColumnName=\"AT\" DataType=\"datetime\"/>", null)
				.getTableEntitys().get(0);
		dated.setPrimaryKey("EID");
		Map<String, String> d = new HashMap<>();
		d.put("CODE", "C2");
		d.put("D", "2024-03-02");
		d.put("AT", "2024-03-02 08:00:00");
		new ImpAfter(dated, "7", "dataSource").insertData(java.util.Collections.singletonList(d));
		assertEquals("2024-03-02 2024-03-02 08:00:00", db.queryForObject("select D || ' ' || AT from EVT where CODE = 'C2'", String.class));
	}

	/**
	 * An OLE2 file holding only a WordDocument stream and no workbook must be rejected with
	 * IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void importOfAFileWithoutAWorkbookFails() throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.createDocument(new java.io.ByteArrayInputStream(new byte[8]), "WordDocument");
		try (FileOutputStream out = new FileOutputStream(dir() + "word.doc")) {
			fs.writeFilesystem(out);
		}
		new ExcelUtil().importExcelToMap(dir() + "word.doc", reader("word", "0", "W", "<Column ColumnName=\"A\" DataType=\"string\"/>", null));
	}

	@Test
	public void importCardReadsPositionsMergedCellsAndParams() throws Exception {
		// T sits at row 1, cell 1; M at row 2, cell 1 heads a merge over rows 2 to 3 and cells 1
		// to 2.
		HSSFWorkbook wb = book(new Object[][] { { "x" }, { null, "T" }, { null, "M" }, {} });
		wb.getSheetAt(0).addMergedRegion(new CellRangeAddress(2, 3, 1, 2));
		Map<String, Object> params = new HashMap<>();
		params.put("OWNER", "u1");
		// TITLE reads row 1, cell 1; GONE points at row 9, which does not exist; MERGED points at
		// row 3, cell 2 inside the merge and must give its top value M; OWNER is a parameter
		// column.
		ReaderXmSAX reader = reader("card", "1", "CARD", "<Column ColumnName=\"TITLE\" DataType=\"string\" Sheet=\"0\" RowPosition=\"1\" CellPosition=\"1\"/>"
				+ "<Column ColumnName=\"GONE\" DataType=\"string\" RowPosition=\"9\" CellPosition=\"1\"/><Column ColumnName=\"MERGED\" DataType=\"string\" RowPosition=\"3\" CellPosition=\"2\"/>"
				+ "<Column ColumnName=\"OWNER\" DataType=\"string\" IsParam=\"true\" DefaultValue=\"x\"/>", params);
		Map<String, String> card = new ExcelUtil().importExcelToMap(save(wb, "card.xls"), reader).get(0);
		assertEquals("T", card.get("TITLE"));
		assertEquals("M", card.get("MERGED"));
		// OWNER's default x was replaced by u1 from params.
		assertEquals("u1", reader.getTableEntitys().get(0).getColumnPropertys().get(3).getDefaultValue());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void exportJoinsDictionaryAndFillsTemplate() throws Exception {
		JdbcTemplate db = new JdbcTemplate(dataSource);
		db.execute("create table STAFF(ID int, NAME varchar(9), DEPT int)");
		db.execute("create table STAFF_DICT(DID int, DNAME varchar(9))");
		db.update("insert into STAFF_DICT values(5, 'Sales'), (6, 'IT')");
		db.update("insert into STAFF values(1, 'Ann', 5), (2, 'Bob', 6)");
		ReaderXmSAX reader = reader("staff", "0", "STAFF", "<Column ColumnName=\"NAME\" DataType=\"string\"/>"
				+ "<Column ColumnName=\"DEPT\" DataType=\"int\"><DictTalbe Name=\"STAFF_DICT\" DictId=\"DID\" DictName=\"DNAME\"/></Column>", null);
		ExpBefore exp = new ExpBefore(reader.getTableEntitys().get(0), "dataSource");
		// The condition is appended to the generated query, whose main table is aliased a; DEPT
		// comes back as the name IT.
		List<Map<String, String>> bob = exp.getExpDataByCondition(" and a.NAME = 'Bob'");
		assertEquals("1 {DEPT=IT, NAME=Bob}", bob.size() + " " + new TreeMap<>(bob.get(0)));
		// Plain SQL rows skip the dictionary, so DEPT stays the id and later shows as the text 6.
		List<Map<String, String>> rows = exp.getExpDataBySQL("select NAME, DEPT from STAFF order by ID");
		// A raw map with a lower-case key and an Integer value exercises the case-insensitive
		// lookup and numeric cells.
		Map raw = new HashMap();
		raw.put("name", "Cy");
		raw.put("DEPT", 7);
		rows.add(raw);
		// Header row, placeholder row, then an end row that must move below the three data rows;
		// the output lands under a temp folder of dir.
		save(book(new Object[][] { { "Name", "Dept" }, { "${NAME}", "${DEPT}" }, { "end" } }), "tpl.xls");
		String out = ExcelUtil.exportExcelByMap(rows, dir(), "tpl");
		assertTrue(out.startsWith(dir() + "temp/"));
		HSSFSheet s = open(out);
		assertEquals("Name,Ann,Bob,Cy,end", s.getRow(0).getCell(0) + "," + s.getRow(1).getCell(0) + "," + s.getRow(2).getCell(0) + ","
				+ s.getRow(3).getCell(0) + "," + s.getRow(4).getCell(0));
		assertEquals("6", s.getRow(2).getCell(1).getStringCellValue());
		assertEquals(7, s.getRow(3).getCell(1).getNumericCellValue(), 0);
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void generateMergesEqualNeighbours() throws Exception {
		save(book(new Object[][] { { "h" }, { "${A}", "${B}", "${C}", "${D}" } }), "m.xls");
		String[][] values = { { "1", "x", "p", "p" }, { "2", "x", "q", "r" }, { "3", "y", "s", "s" } };
		List rows = new java.util.ArrayList();
		for (String[] v : values) {
			Map m = new HashMap();
			for (int i = 0; i < 4; i++) {
				m.put("ABCD".substring(i, i + 1), v[i]);
			}
			rows.add(m);
		}
		ExpExcelParam p = new ExpExcelParam();
		// Vertical merges run in column index 1 from row 1 down, and horizontal merges run across
		// column indexes 2 and 3 in each filled row.
		p.setSameCell_megerRowNum(1);
		p.setSameCell_megerCellNum(1);
		p.setDiffCell_megerCellNumBegin(2);
		p.setDiffCell_megerCellNumEnd(3);
		ExcelTemplate t = new ExcelTemplate(dir() + "m.xls", dir() + "m-out.xls");
		// maxRow starts at 0, so without this call no rows are written.
		t.setMaxRow(10);
		t.generate(rows, p);
		HSSFSheet s = open(dir() + "m-out.xls");
		String merged = "";
		for (int i = 0; i < s.getNumMergedRegions(); i++) {
			merged += s.getMergedRegion(i).formatAsString() + " ";
		}
		// B2:B3 is the x, x run, and C2:D2 and C4:D4 are the p, p and s, s rows; the q, r row
		// stays apart.
		assertEquals("B2:B3 C2:D2 C4:D4 ", merged);
	}

	@Test
	public void getCellValueFormatsNumbersAndDates() {
		HSSFWorkbook wb = book(new Object[][] { { 1.5, 3 }, { -1.5, null } });
		HSSFRow f = wb.getSheetAt(0).getRow(1);
		f.createCell(1).setCellFormula("2*3");
		wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(f.getCell(1));
		f.createCell(2).setCellErrorValue((byte) 7);
		// The -1.5 prints as is, the formula reads as its evaluated 6, and the error cell reads as
		// empty text.
		assertEquals("-1.5 6 ", ExcelUtil.getCellValue(f.getCell(0)) + " " + ExcelUtil.getCellValue(f.getCell(1)) + " " + ExcelUtil.getCellValue(f.getCell(2)));
		HSSFRow r = wb.getSheetAt(0).getRow(0);
		HSSFCell date = r.createCell(2);
		date.setCellValue(java.sql.Date.valueOf("2020-01-02"));
		HSSFCellStyle style = wb.createCellStyle();
		style.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		date.setCellStyle(style);
		// Whole numbers print without decimals, and a date-formatted cell prints its date with a
		// midnight time.
		assertEquals("1.5 3 2020-01-02 00:00:00", ExcelUtil.getCellValue(r.getCell(0)) + " " + ExcelUtil.getCellValue(r.getCell(1)) + " " + ExcelUtil.getCellValue(date));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readStringXmlOutCollectsReplyFields() {
		// The text of each leaf element in this reply is collected by tag name into one flat map.
		Map<String, String> m = ReaderXmSAX.readStringXmlOut("<r><head><title>t</title><script><username>u</username><password>p</password></script></head>"
				+ "<body><result>0</result><form><banlce>9</banlce><subID>s</subID></form></body></r>");
		assertEquals("{banlce=9, password=p, result=0, subID=s, title=t, username=u}", new TreeMap<>(m).toString());
		// Parsing a send response only has to complete without throwing.
		ReaderXmSAX.parse("<r><sendResp><sms><phone>1</phone><smsID>2</smsID></sms></sendResp></r>");
	}
}
