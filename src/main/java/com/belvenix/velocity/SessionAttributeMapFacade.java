/*
 * Shows the attributes of one HttpSession as a Map: get reads the session live, and entrySet
 * copies the attributes on each call.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
* A Map over the attributes of an HTTP session, so that templates can read
* <code>$session.someAttribute</code>.
*/
public class SessionAttributeMapFacade extends AbstractMap {

    private HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        // Any key is looked up by its string form, so a null key becomes "null".
        return session.getAttribute(String.valueOf(key));
    }

    public Set entrySet() {
        // Later session changes do not show in a set already returned.
        Map copy = new HashMap();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            copy.put(name, session.getAttribute(name));
        }
        return copy.entrySet();
    }
}
