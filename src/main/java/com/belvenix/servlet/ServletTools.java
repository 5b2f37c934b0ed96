package com.belvenix.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Static helpers for servlet requests and responses.
*/
public class ServletTools {

    /**
    * Decodes a query string (UTF-8) into a map of name to value; a repeated name keeps its
    * last value. A null query string gives an empty map.
    */
    public static Map parseQueryString(String queryString) throws UnsupportedEncodingException {
        Map params = new HashMap();
        if (queryString == null) return params;
        // split drops trailing empty pieces. An empty piece, as in "a=1&&b=2", is skipped below.
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) continue;
            int eq = pairs[i].indexOf('=');
            // Only the first '=' splits: "a=b=c" gives a → "b=c", and a bare "a" gives a → "".
            String name = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
            String value = eq == -1 ? "" : pairs[i].substring(eq + 1);
            // Decoding follows splitting, so an encoded "%26" or "%3D" stays inside its name or
            // value. URLDecoder also turns '+' into a space and throws IllegalArgumentException on
            // a malformed escape.
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /**
    * The request's parameters: a single value as a String, several values as a List.
    */
    public static Map paramsToMap(HttpServletRequest request) {
        Map params = new HashMap();
        Map<String, String[]> paramMap = request.getParameterMap();
        for (Iterator<Map.Entry<String, String[]>> i = paramMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String[]> entry = i.next();
            String[] values = entry.getValue();
            if (values.length == 1) params.put(entry.getKey(), values[0]);
            else params.put(entry.getKey(), Arrays.asList(values));
        }
        return params;
    }

    /**
    * The URI of the request being served, the included one when called from an include.
    */
    public static String getCurrentRequestURI(HttpServletRequest request) {
        // The container sets this attribute only while a RequestDispatcher include is running.
        String uri = (String)request.getAttribute("javax.servlet.include.request_uri");
        return uri != null ? uri : request.getRequestURI();
    }

    /**
    * The container's mime type for the file name that ends the request URI, or null.
    */
    public static String mimeTypeForContext(RequestContext context) {
        if (context.servletContext == null) return null;
        // The container looks up the type by the URI's extension, for example "/a/b.png" gives
        // image/png.
        return context.servletContext.getMimeType(getCurrentRequestURI(context.request));
    }

    public static void sendHTMLStart(Writer out) throws IOException {
        out.write("<HTML><HEAD></HEAD><BODY>\n");
    }

    public static void sendHTMLEnd(Writer out) throws IOException {
        out.write("\n</BODY></HTML>");
    }

    /**
    * Answers status 500 with the message and the error as plain text; once the response
    * is committed, the text is appended to what was sent.
    */
    public static void handleServletError(HttpServletResponse response, String message, Throwable t)
        throws IOException {
        // reset() is allowed only before commit. Otherwise it throws IllegalStateException.
        if (!response.isCommitted()) {
            // the reset drops every header, such as those of an aborted download; the no-cache
            // headers (NoCacheFilter) are set again
            String[] noCache = {"Pragma", "Cache-Control", "Expires"};
            String[] values = new String[noCache.length];
            // These are read before reset(), which clears them. Only the first value of each
            // header is kept.
            for (int i = 0; i < noCache.length; i++) values[i] = response.getHeader(noCache[i]);
            response.reset();
            for (int i = 0; i < noCache.length; i++) {
                if (values[i] != null) response.setHeader(noCache[i], values[i]);
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain; charset=UTF-8");
        }
        // t.toString() gives the error's class and message, not its stack trace. A null message
        // prints as "null".
        response.getWriter().write("Server error: " + message + (t == null ? "" : "\n" + t.toString()));
    }
}
