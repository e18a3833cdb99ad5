/*
 * Reads Excel 97-2003 workbooks through POI into maps from column name to cell text, and writes
 * exports by filling a template. Import walks every sheet. List mode turns each row from the
 * configured data row onward into one map. Card mode collects single cells at configured sheet,
 * row and cell positions into one map, and resolves merged cells through isMergedRegion and
 * getMergedReginValue. All cell text comes from getCellValue. Export builds the template path and
 * a timestamped output path under a temp folder and passes both to ExcelTemplate.
 */
package com.dradavo.form.excel.utils;

import com.dradavo.form.excel.model.ColumnProperty;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ExcelUtil {
	
	static Logger logger = Logger.getLogger(ExcelUtil.class);
	/**
	 * Type codes compared with readXml.getType(); 0 selects row-by-row reading.
	 */
	public final static Integer LIST_TYPE = 0;
	public final static Integer CARD_TYPE = 1;

	/**
	 * 导入excel返回list<map<...>>
	 * 
	 * @param excelFile
	 *            文件路径
	 * @param readXml
	 *            自定义ReaderXmSAX
	 * @return List Map
	 * @throws Exception
	 */
	public List<Map<String, String>> importExcelToMap(String excelFile, ReaderXmSAX readXml) throws Exception {
		// 起始行
		int iDataIndex = readXml.getDataIndex();

		int iType = readXml.getType();

		POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(excelFile));

		HSSFWorkbook workbook = null;
		HSSFSheet sheet = null;
		HSSFRow sourceRow = null;
		List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
		// 只做单表导入
		final List<String> arrColumn = readXml.getTableEntitys().get(0).getColumnName();
		// Progress counter used only in the error message. It advances with every list-mode row
		// visited, including empty ones, and is not reset between sheets.
		int i = 1;
		try {
			// *数据为单张表，只选择了第一个table标签*

			// 获取表格文件
			workbook = new HSSFWorkbook(fs);
			// 获取属性列集合
			List<ColumnProperty> listCol = readXml.getTableEntitys().get(0).getColumnPropertys();
			// Card mode fills this single map across all sheets and adds it to the result once,
			// after the sheet loop.
			Map<String, String> cells = new HashMap<String, String>();
			for (int sheetCount = 0; sheetCount < workbook.getNumberOfSheets(); sheetCount++) {
				sheet = workbook.getSheetAt(sheetCount);
				// 获取总行数
				int rows = sheet.getLastRowNum() + 1;
				
				// Any type other than LIST_TYPE takes the card branch, but the card map is added
				// below only when the type equals CARD_TYPE, so other codes return an empty list.
				if (LIST_TYPE == iType) {

					// iDataIndex is 1-based, so 3 starts at zero-based row 2. Every sheet is read
					// from that row to its last row, and missing rows are skipped.
					for (int rowCount = iDataIndex - 1; rowCount < rows; rowCount++, i++) {

						sourceRow = sheet.getRow(rowCount);
						if (sourceRow == null) {
							continue;
						}
						listMap.add(getRowData(sourceRow, arrColumn));
					}
				}
				// 卡片类型
				else {
					

					for (ColumnProperty col : listCol) {

						// 获取处于第几列、第几行
						int sheetNum = col.getSheet();
						// 比对是否为当前SHEET页
						if (sheetNum == sheetCount) {

							// If the row does not exist, the column gets no entry at all; a zero
							// row or cell position instead stores an empty string.
							sourceRow = sheet.getRow(col.getRowPosition());
							if (sourceRow == null) {
								continue;
							}
							String strCellValue = "";
							// 如果确认了初始位置，则进行下一步操作，没有就为空
							if (col.getRowPosition() != 0 && col.getCellPosition() != 0) {

								// 判断是否是合并单元格，如果是则返回合并区域的索引
								
								int j = isMergedRegion(sheet, col.getRowPosition(), col.getCellPosition());
								// A merged cell takes the value of its region's top-left cell, so
								// any position inside a merged block reads the same text.
								if (j >= 0) {
									// 如果是合并数据，获取数据
									strCellValue = getMergedReginValue(sheet, j);
								} else {
									// 如果不是合并单元格,则表示此数据是非合并
									strCellValue = getCellValue(sourceRow.getCell((short) col.getCellPosition()));
								}
							}
							cells.put(col.getColumnName(), strCellValue);
						}
					}
				}
			}
			// 如果为卡片类型,保存于此
			if (CARD_TYPE == iType) {
				listMap.add(cells);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("导入中断，错误位置：第" + i + "行数据！");
			throw e;
		}
		return listMap;
	}

	// 以下是公共方法
	/**
	 * 获取每行数据
	 * 
	 * @param sheetRow
	 * @param arrColumn
	 * @return
	 */
	public Map<String, String> getRowData(HSSFRow sheetRow, List<String> arrColumn) {
		Map<String, String> cells = new HashMap<String, String>();
		// Cell index i maps to arrColumn.get(i), so keys follow sheet column positions, not the
		// first cell present. Example: cells at 1..4 (getLastCellNum 5) with three columns give
		// keys for columns 1 and 2 only, and column 0 is absent.
		for (int i = sheetRow.getFirstCellNum(); i < sheetRow.getLastCellNum() && i < arrColumn.size();) {
			HSSFCell cell = sheetRow.getCell((short) i++);
			cells.put(arrColumn.get(i - 1), getCellValue(cell));
		}
		return cells;
	}

	/**
	 * 获取单元格值
	 */
	public static String getCellValue(HSSFCell cell) {
		String strCellValue = "";
		if (cell == null) {
			strCellValue = "";
		} else {
			Object val = null;
			// 公式单元格按其计算结果的类型取值
			switch (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
			case HSSFCell.CELL_TYPE_NUMERIC:
				// Date-formatted numbers become "yyyy-MM-dd HH:mm:ss". Other numbers drop the
				// fraction only when it is zero, so 42.0 gives "42" and 3.5 gives "3.5".
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					val = dateFormat.format(cell.getDateCellValue());
					break;
				}
				if (cell.getNumericCellValue() != (long) cell.getNumericCellValue()) {
					// 带小数的数字转成long会丢弃小数部分，所以直接输出字符串
					val = String.valueOf(cell.getNumericCellValue());
				} else {
					val = String.valueOf((long) cell.getNumericCellValue());
				}
				break;
			case HSSFCell.CELL_TYPE_STRING:
				val = cell.getRichStringCellValue();
				break;
			// Error cells read as empty; booleans become "true" or "false" through String.valueOf
			// below.
			case HSSFCell.CELL_TYPE_ERROR:
				val = "";
				break;
			case HSSFCell.CELL_TYPE_BOOLEAN:
				val = cell.getBooleanCellValue();
				break;

			default:
				val = cell.getRichStringCellValue();
			}
			strCellValue = String.valueOf(val);
		}
		return strCellValue;
	}

	/**
	 * 判断指定的单元格是否是合并单元格
	 * 
	 * @param sheet
	 * @param row
	 *            行下标
	 * @param column
	 *            列下标
	 * @return 是否合并单元格，是合并单元格，返回合并数据的区域索引号，否则返回-1
	 */
	public int isMergedRegion(HSSFSheet sheet, int row, int column) {
		// Scans all merged regions in order with zero-based row and column, and returns the index
		// of the first region that contains the cell.
		int num = sheet.getNumMergedRegions();
		for (int j = 0; j < num; j++) {
			Region reg = sheet.getMergedRegionAt(j);
			// 此处index从0开始
			int firstColumn = reg.getColumnFrom();
			int lastColumn = reg.getColumnTo();
			int firstRow = reg.getRowFrom();
			int lastRow = reg.getRowTo();
			// 如果当前位置确实合并，需判断当前所在位置是否在合并区间
			if (row >= firstRow && row <= lastRow) {

				if (column >= firstColumn && column <= lastColumn) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * 获得合并单元格的值
	 * 
	 * @param sheet
	 * @param j
	 *            合并区域索引号
	 * @return
	 */
	public static String getMergedReginValue(HSSFSheet sheet, int j) {

			// Only the top-left cell of a merged area carries its content, so its value stands for
			// every cell in the region.
			Region reg = sheet.getMergedRegionAt(j);
			HSSFCell cell = sheet.getRow(reg.getRowFrom()).getCell(reg.getColumnFrom());
			return getCellValue(cell);

		
	}

	/**
	 * 获得合并单元格
	 * 
	 * @param sheet
	 * @param j
	 *            合并区域索引号
	 * @return
	 */
	public static HSSFCell getMergedReginCell(HSSFSheet sheet, int j) {
			Region reg = sheet.getMergedRegionAt(j);
			HSSFCell cell = sheet.getRow(reg.getRowFrom()).getCell(reg.getColumnFrom());
		
			return cell;

	}

	/**
	 * 功能描述：excel导出，包含行合并，列合并，列合并数据扩展
	 * 
	 * 使用注意：1、模版第一行需填充空数据，并且以第一行空数据作为整个表数据填充起点，第一列也是同样的填充checkbozselect等填充位置的问题
	 * 2、请确保填充数据和模版数据填充的位置,有的情况下填充的数据可能没有包含空列，但是模版里面有空列，这种情况下会引起填充数据的位置错乱！
	 * 3、请谨慎的配置以后添加更多的填充功能，在做填充功能的同时一定要考虑当前功能扩展以后位置的问题
	 * 
	 * @param exportMaps
	 *            导出数据
	 * @param templateFilePath
	 *            模版路径
	 * @param templateFilename
	 *            模版文件名
	 * @return 生成的excel文件路径
	 * @throws Exception
	 */
	public static String exportExcelByMap(List<Map<String, String>> exportMaps, String templateFilePath,
			String templateFilename) throws Exception {
		return exportExcel(exportMaps, templateFilePath, templateFilename);
	}

	/**
	 * 公用函数，导出excel
	 * 
	 * @param exportObjects
	 * @param templateFilePath
	 * @param templateFilename
	 * @return
	 * @throws Exception
	 */
	private static String exportExcel(List<Map<String, String>> exportObjects, String templateFilePath,
			String templateFilename) throws Exception {
		String filename = templateFilename;
		// ".xls" is added only when it appears nowhere in the name, so "report" becomes
		// "report.xls".
		if (filename.indexOf(".xls") == -1) {
			filename += ".xls";
		}
		String templateDir = templateFilePath;
		logger.info("临时路径是服务器当前war下面的excel-config目录" + templateDir);
		if (!(templateDir.endsWith("/"))) {
			templateDir += "/";
		}

		// Output goes to a temp subfolder of the template directory, created if missing. Example:
		// path "/cfg" and name "report" read "/cfg/report.xls" and write
		// "/cfg/temp/report_yyyyMMddHHmmss.xls".
		String tempDir = templateDir + "temp/";
		File file = new File(tempDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		String templateFile = templateDir + filename;

		String outputFile = tempDir + generateOutputExcelFile(filename);

		ExcelTemplate template = new ExcelTemplate(templateFile, outputFile);
		// 设置导出行数
		template.setMaxRow(10000);
		template.generate(exportObjects, null);

		return outputFile;

	}

	/**
	 * 公用函数，生成导出excel文件的文件名
	 * 
	 * @param templateFilename
	 *            模板文件，excel模板
	 * @return
	 */
	private static String generateOutputExcelFile(String templateFilename) {
		String filename = templateFilename;

		// 去掉结尾的.xls标识
		if (templateFilename.endsWith(".xls")) {
			// Strips a trailing ".xls", then adds "_", a 14-digit yyyyMMddHHmmss timestamp and
			// ".xls" again.
			filename = templateFilename.substring(0, templateFilename.length() - 4);
		}

		// 获取当前时间
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String datetimeString = format.format(new Date());

		// 组装要输出的excel文件
		filename = filename + "_" + datetimeString + ".xls";

		return filename;

	}
}
