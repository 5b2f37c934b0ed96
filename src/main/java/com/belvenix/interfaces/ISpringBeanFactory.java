package com.belvenix.interfaces;

import javax.servlet.ServletContext;

/**
 * Gives access to the Spring bean factory of a web application.
 */
public interface ISpringBeanFactory {

    /**
     * The bean factory of the web application that servletContext belongs to.
     */
    Object getBeanFactory(ServletContext servletContext);
}
