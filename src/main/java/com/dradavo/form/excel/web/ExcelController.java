/*
 * Serves Excel (.xls) downloads and uploads over HTTP. Export endpoints load rows through the
 * injected base service, by raw SQL, by a query filter or across several tables, then either fill
 * a template workbook from WEB-INF/exceltemplate or build a styled sheet through genExcel. Posted
 * JSON rows can also be exported directly. The import endpoint reads a JSON column-mapping config
 * from the same directory and walks the first sheet of an uploaded workbook, turning cells into
 * strings, resolving dictionary keys and remapped parent ids, then filters and saves each row. It
 * answers with an HTML page holding escaped messages and a JSON result object; each request builds
 * its own workbook or result map.
 */
package com.dradavo.form.excel.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.GlobalParameter;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.metadata.IMetadataTable;
import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.service.BaseService;
import com.dradavo.data.util.DateUtil;
import com.dradavo.form.excel.service.IExcelImportRowFilter;
import com.dradavo.form.excel.utils.ExcelTemplate;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddress;
import org.apache.poi.hssf.util.HSSFColor;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping(value = "/excel/*")
public class ExcelController {

	/**
	 * Used by the import to record dictionary lookups that match no row, match several rows, or
	 * fail.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	/**
	 * Every read, save, metadata lookup and template fill in this controller goes through this
	 * service.
	 */
	@Resource(name = "baseService")
	BaseService baseDataService;

	/**
	 * Optional bean; when none is present, imported rows are saved exactly as read from the sheet.
	 */
	@Autowired(required = false)
	IExcelImportRowFilter excelImportRowFilter;

	/**
	 * Loads rows, then sends them as an .xls attachment. If a template file is found, the rows go
	 * through genExcelByTemplate. Otherwise the sheet is generated, and queryFields and
	 * displayFields must then be supplied as comma lists whose entries pair up by position.
	 */
	@RequestMapping(value = "/export")
	public void export(@RequestParam(required = true) String tableName, @RequestParam(required = false) String moduleName,
			@RequestParam(required = true) String fileName, @RequestParam(required = false) String template,
			@RequestParam(required = false) String queryFields, @RequestParam(required = false) String displayFields,
			@RequestParam(required = false) String whereString, @RequestParam(required = false) String orderByString,
			@RequestParam(required = false) String selectFields, @RequestParam(required = false) String groupByString,
			@RequestParam(required = false) String data, @RequestParam(required = false) String sql,
			@RequestParam(required = false) String selectParams, @RequestParam(required = false) Integer limit, HttpServletRequest req, HttpServletResponse res,
			HttpSession session) throws Exception {
		// Directory searched for both export templates and import configs.
		String templatePath = session.getServletContext().getRealPath("/WEB-INF/exceltemplate");
		File templateFile = null;
		// Falls back to the table name, and tableName is required, so template is non-null from
		// here on.
		template = template != null ? template : tableName;
		if (template != null) {
			// 优先使用模板文件
			templateFile = new File(templatePath + File.separator + template + (template.endsWith(".xls") ? "" : ".xls"));

			// 如果模板文件不存在,则尝试查找用表名小写作为模板文件名的模板文件是否存在
			if (!templateFile.exists()) {
				// Second try uses the lowercased table name; for example a missing "Orders.xls"
				// with tableName "T_ORDER" leads to a lookup of "t_order.xls".
				templateFile = new File(templatePath + File.separator + tableName.toLowerCase() + ".xls");
				if (!templateFile.exists()) {
					// A null template file selects the generated-sheet path further down.
					templateFile = null;
				}
			}
		}

		List<RowBase> list = null;
		// A non-empty sql takes precedence, so whereString, orderByString, selectFields,
		// groupByString and limit are not used in this branch.
		if (sql != null && !"".equals(sql)) {
			GlobalParameter[] params = new GlobalParameter[] {};
			if (selectParams != null && !"".equals(selectParams)) {
				// selectParams is a JSON array of objects with fieldType, fieldName and
				// paraValueStr keys, each turned into one GlobalParameter in array order.
				JSONArray jsonWhereParams = JSON.parseArray(selectParams);
				List<GlobalParameter> globalParams = new ArrayList<GlobalParameter>();
				for (int i = 0; i < jsonWhereParams.size(); i++) {
					GlobalParameter gp = new GlobalParameter();
					JSONObject p = jsonWhereParams.getJSONObject(i);
					gp.setFieldType(p.getString("fieldType"));
					gp.setFieldName(p.getString("fieldName"));
					gp.setParaValueStr(p.getString("paraValueStr"));
					globalParams.add(gp);
				}
				// When selectParams is absent or empty, the empty array from above is passed
				// instead.
				params = globalParams.toArray(new GlobalParameter[] {});
			}

			list = baseDataService.getDataTableSql(tableName, sql, params);

		} else {

			QueryFilter filter = new QueryFilter();

			filter.setAddCaptionField(true);

			if (whereString != null)

				filter.setWhereString(whereString);

			if (orderByString != null)

				filter.setOrderByString(orderByString);

			if (selectFields != null)

				filter.setSelectFields(selectFields);

			if (groupByString != null)

				filter.setGroupByString(groupByString);

			// A positive limit reads only the first page of that size. For example, limit=100
			// returns at most 100 rows. pageSelect returns a list whose first element is the row
			// list.
			if (limit != null && limit > 0) {
				PageInfo pageInfo = new PageInfo();
				pageInfo.setPageCount(999);
				pageInfo.setPageIndex(1);
				pageInfo.setPageSize(limit);
				pageInfo.setRowCount(0);
				List result = baseDataService.pageSelect(tableName, filter, pageInfo);
				list = (List<RowBase>) result.get(0);
			} else {
				list = baseDataService.getEntityList(tableName, filter);
			}
		}
		HSSFWorkbook wb;
		if (templateFile == null) {
			// Table metadata is used here only to choose between date-only and date-time text for
			// Date values.
			IMetadataTable metadataTable = baseDataService.openTable(tableName);
			String[] fields = queryFields.split(",");

			List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

			// Each listed field is taken from the original objects first, then from the current
			// objects, and an empty string is used when neither holds it. Every row map therefore
			// has one entry per query field.
			for (RowBase rowData : list) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> obj = rowData.getOriginalObjects();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dicobj = rowData.getCurrentObjects();
				Map<String, String> useData = new HashMap<String, String>();

				for (int i = 0; i < fields.length; i++) {
					String key = fields[i];
					Object value = obj.get(key);
					if (value == null) {
						value = dicobj.get(key);
					}
					if (value == null) {
						value = "";
					}
					if (value != null) {
						// A Date is formatted by DateUtil: date only when the metadata type of the
						// field is Date, date and time otherwise.
						if (value instanceof Date) {
							String dateStr = value.toString();
							Date sd = (Date) value;

							MetadataField field = metadataTable.getField(key);
							if (field.getDataType().equals(GlobalDataType.Date)) {

								dateStr = DateUtil.convertDateToString(sd);
							} else {
								dateStr = DateUtil.convertDateTimeToString(sd);
							}
							useData.put(key, dateStr);
						} else {
							useData.put(key, value.toString());
						}

					}

				}

				dataList.add(useData);
			}

			// Column order comes from queryFields and header text from displayFields, split the
			// same way.
			wb = genExcel(dataList, moduleName, fields, displayFields.split(","));
		} else {

			// The unconverted RowBase list goes to the template path, which merges each row's
			// current values into its original ones.
			wb = genExcelByTemplate(list, moduleName, templateFile);
		}
		// 这里会根据模块名和参数生成excel文件
		fileName = URLEncoder.encode(fileName + ".xls", "utf-8");
		// The name is URL-encoded as UTF-8 before being quoted. Non-ASCII characters become %XX
		// sequences, and URLEncoder turns spaces into '+'.
		res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		res.setContentType("application/vnd.ms-excel; charset=gb2312");
		ServletOutputStream out = res.getOutputStream();

		// The whole workbook is written to the response body, and the stream is closed afterwards.
		wb.write(out);

		out.close();
	}

	/**
	 * Exports rows that the client posts as a JSON array of objects, with no database read. Only
	 * keys named in queryFields reach the sheet, in that order.
	 */
	@RequestMapping(value = "/exportdata")
	public void exportData(@RequestParam(required = true) String fileName, @RequestParam(required = true) String queryFields,
			@RequestParam(required = true) String displayFields, @RequestParam(required = true) String data, @RequestParam(required = false) String moduleName,
			HttpServletRequest req, HttpServletResponse res, HttpSession session) throws Exception {

		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		JSONArray dataJson = JSON.parseArray(data);
		int l = dataJson.size();

		for (int i = 0; i < l; i++) {
			JSONObject obj = dataJson.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			Iterator keys = obj.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				String value = obj.getString(key);
				// getString yields null for missing or JSON-null values; the literal text "null"
				// is blanked as well, so neither prints in a cell.
				value = (value == null || value.equals("null")) ? "" : value;
				map.put(key, value);
			}
			dataList.add(map);
		}
		fileName = URLEncoder.encode(fileName + ".xls", "utf-8");
		// The sheet layout is the same as the generated export: title, timestamp, header row, then
		// data.
		HSSFWorkbook wb = genExcel(dataList, moduleName, queryFields.split(","), displayFields.split(","));
		// 这里会根据模块名和参数生成excel文件
		res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		res.setContentType("application/vnd.ms-excel; charset=gb2312");
		ServletOutputStream out = res.getOutputStream();

		wb.write(out);

		out.close();
	}

	/**
	 * Fills one template with several result sets. tableNames, whereStrings, orderByStrings and
	 * groupByStrings are parallel lists split on "&_#", and each of the last three needs at least
	 * as many entries as tableNames. An entry of "nil" leaves that clause unset; for example,
	 * whereStrings "X=1&_#nil" filters only the first table.
	 */
	@RequestMapping(value = "/exportsheets")
	public void exportSheets(@RequestParam(required = true) String excelTemplate, @RequestParam(required = true) String tableNames,
			@RequestParam(required = true) String whereStrings, @RequestParam(required = true) String orderByStrings,
			@RequestParam(required = true) String groupByStrings, @RequestParam(required = true) String fileName, HttpServletRequest req, HttpServletResponse res,
			HttpSession session) throws Exception {
		String templatePath = session.getServletContext().getRealPath("/WEB-INF/exceltemplate");

		// Unlike export, the template here is not optional and there is no fallback name.
		File templateFile = new File(templatePath + File.separator + excelTemplate + (excelTemplate.endsWith(".xls") ? "" : ".xls"));

		String[] tableNameList = tableNames.split("&_#");
		String[] whereStringList = whereStrings.split("&_#");
		String[] orderByStringList = orderByStrings.split("&_#");
		String[] groupByStringList = groupByStrings.split("&_#");
		List<List<Map<String, String>>> sheetData = new ArrayList<List<Map<String, String>>>();
		for (int i = 0; i < tableNameList.length; i++) {
			QueryFilter filter = new QueryFilter();
			filter.setAddCaptionField(true);
			// Entries are trimmed only for the "nil" comparison; a real clause is passed
			// untrimmed.
			if (!whereStringList[i].trim().equals("nil"))
				filter.setWhereString(whereStringList[i]);
			if (!orderByStringList[i].trim().equals("nil"))
				filter.setOrderByString(orderByStringList[i]);
			if (!groupByStringList[i].trim().equals("nil"))
				filter.setGroupByString(groupByStringList[i]);
			PageInfo pageInfo = new PageInfo();
			pageInfo.setPageCount(999);
			pageInfo.setPageIndex(1);
			// Each table contributes at most 5000 rows, matching the template row cap set below.
			pageInfo.setPageSize(5000);
			pageInfo.setRowCount(0);
			List result = baseDataService.pageSelect(tableNameList[i], filter, pageInfo);
			List<RowBase> list = (List<RowBase>) result.get(0);

			List<Map<String, String>> exportObjects = new ArrayList<Map<String, String>>();
			for (RowBase rowBase : list) {
				@SuppressWarnings("unchecked")
				Map<String, String> obj = rowBase.getOriginalObjects();
				@SuppressWarnings("unchecked")
				Map<String, String> dicobj = rowBase.getCurrentObjects();
				// Current values overwrite original values that share a key, and the merged map
				// becomes the exported row.
				obj.putAll(dicobj);
				exportObjects.add(obj);
			}
			sheetData.add(exportObjects);
		}

		String templateFilePath = templateFile.getAbsolutePath();
		// The output path is the template directory path with "temp" appended, a sibling path
		// rather than a child.
		String outputFile = templateFile.getParentFile().getAbsolutePath() + "temp";
		ExcelTemplate template = new ExcelTemplate(templateFilePath, outputFile);
		template.setBaseDataService(baseDataService);
		template.setMaxRow(5000);
		fileName = URLEncoder.encode(fileName + ".xls", "utf-8");
		// The per-table lists are handed over in tableNames order.
		HSSFWorkbook wb = template.getWorkbookWithMultiSheet(sheetData);
		if (!fileName.endsWith(".xls")) {
			fileName = fileName + ".xls";
		}

		res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		res.setContentType("application/vnd.ms-excel; charset=gb2312");
		ServletOutputStream out = res.getOutputStream();
		wb.write(out);
		out.close();

	}

	/**
	 * Builds a single-sheet workbook. Row 0 holds moduleName as a bold 14-point title, and row 1
	 * holds the generation time; both are merged across as many columns as displayFields has
	 * entries. Row 2 holds the headers, and data starts at row 3. For example, three display
	 * fields merge columns 0 to 2 in the first two rows.
	 */
	private HSSFWorkbook genExcel(List<Map<String, String>> dataList, String moduleName, String[] queryFields, String[] displayFields) {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The sheet is named after the module, or "sheet1" when no module name is given.
		HSSFSheet sheet = wb.createSheet(moduleName == null ? "sheet1" : moduleName);
		// 第一行合并字体
		HSSFFont headerFont = wb.createFont();
		headerFont.setFontName("黑体");
		headerFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		headerFont.setFontHeightInPoints((short) 14);
		HSSFCellStyle headerStyle = wb.createCellStyle();
		headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		headerStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		headerStyle.setFont(headerFont);
		// 第二行合并字体
		HSSFFont subheadFont = wb.createFont();
		subheadFont.setFontHeightInPoints((short) 11);
		HSSFCellStyle subheadStyle = wb.createCellStyle();
		subheadStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		subheadStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		subheadStyle.setFont(subheadFont);
		// 标题行字体
		HSSFFont titleFont = wb.createFont();
		titleFont.setFontHeightInPoints((short) 11);
		titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle titleStyle = wb.createCellStyle();
		titleStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		titleStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		titleStyle.setFillForegroundColor(HSSFColor.LIGHT_CORNFLOWER_BLUE.index);
		titleStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		titleStyle.setFont(titleFont);
		titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		titleStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
		// 普通行样式
		HSSFCellStyle contentStyle = wb.createCellStyle();
		contentStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		contentStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		contentStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		contentStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		HSSFRow row = sheet.createRow(0);
		row.setHeightInPoints(20);
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, displayFields.length - 1));
		HSSFCell cell = row.createCell(0);
		cell.setCellValue(moduleName);
		cell.setCellStyle(headerStyle);
		row = sheet.createRow(1);
		row.setHeightInPoints(15);
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, displayFields.length - 1));
		cell = row.createCell(0);
		// The timestamp is taken when the workbook is built, not when the rows were read.
		cell.setCellValue("表格生成时间：" + DateUtil.getStringTime("yyyy年MM月dd日 HH:mm:ss", new Date()));
		cell.setCellStyle(subheadStyle);
		row = sheet.createRow(2);
		row.setHeightInPoints(15);

		for (int i = 0; i < displayFields.length; i++) {
			cell = row.createCell(i);
			cell.setCellValue(displayFields[i]);
			cell.setCellStyle(titleStyle);
			// POI measures column width in 1/256 of a character, so 6000 is about 23 characters.
			sheet.setColumnWidth(i, 6000);
		}

		// Data rows start below the title, timestamp and header rows.
		int count = 3;
		for (Map<String, String> data : dataList) {
			row = sheet.createRow(count++);
			// One cell is created per query field even when the row lacks that key, so borders
			// stay continuous. Query fields beyond the display fields get data but no header.
			for (int i = 0; i < queryFields.length; i++) {
				String key = queryFields[i];
				cell = row.createCell(i);
				String value = data.get(key);
				if (value != null) {
					cell.setCellValue(value);
				}
				cell.setCellStyle(contentStyle);
			}
		}
		return wb;
	}

	/**
	 * Merges each row's current values into its original values, then lets ExcelTemplate fill the
	 * template file, capped at 5000 rows.
	 */
	private HSSFWorkbook genExcelByTemplate(List<RowBase> list, String moduleName, File templateFile) throws Exception {

		List<Map<String, String>> exportObjects = new ArrayList<Map<String, String>>();
		for (RowBase rowBase : list) {
			@SuppressWarnings("unchecked")
			Map<String, String> obj = rowBase.getOriginalObjects();
			@SuppressWarnings("unchecked")
			Map<String, String> dicobj = rowBase.getCurrentObjects();
			obj.putAll(dicobj);
			exportObjects.add(obj);
		}

		String templateFilePath = templateFile.getAbsolutePath();
		String outputFile = templateFile.getParentFile().getAbsolutePath() + "temp";

		ExcelTemplate template = new ExcelTemplate(templateFilePath, outputFile);
		template.setBaseDataService(baseDataService);
		template.setMaxRow(5000);
		HSSFWorkbook wb = template.getWorkbook(exportObjects);
		return wb;
	}

	/**
	 * Imports the first sheet of an uploaded .xls into a table. Column mapping comes from a JSON
	 * config in the template directory. Each non-empty row is converted, optionally filtered and
	 * saved, and one failing row does not stop the others. The response is always an HTML page
	 * listing messages, with a script that assigns the result map (success, msgs, successCount,
	 * errorCount, failedRows and, when requested, successRows).
	 */
	@RequestMapping(value = "/import.do")
	public void importHandller(@RequestParam(required = true) String tableName, @RequestParam(required = false) String defaultData,
			@RequestParam(required = false) String configFile, @RequestParam(required = false) Boolean showResult,
			@RequestParam(required = false) String returnSuccessRows, HttpServletRequest req, HttpServletResponse res,
			HttpSession session) throws IOException {

		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> idMapping = null;
		result.put("success", true);

		// 导入结果信息
		List<String> msgs = new ArrayList<String>();

		// 导入成功记录
		List<Map<String, Object>> successRows = new ArrayList<Map<String, Object>>();
		// 导入失败行
		List<Integer> failedRows = new ArrayList<Integer>();

		// Options are derived from the request parameters before any file is read.
		boolean needSuccessRows = false;
		boolean needFailRows = false;
		boolean needShowResult = false;

		String[] successFields = null;
		String[] failFields = null;

		// "$all" returns every column of each saved row; any other value is a comma list of
		// columns, such as "ID,NAME".
		if (returnSuccessRows != null && !"".equals(returnSuccessRows)) {// 需要返回导入成功的数据行
			needSuccessRows = true;
			if (!"$all".equals(returnSuccessRows)) {
				successFields = returnSuccessRows.split(",");
			}
		}

		// When set, dictionary lookup problems for each field are added to the user-visible
		// messages as well as the log.
		if (showResult != null && !"".equals(showResult) && showResult) {// 需要显示详细处理信息
			needShowResult = true;
		}

		int successCount = 0;
		int errorCount = 0;
		// 从文件中读取设置
		String templatePath = session.getServletContext().getRealPath("/WEB-INF/exceltemplate");

		File templateFile = null;
		// As with export templates, the config name defaults to the lowercased table name, so the
		// check below always passes.
		configFile = configFile != null ? configFile : tableName.toLowerCase();
		// 优先使用配置文件
		if (configFile != null) {
			// ".json" is appended unless already present, so "orders" and "orders.json" both
			// resolve to orders.json.
			templateFile = new File(templatePath + File.separator + configFile + (configFile.endsWith(".json") ? "" : ".json"));
			// 如果配置文件不存在,则尝试查找用表名小写作为文件名的配置文件是否存在
			if (!templateFile.exists()) {
				templateFile = new File(templatePath + File.separator + tableName.toLowerCase() + ".json");
				if (!templateFile.exists()) {
					templateFile = null;
				}
			}
		}

		// Without a config nothing is read from the upload, and the response carries only the
		// failure message.
		if (templateFile == null) {
			result.put("success", false);
			msgs.add("配置文件不存在");
		} else {
			try {
				// read JSON from a file
				ObjectMapper mapper = new ObjectMapper();
				JsonNode root = mapper.readTree(templateFile);
				// startRow in the config counts from 1 while POI rows count from 0; startRow 2
				// becomes index 1, skipping one header row.
				int startRow = root.path("startRow").asInt() - 1;
				String table = root.path("table").asText();
				// replaceId turns on id remapping, where idMapping maps ids written in the sheet
				// to the ids assigned when rows are saved.
				Boolean replaceId = root.path("replaceId").asBoolean();
				if (replaceId) {
					idMapping = new HashMap<String, String>();
				}
				// A table named in the config takes precedence over the tableName parameter.
				if (table == null || "".equals(table)) {
					table = tableName;
				}
				// Each column entry gives a 0-based cell index, a target field, and optionally
				// dict, isIdField and isParentField.
				JsonNode columns = root.path("columns");

				// The upload must arrive as a multipart request with the workbook in the part
				// named "file".
				MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
				MultipartFile xlsFile = multipartRequest.getFile("file");

				// HSSF reads only the binary .xls format, and only the first sheet is imported.
				HSSFWorkbook hssfWorkbook = new HSSFWorkbook(xlsFile.getInputStream());
				HSSFSheet hssfSheet = hssfWorkbook.getSheetAt(0);
				if (hssfSheet == null) {
					throw new IOException();
				}

				// defaultData is a JSON object whose entries are added to every imported row. A
				// parse error here lands in the config-error handler below.
				JsonNode defaultVals = null;
				if (defaultData != null) {
					defaultVals = new ObjectMapper().readTree(defaultData);
				}
				// getLastRowNum is the 0-based index of the last row, so the bound is inclusive;
				// rows that do not exist come back null and are skipped.
				for (int rowNum = startRow; rowNum <= hssfSheet.getLastRowNum(); rowNum++) {
					// Reset for every row so that an id seen in an earlier row is never recorded
					// against this one.
					String idField = null;
					String oldId = null;
					HSSFRow hssfRow = hssfSheet.getRow(rowNum);
					if (hssfRow != null) {
						HashMap<String, Object> rowMap = new HashMap<String, Object>();

						for (JsonNode node : columns) {
							// A missing cell leaves its field out of the row entirely.
							HSSFCell cell = hssfRow.getCell(node.path("index").asInt());
							if (cell == null) {
								continue;
							}
							// 获取单元格的值
							String cellValue = getHssfCellValue(cell);
							// Field names are uppercased, so "name" in the config stores as
							// "NAME".
							String field = node.path("field").asText().toUpperCase();
							JsonNode dictNode = node.path("dict");

							// With a dict entry, the cell text is replaced by a key looked up in
							// another table. The subquery selects keyField where valueField equals
							// the trimmed text with single quotes doubled, plus " and " and any
							// additionalWhere. For example, cell "O'Neil" with keyField ID and
							// valueField NAME gives (select ID from T where NAME='O''Neil' ).
							if (!dictNode.isMissingNode()) {
								String dictTable = dictNode.path("table").asText();
								String keyField = dictNode.path("keyField").asText();
								String valueField = dictNode.path("valueField").asText();
								JsonNode additionalWhereNode = dictNode.path("additionalWhere");
								String additionalWhere = additionalWhereNode.isMissingNode() ? "" : (" and " + additionalWhereNode.asText());
								String dictSql = "(select " + keyField + " from " + dictTable + " where " + valueField + "='" + cellValue.trim().replace("'", "''") + "' "
										+ additionalWhere + ")";
								try {
									List<RowBase> rowbaseList = baseDataService.getDataTableSql(dictTable, dictSql, null);
									// No match blanks the value, so the field is left out of the
									// row.
									if (rowbaseList.size() == 0) {
										if (needShowResult)
											msgs.add("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时未能从字典表“" + dictTable + "”找到“" + valueField + "”为“" + cellValue
													+ "”的记录");
										logger.info("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时未能从字典表“" + dictTable + "”找到“" + valueField + "”为“" + cellValue
												+ "”的记录");
										cellValue = "";
									} else {
										// With several matches, the first returned row supplies
										// the key.
										if (rowbaseList.size() > 1) {
											if (needShowResult)
												msgs.add("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时从字典表“" + dictTable + "”找到“" + valueField + "”为“" + cellValue
														+ "”的多条记录，已选取第一条字典记录的键存入数据库中");
											logger.info("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时从字典表“" + dictTable + "”找到“" + valueField + "”为“" + cellValue
													+ "”的多条记录，已选取第一条字典记录的键存入数据库中");
										}
										RowBase dictrowbase = rowbaseList.get(0);
										Map obj = dictrowbase.getOriginalObjects();
										Object keyObj = obj.get(keyField);
										// The key is read by keyField exactly as configured, from
										// the original objects of the dictionary row.
										cellValue = keyObj != null ? keyObj.toString() : "";
									}
								} catch (ServiceException e) {
									// A lookup that throws ServiceException also blanks the value
									// instead of failing the row.
									if (needShowResult)
										msgs.add("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时从字典表“" + dictTable + "”获取“" + cellValue + "”的键发生错误");
									logger.info("处理第" + (rowNum + 1) + "行记录的“" + field + "”字段时从字典表“" + dictTable + "”获取“" + cellValue + "”的键发生错误");
									e.printStackTrace();
									cellValue = "";
								}
							}

							// Rows must come in parent-before-child order, because idMapping is
							// filled only after a row is saved. For example, a row with id "7"
							// saved as "1034" lets a later row whose parent cell is "7" store
							// "1034". An unmapped parent yields null and the field is dropped.
							if (idMapping != null) {
								Boolean isIdField = node.path("isIdField").asBoolean();
								if (isIdField) {
									if (cellValue != null && !"".equals(cellValue)) {
										idField = field;
										oldId = cellValue;
									}
								} else {
									Boolean isParentField = node.path("isParentField").asBoolean();
									if (isParentField) {
										cellValue = idMapping.get(cellValue);
									}
								}
							}
							// Empty values are never stored, so the database or defaults decide
							// those columns.
							if (cellValue != null && !"".equals(cellValue)) {
								rowMap.put(field, cellValue);
							}

						}

						// Rows with no non-empty mapped cell are skipped silently and counted
						// neither as success nor as error.
						if (rowMap.size() > 0) {
							try {
								if (defaultVals != null) {
									// Defaults are applied after the cells, so they overwrite cell
									// values under the same key.
									Iterator<Map.Entry<String, JsonNode>> defaultMap = defaultVals.getFields();
									while (defaultMap.hasNext()) {
										Map.Entry<String, JsonNode> kv = defaultMap.next();
										rowMap.put(kv.getKey(), kv.getValue().asText());
									}
								}
								RowBase rowBase = new RowBase();
								rowBase.setCurrentObjects(rowMap);
								// The filter may replace the row or return null to skip it; a
								// skipped row always gets a message, whatever showResult says.
								if (excelImportRowFilter != null) {
									rowBase = excelImportRowFilter.process(req, table, rowBase);
								}
								if (rowBase != null) {
									// The saved row's current objects supply both the new id for
									// idMapping and the success-row data.
									RowBase resultBase = baseDataService.save(table, rowBase);
									HashMap row = resultBase.getCurrentObjects();
									if (oldId != null) {
										Object v = row.get(idField);
										if (v != null) {
											idMapping.put(oldId, v.toString());
										}
									}
									if (needSuccessRows) {
										// A null successFields comes from "$all", and the whole
										// saved row is returned.
										if (successFields == null || successFields.length == 0) {
											successRows.add(row);
										} else {
											Map<String, Object> rRow = new HashMap<String, Object>();
											for (int i = 0; i < successFields.length; i++) {
												String field = successFields[i];
												rRow.put(field, row.get(field));
											}
											successRows.add(rRow);
										}
									}
									successCount++;
								} else {
									msgs.add("第" + (rowNum + 1) + "行记录未被导入");
								}

							} catch (Exception e) {
								// Any exception while saving a row marks the import as failed but
								// moves on to the next row, recording the 1-based row number.
								result.put("success", false);
								errorCount++;
								failedRows.add(rowNum + 1);
							}
						}
					}
				}

			} catch (JsonProcessingException e) {
				// JsonProcessingException extends IOException, so it must be caught first to tell
				// config errors from upload errors. Either one ends processing of the remaining
				// rows.
				result.put("success", false);
				msgs.add("配置文件存在错误");
				e.printStackTrace();
			} catch (IOException e) {
				result.put("success", false);
				msgs.add("导入的Excel文件存在错误");
				e.printStackTrace();
			}
		}
		// The success message is added only if no step above set success to false.
		if (result.get("success").equals(true)) {
			msgs.add("导入成功");
		}

		result.put("msgs", msgs);

		result.put("successCount", successCount);

		if (needSuccessRows)
			result.put("successRows", successRows);

		result.put("errorCount", errorCount);

		result.put("failedRows", failedRows);

		// Messages are HTML-escaped into the page. The result map is serialized with fastjson's
		// BrowserSecure feature into a script assigning a global named result.
		String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
				+ "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head>" + "<body><h3 style='padding:20px;'>";
		for (String msg : msgs) {
			html += "<p>" + HtmlUtils.htmlEscape(msg, "UTF-8") + "</p>";
		}
		html += "</h3>";
		html += "<script>result=" + JSON.toJSONString(result, SerializerFeature.BrowserSecure) + "</script>";
		html += "</body></html>";
		res.getWriter().write(html);
	}

	/**
	 * Sends the posted content back unchanged as a text-file attachment with a fixed, URL-encoded
	 * name.
	 */
	@RequestMapping(value = "/downimportresult.do")
	public void downImportResult(@RequestParam(required = true) String content, HttpServletRequest req, HttpServletResponse res, HttpSession session)
			throws IOException {

		String fileName = URLEncoder.encode("导出结果.txt", "utf-8");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		res.setContentType("text/txt; charset=gb2312");
		res.getWriter().write(content);

	}

	/**
	 * Converts any cell to text for import. Formula cells use the type of their cached result.
	 * Booleans become "true" or "false", error cells become empty, and text cells return their
	 * string.
	 */
	private String getHssfCellValue(HSSFCell hssfCell) {
		// 公式单元格按其计算结果的类型取值
		int cellType = hssfCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? hssfCell.getCachedFormulaResultType() : hssfCell.getCellType();
		if (cellType == HSSFCell.CELL_TYPE_BOOLEAN) {
			return String.valueOf(hssfCell.getBooleanCellValue());
		} else if (cellType == HSSFCell.CELL_TYPE_NUMERIC) {
			// Numeric cells with either of these two data-format codes are formatted as dates with
			// seconds; any other numeric format goes through the whole-number check below.
			short cellFormat = hssfCell.getCellStyle().getDataFormat();
			if (cellFormat == 14 || cellFormat == 176) {// 日期类型
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return dateFormat.format(hssfCell.getDateCellValue());
			} else {
				Double v = hssfCell.getNumericCellValue();
				// Values within 1e-6 of their truncated long print without a fraction: 12.0 gives
				// "12", 3.0000001 gives "3", and 12.5 gives "12.5".
				double dv = Math.abs(v - v.longValue());
				if (dv < 0.000001) {
					return String.valueOf(v.longValue());
				} else {
					return String.valueOf(v);
				}
			}

		} else if (cellType == HSSFCell.CELL_TYPE_ERROR) {
			return "";
		} else {
			return String.valueOf(hssfCell.getStringCellValue());
		}
	}

}
