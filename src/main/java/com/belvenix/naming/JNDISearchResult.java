package com.belvenix.naming;

/**
 * One object found by {@link JNDI#searchTreeForClass}: where it was found, its name, its full
 * path, its class name and the object itself.
 */
public class JNDISearchResult {

    public String contextPath;
    public String name;
    public String fullPath;
    public String className;
    public Object object;

    /**
     * contextPath is the path of the listed context. fullPath is name composed onto that path.
     */
    public JNDISearchResult(String contextPath, String name, String fullPath, String className, Object object) {
        this.contextPath = contextPath;
        this.name = name;
        this.fullPath = fullPath;
        this.className = className;
        this.object = object;
    }

}
