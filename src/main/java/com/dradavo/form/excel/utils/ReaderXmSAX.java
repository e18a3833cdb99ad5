/*
 * Loads an XML import template from disk with dom4j and turns it into a sheet layout plus a list
 * of TableEntity objects. The root attributes set the type, the header row and the first data row.
 * Each Table element becomes one TableEntity holding one ColumnProperty per Column child. The
 * three-argument constructor creates the result list and runs readXmlConfig at once, so the
 * getters then show the parsed template. Two static helpers parse XML strings of other fixed
 * shapes, one into a map and one into log lines only. All three parsers turn on
 * DISALLOW_DOCTYPE_FEATURE, and they print parse errors rather than throw them.
 */
package com.dradavo.form.excel.utils;

import com.dradavo.core.util.StringUtils;
import com.dradavo.form.excel.model.ColumnProperty;
import com.dradavo.form.excel.model.DictionaryEntity;
import com.dradavo.form.excel.model.TableEntity;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ReaderXmSAX {
	static Logger logger = Logger.getLogger(ReaderXmSAX.class);

	/** 禁止DOCTYPE声明，防止外部实体注入 */
	private static final String DISALLOW_DOCTYPE_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

	/** 默认列头的行索引 */
	private byte headerIndex = 1;

	/** 默认数据起始行 */
	private byte dataIndex = 2;

	/** 类型 */
	private int type = 0;

	/**
	 * 获取行对应的数据库表对象
	 */
	private List<TableEntity> tableEntitys = null;

	/**
	 * Leaves tableEntitys null; readXmlConfig appends to that list, which only the three-argument
	 * constructor creates.
	 */
	public ReaderXmSAX() {
	}

	public ReaderXmSAX(String xmlStr, String tempPath, Map<String, Object> mapParam) {
		// The list must exist before readXmlConfig runs, because parsing appends each table to it.
		this.tableEntitys = new ArrayList<TableEntity>();
		this.readXmlConfig(xmlStr, tempPath, mapParam);
	}

	public byte getHeaderIndex() {
		return headerIndex;
	}

	public byte getDataIndex() {
		return dataIndex;
	}

	public int getType() {
		return type;
	}

	public List<TableEntity> getTableEntitys() {
		return tableEntitys;
	}

	/**
	 * 
	 * @Title: readXmlConfig
	 * @Description: 读取xml配置文件
	 * @param xmlStr
	 *            文件名(不含.xml后缀)
	 * @param tempPath
	 *            绝对地址
	 * @param mapParam
	 *            参数列的取值
	 * @return 始终为null
	 */
	public String readXmlConfig(String xmlStr, String tempPath, Map<String, Object> mapParam) {
		Document doc = null;
		try {
			
			SAXReader reader = new SAXReader();
			reader.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			// The path is built by plain concatenation, so tempPath must end with a separator:
			// tempPath "/tpl/" with xmlStr "user" reads /tpl/user.xml. A document with a DOCTYPE
			// makes read throw, and the catch below leaves every default in place.
			doc = reader.read(new File(tempPath + xmlStr + ".xml"));
			Element rootElt = doc.getRootElement(); // 获取根节点
			// Type must be present and numeric: otherwise parseInt throws, and the generic catch
			// ends parsing before any table is read.
			int iType = Integer.parseInt(rootElt.attributeValue("Type"));
			String strHeaderIndex = rootElt.attributeValue("HeaderIndex");
			String strDataIndex = rootElt.attributeValue("DataIndex");

			logger.info("\u6839\u8282\u70b9\u540d\u79f0\uff1a" + rootElt.getName());
			logger.info("\u7c7b\u578b\uff1a" + iType);
			logger.info("\u5217\u5934\uff1a" + strHeaderIndex);
			logger.info("\u6570\u636e\u884c\uff1a" + strDataIndex);
			if (ExcelUtil.LIST_TYPE == iType || ExcelUtil.CARD_TYPE == iType) {
				this.type = iType;
			}
			// 判断
			if (StringUtils.isNotEmpty(strHeaderIndex) && StringUtils.isInteger(strHeaderIndex)) {
				// Byte.parseByte throws for integers outside -128..127, such as "200", and the
				// catch then skips every Table element.
				this.headerIndex = Byte.parseByte(strHeaderIndex);
			}
			// 判断
			if (StringUtils.isNotEmpty(strDataIndex) && StringUtils.isInteger(strDataIndex)) {
				this.dataIndex = Byte.parseByte(strDataIndex);
			}

			Iterator<?> iterTable = rootElt.elementIterator("Table");
			Element tableEle = null;
			TableEntity tableEntity = null;
			Map<String, String> mapColumnName = null;
			// Each Table element gets a new entity and new lists and map, so columns from one
			// table never carry into the next.
			while (iterTable.hasNext()) {
				tableEntity = new TableEntity();
				List<String> columnName = new ArrayList<String>();// 单表列表
				List<String> dictColumnName = new ArrayList<String>();// 字典表列表
				mapColumnName = new HashMap<String, String>();// 英文作为key
				tableEle = (Element) iterTable.next(); // 获取当前table元素
				String strTableName = tableEle.attributeValue("Name"); // 获取表明
				String primaryKey = tableEle.attributeValue("PrimaryKey"); // 获取主键

				logger.info("TableName\uff1a" + strTableName);
				logger.info("PrimaryKey\uff1a" + primaryKey);
				// 设置表名
				tableEntity.setName(strTableName);
				tableEntity.setPrimaryKey(primaryKey);
				// 列
				Iterator<?> iterColumn = tableEle.elementIterator("Column");
				List<ColumnProperty> columnPropertys = new ArrayList<ColumnProperty>();
				ColumnProperty columnPro = null;
				Element columnEle = null;
				while (iterColumn.hasNext()) {
					columnEle = (Element) iterColumn.next();
					columnPro = new ColumnProperty();
					// 列名称及中文列头
					String strColName = columnEle.attributeValue("ColumnName");
					String strZHColName = columnEle.attributeValue("HeaderText");
					// 放置键值对
					mapColumnName.put(strColName, strZHColName);
					// 获取数据类型
					String strDataType = columnEle.attributeValue("DataType");
					// 默认值
					String strDefaultValue = columnEle.attributeValue("DefaultValue");

					String strUnique = columnEle.attributeValue("Unique");
					// Only the exact lowercase "true" marks a column unique; each marked column
					// calls setUniqueColumn in document order.
					if (StringUtils.isNotEmpty(strUnique) && "true".equals(strUnique)) {
						tableEntity.setUniqueColumn(strColName);
					}

					/* 额外定位 */
					int rowPosition = 0;
					// RowPosition, CellPosition and Sheet each default to 0 when absent or empty;
					// a non-numeric value makes parseInt throw and stops all further parsing.
					String strRowPosition = columnEle.attributeValue("RowPosition");

					if (StringUtils.isNotEmpty(strRowPosition)) {
						rowPosition = Integer.parseInt(strRowPosition);
					}

					// 取单元格的内容，
					String strCellPosition = columnEle.attributeValue("CellPosition");
					int cellPosition = 0;
					if (StringUtils.isNotEmpty(strCellPosition)) {
						cellPosition = Integer.parseInt(strCellPosition);
					}

					// 找到sheet
					String strSheet = columnEle.attributeValue("Sheet");
					int sheet = 0;// 默认是第一个
					if (StringUtils.isNotEmpty(strSheet)) {
						sheet = Integer.parseInt(strSheet);
					}
					
					//日期格式
					String strDateFormat = columnEle.attributeValue("DateFormat");
					//小数位数
					String strDigit = columnEle.attributeValue("Digit");
					
					//是否参数
					String strIsParam = columnEle.attributeValue("IsParam");
					String strRequired = columnEle.attributeValue("Required");
					// A missing Required attribute is stored as the string "false".
					columnPro.setRequired(strRequired == null ? "false" : strRequired);

					logger.info("ColumnName\uff1a" + strColName);
					columnName.add(strColName);// 添加到list中
					columnPro.setColumnName(strColName);
					columnPro.setDataType(strDataType);
					columnPro.setDefaultValue(strDefaultValue);
					/* 专门针对excel数据而设置的 开始 */
					columnPro.setCellPosition(cellPosition);
					columnPro.setRowPosition(rowPosition);
					columnPro.setSheet(sheet);
					/* 专门针对excel数据而设置的 结束 */
					
					/* 保存日期格式，小数位数**/
					columnPro.setDataFormat(strDateFormat);
					columnPro.setDigit(strDigit);
					
					// 参数列用传入的参数值作为默认值
					if ("true".equals(strIsParam) && mapParam.containsKey(strColName)
							&& mapParam.get(strColName) != null) {
						// Example: IsParam="true", ColumnName "orgId" and mapParam {orgId: 12}
						// store "12" as the default, replacing any DefaultValue. An empty string
						// from the map keeps the XML default. mapParam must be non-null whenever a
						// column has IsParam "true".
						String strValue = mapParam.get(strColName).toString();
						if (StringUtils.isNotEmpty(strValue)) {
							columnPro.setDefaultValue(strValue);
						}
					}
					columnPro.setIsParam(strIsParam);
					
					
					// 字典表
					Iterator<?> iterDict = columnEle.elementIterator("DictTalbe");
					Element dictTableEle = null;
					DictionaryEntity dicEntity = null;
					while (iterDict.hasNext()) {
						dicEntity = new DictionaryEntity();
						dictTableEle = (Element) iterDict.next();
						String strDictTableName = dictTableEle.attributeValue("Name");
						String strDictId = dictTableEle.attributeValue("DictId");
						String strDictName = dictTableEle.attributeValue("DictName");
						String strDictType = dictTableEle.attributeValue("DictType");
						String strDictTypeValue = dictTableEle.attributeValue("DictTypeValue");

						logger.info("strTableName\uff1a" + strDictTableName);
						logger.info("strDictId\uff1a" + strDictId);
						logger.info("strDictName\uff1a" + strDictName);
						// 字典表名称
						dicEntity.setName(strDictTableName);
						// 主键
						dicEntity.setDictId(strDictId);
						// 名称
						dicEntity.setDictName(strDictName);
						dicEntity.setDictType(strDictType);
						dicEntity.setDictTypeValue(strDictTypeValue);
						// 实体对象
						columnPro.setDictEntity(dicEntity);
						// 列名
						dictColumnName.add(strColName);
					}
					columnPropertys.add(columnPro);
				}
				tableEntity.setColumnPropertys(columnPropertys);
				// 单表列
				tableEntity.setColumnName(columnName);
				// 字典列
				tableEntity.setDictColumnName(dictColumnName);
				// 保存中文
				tableEntity.setMapColumnName(mapColumnName);

				// Tables are appended in document order; if an exception occurs midway, tables
				// finished earlier stay in the list.
				this.tableEntitys.add(tableEntity);
			}

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers read results through the getters, not through this return value.
		return null;
	}

	/**
	 * Collects fixed fields into one map: title from each head, username and password from each
	 * head/script, and result, banlce and subID from each body/form. Repeated elements overwrite
	 * earlier values. result is stored only when its body has at least one form child. After a
	 * parse error the map holds whatever was put before it, possibly nothing.
	 */
	public static Map readStringXmlOut(String xml) {
		Map map = new HashMap();
		Document doc = null;
		try {
			// 将字符串转为XML
			SAXReader reader = new SAXReader();
			reader.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			doc = reader.read(new StringReader(xml));
			// 获取根节点
			Element rootElt = doc.getRootElement();
			logger.info("\u6839\u8282\u70b9\uff1a" + rootElt.getName());

			// 遍历head节点
			Iterator headIter = rootElt.elementIterator("head");

			while (headIter.hasNext()) {
				Element headEle = (Element) headIter.next();
				String title = headEle.elementTextTrim("title");
				logger.info("title:" + title);
				map.put("title", title);
				// 遍历script节点
				Iterator scriptIter = headEle.elementIterator("script");
				while (scriptIter.hasNext()) {
					Element itemEle = (Element) scriptIter.next();
					String username = itemEle.elementTextTrim("username");
					String password = itemEle.elementTextTrim("password");

					logger.info("username:" + username);
					map.put("username", username);
					map.put("password", password);
				}
			}

			// 遍历body节点
			Iterator bodyIter = rootElt.elementIterator("body");

			while (bodyIter.hasNext()) {
				Element bodyEle = (Element) bodyIter.next();
				String result = bodyEle.elementTextTrim("result");

				logger.info("result:" + result);

				// 遍历form节点
				Iterator formIter = bodyEle.elementIterator("form");

				while (formIter.hasNext()) {
					Element itemEle = (Element) formIter.next();
					String banlce = itemEle.elementTextTrim("banlce");
					String subID = itemEle.elementTextTrim("subID");

					logger.info("banlce:" + banlce);
					logger.info("subID:" + subID);
					map.put("result", result);
					map.put("banlce", banlce);
					map.put("subID", subID);
				}

			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Only logs phone and smsID for each sms element under each sendResp; nothing is returned or
	 * kept.
	 */
	public static void parse(String xml) {

		Document doc = null;
		try {
			// 将字符串转为XML
			SAXReader reader = new SAXReader();
			reader.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			doc = reader.read(new StringReader(xml));
			// 获取根节点
			Element rootElt = doc.getRootElement();
			// 拿到根节点下所有的sendResp子节点
			Iterator sendRespIter = rootElt.elementIterator("sendResp");

			while (sendRespIter.hasNext()) {
				Element sendRespEle = (Element) sendRespIter.next();

				Iterator smsIter = sendRespEle.elementIterator("sms");
				while (smsIter.hasNext()) {
					Element smsEle = (Element) smsIter.next();
					String phone = smsEle.elementTextTrim("phone");
					String smsID = smsEle.elementTextTrim("smsID");
					logger.info(phone + "===" + smsID);
				}
			}

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
