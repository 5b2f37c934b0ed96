/*
 * Resolves the target of a server call. The constructor checks the configuration and loads the
 * class at once, while the object is made on first need and then cached. RPCRequest calls
 * getMethod first, then getInstance for the receiver. For the factory style both calls go through
 * lookup, so create runs once even after getMethod has used its product to learn the class.
 */
package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The Java object that a &lt;serverObject&gt; declaration names. <code>lookupStyle</code> is
 * "new" (default: an instance of <code>className</code>) or "factory" (the result of the
 * <code>create</code> method of <code>className</code>, given the optional arguments).
 */
public class ServerObject {

    private ReflectionArgument[] optionalArgs;
    private String description;
    private String lookupStyle;
    private Class theClass;
    private Object instance;

    /**
     * Passes no optional arguments, so a factory's create gets none from this path.
     */
    public ServerObject(Map config, RequestContext context, String defaultClassName) throws Exception {
        this(config, context, null, defaultClassName);
    }

    public ServerObject(Map config, RequestContext context, ReflectionArgument[] optionalArgs,
                        String defaultClassName) throws Exception {
        if (config == null) throw new Exception("No serverObject configuration for " + defaultClassName);
        this.optionalArgs = optionalArgs;
        this.description = defaultClassName;
        // Any value is read through toString. A style other than the two supported ones fails
        // here, before the class is loaded.
        lookupStyle = config.get("lookupStyle") == null ? "new" : config.get("lookupStyle").toString();
        if (!"new".equals(lookupStyle) && !"factory".equals(lookupStyle)) {
            throw new Exception("serverObject for " + description + ": unsupported lookupStyle " + lookupStyle);
        }
        String className = (String) config.get("className");
        if (className == null) throw new Exception("serverObject for " + description + " has no className");
        // Loaded at construction, so an unknown class fails when the ServerObject is built rather
        // than at the first call.
        theClass = Reflection.classForName(className);
    }

    /** The class whose methods are called: the factory's product for "factory". */
    public Class _getClass() throws Exception {
        if ("new".equals(lookupStyle)) return theClass;
        return lookup().getClass();
    }

    /** The public method of that name, or null. */
    public Method getMethod(String methodName) throws Exception {
        Method[] methods = _getClass().getMethods();
        // Inherited public methods count too. Overloads are not told apart, and the JDK does not
        // fix the order of getMethods, so for an overloaded name either overload may be returned.
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) return methods[i];
        }
        return null;
    }

    /** The object to call the method on; null for a static method. */
    public Object getInstance(Method method) throws Exception {
        // Returns null without calling lookup, so a static call never runs a constructor or a
        // factory.
        if (Modifier.isStatic(method.getModifiers())) return null;
        return lookup();
    }

    private Object lookup() throws Exception {
        // Once resolved, the same object serves every later call on this ServerObject.
        if (instance != null) return instance;
        if ("new".equals(lookupStyle)) {
            instance = theClass.newInstance();
        } else {
            Method create = null;
            Method[] methods = theClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                // If several public methods are named create, the last one in getMethods order is
                // used.
                if (methods[i].getName().equals("create")) create = methods[i];
            }
            if (create == null) throw new Exception("Factory class " + theClass.getName() + " for " + description + " has no create method");
            // A static create needs no receiver; otherwise the factory is built through its
            // no-argument constructor and used only for this call.
            Object factory = Modifier.isStatic(create.getModifiers()) ? null : theClass.newInstance();
            instance = Reflection.adaptArgsAndInvoke(factory, create, null, optionalArgs, null, null);
        }
        if (instance == null) throw new Exception("serverObject for " + description + " resolved to null");
        return instance;
    }
}
