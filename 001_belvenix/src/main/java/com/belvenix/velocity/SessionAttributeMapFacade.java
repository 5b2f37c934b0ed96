package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
* A Map over the attributes of an HTTP session, so that templates can read
* <code>$session.someAttribute</code>. Changes go through to the session.
*/
public class SessionAttributeMapFacade extends AbstractMap {

    private HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        return session.getAttribute(String.valueOf(key));
    }

    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public Object put(Object key, Object value) {
        Object old = get(key);
        session.setAttribute(String.valueOf(key), value);
        return old;
    }

    public Object remove(Object key) {
        Object old = get(key);
        session.removeAttribute(String.valueOf(key));
        return old;
    }

    public Set entrySet() {
        Map copy = new HashMap();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            copy.put(name, session.getAttribute(name));
        }
        return copy.entrySet();
    }
}
