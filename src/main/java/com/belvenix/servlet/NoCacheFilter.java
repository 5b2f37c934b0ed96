/*
 * Tries to mark each response passing through this filter as not cacheable, using
 * RequestContext.setNoCacheHeaders, and then always hands the request on down the chain.
 */
package com.belvenix.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoCacheFilter extends BaseFilter {

    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
    }

    /**
    * Applies no-cache headers to the response, then passes the request
    * down the filter chain.
    */
    public void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws ServletException, IOException {

        // Assumes an HTTP request and response; any other type fails here with a
        // ClassCastException before the chain runs.
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        try {
            
            RequestContext context = RequestContext.instance(servletContext, request, response);

            context.setNoCacheHeaders();
            log.info("Applied no-cache headers to: " + context.request.getRequestURI());
            
        } catch (Exception e) {
            log.error("Error setting noCache headers for URI: " + ServletTools.getCurrentRequestURI(request), e);
        }

        // Sits outside the try, so a failure while setting headers is only logged and never stops
        // the request from reaching the rest of the chain.
        chain.doFilter(request, response);
    }
}
