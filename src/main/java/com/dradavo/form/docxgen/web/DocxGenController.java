/*
 * Serves /docxgen/bytemplate. It loads a named .docx template from /WEB-INF/docxtemplate, fills
 * the template's variables from a JSON object passed in the mappings parameter using docx4j, and
 * streams the result back as a downloadable attachment.
 */
package com.dradavo.form.docxgen.web;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/docxgen")
public class DocxGenController {
	
	protected Logger logger = Logger.getLogger(getClass());
	
	@RequestMapping("/bytemplate")
	public void byTemplate(@RequestParam(required=true)String template,
            @RequestParam(required=true)String mappings,
            @RequestParam(required=false)String filename,
            HttpServletRequest req, HttpServletResponse res, HttpSession session) throws Exception{
		// A missing or empty filename falls back to the template name followed by the current
		// epoch milliseconds, so repeated downloads get distinct names.
		if(filename == null || "".equals(filename))
			filename = template + new Date().getTime();
		// The name is URL-encoded as UTF-8 so that non-ASCII names survive the Content-Disposition
		// header. URLEncoder turns spaces into '+'.
		filename = URLEncoder.encode(filename + ".docx", "utf-8");
		String templateDir = session.getServletContext().getRealPath("/WEB-INF/docxtemplate");
		// The extension is added only when absent, so template=a and template=a.docx name the same
		// file.
		String templatePath = templateDir + File.separator + template + (template.endsWith(".docx") ? "" : ".docx");
		File templateFile = new File(templatePath);
		String baseDir = new File(templateDir).getCanonicalPath();
		// After canonicalisation, the template must lie strictly under the template directory, and
		// a name such as ../x that lands elsewhere gets a 404. Appending the separator stops a
		// sibling folder whose name merely starts with docxtemplate from passing.
		if(!templateFile.getCanonicalPath().startsWith(baseDir + File.separator)){
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	   WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(templateFile);
	   MainDocumentPart documentPart =  wordMLPackage.getMainDocumentPart();
	   
	   // The mappings JSON object becomes a key/value map, and variableReplace substitutes each
	   // ${key} placeholder in the main document with its value.
	   HashMap map = JSON.parseObject(mappings, HashMap.class);
	   documentPart.variableReplace( map );
	   
	   SaveToZipFile saver = new SaveToZipFile(wordMLPackage);
	   // Headers are set before save starts writing to the response stream, because they cannot
	   // change once writing has begun.
	   res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
	   res.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document; charset=gb2312");
	   
	   saver.save(res.getOutputStream());
	}
}
