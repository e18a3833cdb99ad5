/*
 * Fills an .xls template with data: the first row holding a ${field} cell is copied once per map,
 * and each placeholder gets that map's value, with numbers written as numeric cells. generate also
 * merges runs of equal values and writes the result to outputFile. maxRow caps the rows written
 * and starts at 0, so it must be set first; with 0 the template row is only blanked.
 */
package com.dradavo.form.excel.utils;

import com.dradavo.data.service.BaseService;
import com.dradavo.form.excel.model.ExpExcelParam;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 按模板导出excel：模板中第一个含${字段}单元格的行为数据起始行，每条数据填充一行
 */
public class ExcelTemplate {
	private String templateFile;
	private String outputFile;
	private int maxRow;
	private BaseService baseDataService;

	public ExcelTemplate(String templateFile, String outputFile) {
		this.templateFile = templateFile;
		this.outputFile = outputFile;
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public void setBaseDataService(BaseService baseDataService) {
		this.baseDataService = baseDataService;
	}

	public HSSFWorkbook getWorkbook(List<Map<String, String>> rows) throws IOException {
		HSSFWorkbook wb = open();
		fill(wb.getSheetAt(0), rows);
		return wb;
	}

	/**
	 * Sheet i is filled from sheets.get(i), so the template needs at least as many sheets as there
	 * are lists.
	 */
	public HSSFWorkbook getWorkbookWithMultiSheet(List<List<Map<String, String>>> sheets) throws IOException {
		HSSFWorkbook wb = open();
		for (int i = 0; i < sheets.size(); i++) {
			fill(wb.getSheetAt(i), sheets.get(i));
		}
		return wb;
	}

	/**
	 * 填充第一个sheet，按param合并单元格后写入outputFile
	 */
	public void generate(List<Map<String, String>> rows, ExpExcelParam param) throws IOException {
		HSSFWorkbook wb = open();
		HSSFSheet sheet = wb.getSheetAt(0);
		int start = fill(sheet, rows);
		// Last filled row; for example, start 1 with 3 rows and maxRow 10 gives 3.
		int end = start + Math.min(rows.size(), maxRow) - 1;
		// start is -1 when there is no placeholder; merging is then skipped, but the file is still
		// written.
		if (param != null && start >= 0) {
			// 列内相同值纵向合并
			int col = param.getSameCell_megerCellNum();
			if (col > 0 && param.getSameCell_megerRowNum() > 0) {
				mergeRuns(sheet, true, col, param.getSameCell_megerRowNum(), end);
			}
			// 每行指定列间相同值横向合并
			if (param.getDiffCell_megerCellNumBegin() > 0 && param.getDiffCell_megerCellNumEnd() > 0) {
				// Each filled row is scanned between the begin and end column indexes; for
				// example, 2 and 3 merge C:D wherever both cells hold the same text.
				for (int r = start; r <= end; r++) {
					mergeRuns(sheet, false, r, param.getDiffCell_megerCellNumBegin(), param.getDiffCell_megerCellNumEnd());
				}
			}
		}
		try (OutputStream out = new FileOutputStream(outputFile)) {
			wb.write(out);
		}
	}

	private HSSFWorkbook open() throws IOException {
		try (InputStream in = new FileInputStream(templateFile)) {
			return new HSSFWorkbook(in);
		}
	}

	/**
	 * 填充sheet，返回数据起始行，模板无${字段}时返回-1
	 */
	private int fill(HSSFSheet sheet, List<Map<String, String>> rows) {
		HSSFRow tpl = null;
		for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum() && tpl == null; r++) {
			HSSFRow row = sheet.getRow(r);
			if (row != null) {
				for (Cell c : row) {
					if (field(c) != null) {
						tpl = row;
					}
				}
			}
		}
		if (tpl == null) {
			return -1;
		}
		int start = tpl.getRowNum();
		// getLastCellNum is one past the last cell, so every index fits; cells without a
		// placeholder stay null and only have their style copied.
		String[] fields = new String[tpl.getLastCellNum()];
		for (Cell c : tpl) {
			fields[c.getColumnIndex()] = field(c);
		}
		int n = Math.min(rows.size(), maxRow);
		// Rows below the template move down n-1 places, so content under the template lands after
		// the last data row.
		if (n > 1 && start < sheet.getLastRowNum()) {
			sheet.shiftRows(start + 1, sheet.getLastRowNum(), n - 1, true, false);
		}
		for (int i = 0; i < n; i++) {
			// The first record reuses the template row, so any plain text in it stays only there;
			// later rows copy its height and styles.
			HSSFRow row = i == 0 ? tpl : sheet.createRow(start + i);
			row.setHeight(tpl.getHeight());
			@SuppressWarnings("rawtypes")
			Map data = rows.get(i);// 运行时值可能不是String
			for (int c = 0; c < fields.length; c++) {
				HSSFCell src = tpl.getCell(c);
				if (src == null) {
					continue;
				}
				HSSFCell cell = i == 0 ? src : row.createCell(c);
				cell.setCellStyle(src.getCellStyle());
				if (fields[c] != null) {
					Object v = value(data, fields[c]);
					if (v instanceof Number) {
						cell.setCellValue(((Number) v).doubleValue());
					} else {
						cell.setCellValue(v == null ? null : String.valueOf(v));
					}
				}
			}
		}
		// With no data, every cell of the template row is blanked, so no ${...} text remains.
		if (n == 0) {
			for (Cell c : tpl) {
				c.setCellType(Cell.CELL_TYPE_BLANK);
			}
		}
		return start;
	}

	private static String field(Cell c) {
		if (c.getCellType() != Cell.CELL_TYPE_STRING) {
			return null;
		}
		String s = c.getStringCellValue().trim();
		return s.startsWith("${") && s.endsWith("}") ? s.substring(2, s.length() - 1) : null;
	}

	@SuppressWarnings("rawtypes")
	private static Object value(Map data, String field) {
		// If the exact key is absent or maps to null, the first key that matches while ignoring
		// case wins, so a key name fills ${NAME}.
		Object v = data.get(field);
		if (v == null) {
			for (Object k : data.keySet()) {
				if (field.equalsIgnoreCase(String.valueOf(k))) {
					return data.get(k);
				}
			}
		}
		return v;
	}

	/**
	 * 合并相邻相同值：down为true时在fixed列的from..to行纵向合并，否则在fixed行的from..to列横向合并
	 */
	private static void mergeRuns(HSSFSheet sheet, boolean down, int fixed, int from, int to) {
		// first is where the current run began, and i goes one past to so the last run is closed.
		// For example, if B holds x, x, y in rows 1..3: at i=3 the y differs, so rows 1..2 merge;
		// at i=4 the lone y is left unmerged.
		int first = from;
		for (int i = from + 1; i <= to + 1; i++) {
			if (i > to || !text(sheet, down, fixed, i).equals(text(sheet, down, fixed, first))) {
				if (i - 1 > first) {
					sheet.addMergedRegion(down ? new CellRangeAddress(first, i - 1, fixed, fixed)
							: new CellRangeAddress(fixed, fixed, first, i - 1));
				}
				first = i;
			}
		}
	}

	private static String text(HSSFSheet sheet, boolean down, int fixed, int i) {
		HSSFRow row = sheet.getRow(down ? i : fixed);
		// A missing row reads as empty text, so two missing rows compare as equal.
		return row == null ? "" : ExcelUtil.getCellValue(row.getCell(down ? fixed : i));
	}
}
