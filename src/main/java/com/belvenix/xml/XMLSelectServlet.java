/*
 * Serves selected parts of XML files: the request body is parsed into records, the file name,
 * selection and output type are read from them, the file is loaded as a DOM and the selected nodes
 * are written back either as JavaScript through JSTranslater or as XML inside a response element.
 * GET is handled exactly as POST, errors go to handleError, and a buffer flush is attempted in
 * every case.
 */
package com.belvenix.xml;

import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.servlet.BaseServlet;
import com.belvenix.util.IOUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public class XMLSelectServlet extends BaseServlet {
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Reader reader = request.getReader();
			// A request reader can be read only once, so in debug mode the body is buffered into a
			// string, logged, and replaced by a new reader over that string.
			if (log.isDebugEnabled()) {
				StringWriter writer = new StringWriter();
				IOUtil.copyCharacterStreams(reader, writer);
				log.debug("Parsing SOAP message: " + writer.toString());
				reader = new StringReader(writer.toString());
			}

			Object message = XML.toDSRecords(reader);
			log.debug(message.toString());
            JXPathContext context = JXPathContext.newContext(message);
			// Lenient mode makes missing paths return null instead of throwing, so absent fields
			// can be defaulted.
			context.setLenient(true);
			String filename = (String) context.getValue("/fileName");
			String selection = (String) context.getValue("/selection");
			String outputType = (String) context.getValue("/outputType");
			// Any value other than "JS" produces XML output.
			if (outputType == null) {
				outputType = "XML";
			}
			Map namespaceMap = new HashMap();
			log.debug("Slicing out: " + selection + " from: " + filename);
			// fileName is read under webRoot: ".." segments that would lead out of it are dropped
			Document doc = XML.getXMLDocument(ISCFile.canonicalizePath("/" + filename).substring(1));
			List data = XML.selectNodes(doc, selection, namespaceMap);
			if ("JS".equals(outputType)) {
        		response.setContentType("text/javascript; charset=UTF-8");
        		Writer out = response.getWriter();
        		JSTranslater jsTrans = JSTranslater.instance();
        		// Nodes are written one after another with no separator between them.
        		for (Iterator i = data.iterator(); i.hasNext(); ) {
        			jsTrans.toJS(i.next(), out);
        		}
			} else {
        		response.setContentType("text/xml; charset=UTF-8");
        		Writer out = response.getWriter();
        		out.write("<?xml version='1.0' encoding='UTF-8'?>");
				out.write("<response>");
        		XML.toXML(out, data, XML.getUnchangedTransformer());
        		out.write("</response>");
			}
		} catch (Exception e) {
			handleError(response, e);
		} finally {
            // Flush errors are swallowed so that none propagates out of doPost.
            try {
                response.flushBuffer();
            } catch (Exception e) {
            }
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

}
