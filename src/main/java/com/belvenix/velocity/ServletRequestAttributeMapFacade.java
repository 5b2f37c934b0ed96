/*
 * Shows the attributes of one HttpServletRequest as a Map: lookups go straight to the request,
 * while iteration works on a copy taken each time entrySet is called.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
* A Map over the attributes of a servlet request, so that templates can read
* <code>$servletRequest.someAttribute</code>.
*/
public class ServletRequestAttributeMapFacade extends AbstractMap {

    private HttpServletRequest request;

    public ServletRequestAttributeMapFacade(HttpServletRequest request) {
        this.request = request;
    }

    public Object get(Object key) {
        // Keys are converted with String.valueOf, so a null key looks up the attribute named
        // "null".
        return request.getAttribute(String.valueOf(key));
    }

    public Set entrySet() {
        Map copy = new HashMap();
        for (Enumeration e = request.getAttributeNames(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            copy.put(name, request.getAttribute(name));
        }
        return copy.entrySet();
    }
}
