/*
 * Finds or makes the context for one request. instance stores it as a request attribute on the
 * first call and returns the same object on later calls, so the request is wrapped in
 * ISCHttpServletRequest once. Later calls may replace the response and servlet context, but never
 * the request. The writer, header setters and dumps all use these fields, so instance must run
 * before any of them.
 */
package com.belvenix.servlet;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* The request, response and servlet context of one HTTP request. One context is kept per
* request, so that the request is wrapped (and a multipart body parsed) only once.
*/
public class RequestContext {

    public static Logger staticLog = new Logger(RequestContext.class.getName());

    private static final String CONTEXT_ATTRIBUTE = "_isc_requestContext";

    public ISCHttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;

    private Writer out;

    public static RequestContext instance(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Falls back to the static context that BaseServlet and BaseFilter set in init. It is used
        // when the servlet is null or has no config yet.
        ServletContext servletContext = ISCFile.servletContext;
        if (servlet != null && servlet.getServletConfig() != null) servletContext = servlet.getServletConfig().getServletContext();
        return instance(servletContext, request, response);
    }

    public static RequestContext instance(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        return instance(ISCFile.servletContext, request, response);
    }

    public static RequestContext instance(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        RequestContext context = (RequestContext)request.getAttribute(CONTEXT_ATTRIBUTE);
        if (context == null) {
            context = new RequestContext();
            // A request that is already wrapped is reused as is, so wrappers are never nested.
            context.request = request instanceof ISCHttpServletRequest
                ? (ISCHttpServletRequest)request : new ISCHttpServletRequest(request);
            request.setAttribute(CONTEXT_ATTRIBUTE, context);
        }
        // A null argument keeps the value from an earlier call, so code that has only the request
        // can still reach the response given before.
        if (response != null) context.response = response;
        if (servletContext != null) context.servletContext = servletContext;
        return context;
    }

    public Writer out() throws IOException {
        // The writer is fetched once and cached, and setOut can swap in another one. Once
        // getWriter has been called, the servlet API rejects getOutputStream on the same response.
        if (out == null) out = response.getWriter();
        return out;
    }

    public void setOut(Writer out) {
        this.out = out;
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    public void setNoCacheHeaders() {
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        // A date of 0 is the epoch, so the response counts as already expired.
        response.setDateHeader("Expires", 0);
    }

    /**
    * Response compression is left to the container: the framework's writers are flushed
    * but never closed, so it cannot end a compressed stream itself.
    */
    public void compressIfPossibleLocal() {
    }

    public String getCookiesAsString() {
        StringBuffer sb = new StringBuffer("Cookies:");
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies, which leaves just "Cookies:".
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                sb.append(" ").append(cookies[i].getName()).append("=").append(cookies[i].getValue()).append(";");
            }
        }
        return sb.toString();
    }

    public String getHeadersAsString() {
        StringBuffer sb = new StringBuffer("Headers:");
        for (Enumeration e = request.getHeaderNames(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            // Each header gets its own line; for a repeated header, getHeader gives only the first
            // value.
            sb.append("\n").append(name).append(": ").append(request.getHeader(name));
        }
        return sb.toString();
    }

    public String getParamsAsString() throws Exception {
        return "Params: " + request.getParams();
    }
}
