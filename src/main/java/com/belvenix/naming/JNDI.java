package com.belvenix.naming;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A collection of utilities related to Java Naming and Directory Interface (JNDI).
 */
public class JNDI extends Base {

    private static Logger log = new Logger(JNDI.class.getName());

    /**
     * Constructs a Java Naming and Directory Interface (JNDI) {@link Context} object for the given
     * context id.  The environment for the context is taken from the configuration entries
     * <code>jndi.{ContextId}.{KEY} = {VALUE}</code> where {KEY} is a JNDI name and
     * {VALUE} is the corresponding value.
     * <p>
     * Special case: ContextId = "_container_".  The JNDI {@link Context} in this case is returned by a lookup
     * of <code>java:comp/env</code> on an initial context created with the configured environment.
     *
     * @param ContextId  the context id
     * @return Context, or null if ContextId is null
     * @throws Exception
     */
    public static javax.naming.Context bindConfiguredContext(String ContextId) throws Exception {
        javax.naming.Context ctx = null;
        // A null id returns null rather than reading configuration under "jndi.null".
        if (ContextId == null) return null;
        Config env =
                config.getSubtree("jndi." + ContextId);
        if (env == null || env.size() == 0) {
            log.debug("No configuration for JNDI context '"+ContextId+"' - assuming default initialContext");
        } else {
            log.debug("passing the following environment to JNDI: "+DataTools.prettyPrint(env));
        }
        if (ContextId.equals("_container_")) {
            log.debug("Detected container context, using new InitialContext(env) lookup method");
            ctx = new InitialContext(new Hashtable(env));
            // For the container context the java:comp/env subcontext is returned, not the initial
            // context.
            ctx = (Context) ctx.lookup("java:comp/env");
        } else {
            ctx = new InitialContext(new Hashtable(env));
        }
        return ctx;
    }

    /**
     * Makes sure the contexts along path (names separated by "/") up to its last name exist under
     * ctx, so that an object can then be bound at path. Missing contexts are created when
     * createIntermediate is set; otherwise a missing one throws NameNotFoundException.
     */
    public static void createSubcontextPath(Context ctx, String path, boolean createIntermediate) throws NamingException {
        String[] names = path.split("/");
        Context current = (Context) ctx.lookup("");
        for (int i = 0; i < names.length - 1; i++) {
            if (names[i].length() == 0) continue;
            try {
                current = (Context) current.lookup(names[i]);
            } catch (NameNotFoundException e) {
                if (!createIntermediate) throw e;
                current = current.createSubcontext(names[i]);
            }
        }
    }

    /**
     * Search the given context and all of its subcontexts for objects of type classToSearchFor.
     * @param contextRoot the context prefix, e.g. java:comp/jdbc or similar, as needed by InitialContext() to bind to.
     * @param classToSearchFor the type of objects that should be collected, see {@link JNDISearchResult}.
     * @return a list of {@link JNDISearchResult}s.
     * @throws NamingException
     */
    public static List searchTreeForClass(String contextRoot, Class classToSearchFor) throws NamingException {
        InitialContext ic = new javax.naming.InitialContext();
        javax.naming.Context ctx = null; 
        try {
            ctx = (javax.naming.Context)ic.lookup(contextRoot);
        } catch (NullPointerException npe) {
            // some containers throw a NullPointerException instead of a NamingException here
            log.warn("Unable to lookup context: "+contextRoot+" container threw a NullPointerException");
            // A container that throws a NullPointerException is treated like a missing root,
            // giving an empty list.
            ic.close();
            return new ArrayList(); 
        }
        List results;
        try {
            results = searchTreeForClass(ctx, contextRoot, classToSearchFor);
        } finally {
            ctx.close();
            ic.close();
        }
        return results;
    }

    /**
     * Search the given context and all of its subcontexts for objects of type classToSearchFor.
     * @param ctx the context to search
     * @param currentPath current path being searched
     * @param classToSearchFor the type of objects that should be collected, see {@link JNDISearchResult}.
     * @return a list of {@link JNDISearchResult}s.
     * @throws NamingException
     */
    public static List searchTreeForClass(javax.naming.Context ctx, String currentPath, Class classToSearchFor) throws NamingException {
        List results = new ArrayList();
        log.info("searchTreeForClass - accumulatedPath: -->"+currentPath+"<--");
        javax.naming.NamingEnumeration ne = null;
        try { 
            log.info("Listing: "+currentPath);
            // Listing "" enumerates the direct bindings of this context. A failure ends only this
            // branch with no results.
            ne = ctx.list(""); 
        } catch (NamingException nex) {
             log.warn("Unable to list context: "+currentPath+" - exception: "+nex.getMessage());
            return results;
        } catch (NullPointerException npe) {
            // some containers throw a NullPointerException instead of a NamingException here
             log.warn("Unable to list context: "+currentPath+" container threw a NullPointerException");
            return results;
        }
        while (ne.hasMore()) {
            Object o = ne.next();
            if (o instanceof NameClassPair) {
                NameClassPair ncp = (NameClassPair)o;
                String name = ncp.getName();
                String className = ncp.getClassName();
                log.debug("got NameClassPair with name: "+ncp.getName()+", class: '"+ncp.getClassName()+"'");
                Object obj = null;
                try {
                    // NameClassPair only carries the class name, so the object is looked up to
                    // test its real type. A name that cannot be looked up is skipped without
                    // failing the search.
                    obj = ctx.lookup(name); 
                } catch (NamingException nex) {
                    log.debug("Unable to lookup name: "+name);
                    continue;
                } 
                // isAssignableFrom also matches subclasses and implementations, so searching for
                // an interface collects every implementing object.
                if (classToSearchFor.isAssignableFrom(obj.getClass())) {
                    results.add(
                        new JNDISearchResult(currentPath, 
                                             name, 
                                             ctx.composeName(name, currentPath), 
                                             className, 
                                             obj));
                }
                // An empty name is skipped because looking up "" returns this same context, which
                // would recurse without end.
                if (javax.naming.Context.class.isAssignableFrom(obj.getClass()) && name != null && !"".equals(name)) { 
                    // recurse
                    log.debug("recursing into: "+currentPath+" -> "+name);
                    // The child's path is built the same way as the result's full name, e.g.
                    // "jdbc" under "java:comp/env" gives "java:comp/env/jdbc" with composite
                    // names. Subtree results follow this level's earlier matches, so the list is
                    // depth-first.
                    DataTools.addAll(results, searchTreeForClass((javax.naming.Context)obj, ctx.composeName(name, currentPath), classToSearchFor));
                    ((javax.naming.Context)obj).close();
                }
            }
        }
        ne.close();
        return results; 
    }


}
