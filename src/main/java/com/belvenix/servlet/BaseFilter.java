package com.belvenix.servlet;

import com.belvenix.base.ISCInit;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* Superclass of the framework's filters: initializes the framework and hands each request
* to the subclass's <code>_doFilter</code>.
*/
public abstract class BaseFilter implements Filter {

    /**
     * Named after the runtime subclass, so each filter logs under its own class name.
     */
    protected Logger log = new Logger(getClass().getName());

    protected ServletContext servletContext;

    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        // filters may start before the servlets, so the framework is initialized here as well
        if (ISCFile.servletContext == null) ISCFile.servletContext = servletContext;
        // By this point ISCFile.servletContext is set, either by this filter or by a servlet that
        // started earlier. An existing value is kept.
        ISCInit.go(getClass().getName());
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException {
        // Each request goes straight to the subclass, with no work added before or after.
        _doFilter(req, res, chain);
    }

    public abstract void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws ServletException, IOException;

    public void destroy() {
    }
}
