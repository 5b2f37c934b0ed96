package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
* Superclass of the framework's servlets: initializes the framework on first load and
* writes errors that escape a request.
*/
public class BaseServlet extends HttpServlet {

    protected Logger log = new Logger(getClass().getName());

    /**
     * Static, so every servlet shares one field, which each servlet's init reassigns to
     * Config.getGlobal().
     */
    protected static Config config;

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // ISCInit detects webRoot through the ServletContext, so it is set first
        ISCFile.servletContext = servletConfig.getServletContext();
        ISCInit.go(getClass().getName());
        config = Config.getGlobal();
    }

    public void handleError(HttpServletResponse response, Throwable t)
        throws ServletException, IOException {
        log.error("Error handling request", t);
        // The error is logged before the response is written, so it is recorded even if writing
        // the reply fails.
        ServletTools.handleServletError(response, getClass().getName() + " failed", t);
    }
}
