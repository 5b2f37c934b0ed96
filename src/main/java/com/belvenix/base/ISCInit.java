/*
 * Performs one-time framework startup: it obtains or creates the global Config, initialises
 * logging, publishes configured JDBC data sources through JNDI, resolves the webRoot, and runs an
 * optional init script. go(String) is synchronized and keeps two static flags. initialized covers
 * the config, logging and JNDI step, and webRootSet covers webRoot resolution, so a call made
 * before a ServletContext exists can finish the first step and leave webRoot detection for a later
 * call. The init script and the completion log run only on the call that performed the first step.
 * Any Throwable is printed to standard error rather than passed to the caller.
 */
package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Class to handle initializing static members that could not easily be done with static
 * initializers.
 */

public class ISCInit {
    private static Config config;

    /**
     * Together with webRootSet, this decides which parts of go() still need to run; once both are
     * true, go() returns at once.
     */
    private static boolean initialized = false;
    public static boolean webRootSet = false;
    /**
     * This is filled from config only when it is null, so after a failed attempt the same value,
     * including "__AUTODETECT__", is checked again on the next call.
     */
    private static String webRoot;
  
    private static com.belvenix.log.Logger log = new com.belvenix.log.Logger(ISCInit.class.getName());

    public static final String AUTODETECT = "__AUTODETECT__";

    public static void go() {
        go("[No class name provided]");
    }
    
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Because initialized is set before webRoot resolution, a failure below, such as an invalid
     * configured webRoot, leaves the first step done. Later calls then retry only the webRoot
     * part, and the init script and completion log are not run again.
     */
    public static synchronized void go(String callingClassName) {
        try {
            if (callingClassName != null) {
                log.debug("Isomorphic SmartClient/SmartGWT Framework initialization called from " + callingClassName);
            }
            if (initialized && webRootSet) {
                if (callingClassName != null) {
                    log.debug("Isomorphic SmartClient/SmartGWT Framework is already initialized");
                }
                return;
            }
            boolean initBlockExecuted = false;

            if (!initialized) {
                log.info("Isomorphic SmartClient/SmartGWT Framework - Initializing");
                config = Config.getGlobal();
                if (config == null) {
                    config = Config.initGlobalConfig();
                }
                com.belvenix.log.Logger.initialize();
                initialized = true;
                initBlockExecuted = true;

                // This runs after config is available, because it reads the devenv and sql
                // settings.
                bindJDBCViaJNDI();
            }

            if (!webRootSet) {
                if (webRoot == null) webRoot = config.getPath("webRoot");

                // A configured path is accepted if the marker file can be found under it or if
                // ISCFile treats it as a container IO path.
                if (!AUTODETECT.equals(webRoot) && (ISCInit.verifyWebRoot(webRoot) || com.belvenix.io.ISCFile.isContainerIOPath(webRoot))) {
                    log.info("Using Configured webRoot: " + webRoot);
                    webRootSet = true;
                } else {
                    if (!AUTODETECT.equals(webRoot)) {
                        throw new Exception("Configured webRoot path is invalid please check your server.properties setting.  Current value is: " + webRoot);
                    } else {
                        // first, check for ServletContext.getRealPath() - if present, we get a very
                        // reliable way to get a webRoot
                        if (com.belvenix.io.ISCFile.servletContext == null) {
                            // no ServletContext yet - use container IO for now and leave
                            // webRootSet false so detection is retried on a later call
                            log.info("No ServletContext available yet - using container IO for now");
                            // This writes to config, not to the webRoot field, and webRootSet
                            // stays false, so the next go() call repeats auto-detection.
                            config.put("webRoot", "__USE_CONTAINER__");
                        } else {
                            String realPath = com.belvenix.io.ISCFile.servletContext.getRealPath("/");
                            // fixRealPath returns null only when getRealPath returned null, which
                            // typically happens with an unexpanded WAR.
                            String autoWebRoot = fixRealPath(realPath);
                            if (autoWebRoot == null) {
                                // no real path - assume a WAR deployment and use container IO
                                log.info("Container refusing to provide getRealPath() - assuming WAR context and using container IO");
                                config.put("webRoot", "__USE_CONTAINER__");
                            } else if (ISCInit.verifyWebRoot(autoWebRoot)) {
                                // verify the webroot we got from RealPath, and set up
                                config.put("webRoot", autoWebRoot);
                                log.info("Auto-detected webRoot - using: " + autoWebRoot);
                            } else {
                                // detection failed - fall back to container IO
                                config.put("webRoot", "__USE_CONTAINER__");
                                log.info("WebRoot auto-detection failed - using container IO");
                            }
                            // webRootSet becomes true whichever of the three outcomes occurred, so
                            // detection is not tried again once a ServletContext has been seen.
                            webRootSet = true;
                        }
                    }
                }
            }

            // initBlockExecuted is true only on the call that initialised config, which keeps the
            // script from running more than once.
            if (initBlockExecuted) {
                if (config != null) {
                    // load init.script
                    String initScript = config.getString("init.script");
                    if (initScript != null) {
                        // the script language must be configured explicitly
                        String initScriptLanguage = config.getString("init.script.language");
                        if (initScriptLanguage == null) {
                            log.warn("init.script is defined, but init.script.language is not. Please define it (in server.properties) if you want your init script to run");
                        } else {
                            DataTypeMap params = new DataTypeMap();
                            Map bindings = new HashMap();
                            params.put("bindings", bindings);
                            bindings.put("log", log);
                            params.put("engineName", initScriptLanguage);
                            com.belvenix.io.ISCFile scriptFile = com.belvenix.io.ISCFile.newInstance(initScript);
                            String script = scriptFile.getAsString();
                            params.put("script", script);
                            log.info("Executing init script: " + initScript);
                            com.belvenix.rpc.BuiltinRPC.evalServerScript(params);
                        }
                    }
                }

                String version     = config.getString("iscVersion");
                String packageDate = config.getString("iscPackageDate");

                log.info("Isomorphic SmartClient/SmartGWT Framework (" + version + " " + packageDate + ") - Initialization Complete");
            }


        } catch (Throwable e) {
            System.err.println("Isomorphic Init: Exception in Init.go()");
            e.printStackTrace(System.err);
        }

    }

    /**
     * Canonicalisation resolves "." and ".." segments and symbolic links. If it throws, the path
     * is returned unchanged.
     */
    private static String fixRealPath(String path) {
        if (path == null) return null;
        // normalize the path with Java's canonicalization
        try {
            path = new File(path).getCanonicalPath();
        } catch (Exception e) {
            // securityException - give up, would expect to fail later
        }
        return path;

    }

    /**
     * A webRoot is valid only if it is an existing directory that contains the
     * isomorphicPathRootRelative entry. For example, "/srv/app" with "isomorphic" requires
     * "/srv/app/isomorphic" to exist. This reads the static config, so it must run after go() has
     * set config.
     */
    private static boolean verifyWebRoot(String webRoot) {
        log.debug("Verifying webroot: " + webRoot);
        webRoot = com.belvenix.io.ISCFile.canonicalizePath(webRoot);

        File webRootDir = new File(webRoot);
        if (!webRootDir.exists() || !webRootDir.isDirectory()) {
            return false;
        } else {
            String markerFileName = com.belvenix.io.ISCFile.canonicalizePath(webRoot + "/" + config.getPath("isomorphicPathRootRelative"));
            File markerFile = new File(markerFileName);
            try {
                markerFile = markerFile.getAbsoluteFile();
            } catch (Exception e) {
                // ignore - keep the unresolved file
            }
            if (!markerFile.exists()) {
                log.error("Can't find marker file for webRoot: " + markerFileName + " for configured/autodetected webRoot - if you moved the 'isomorphic' directory, please set isomorphicPathRootRelative in server.properties to the new location and restart the servlet engine.");
                return false;
            } else {
                return true;
            }
        }
    }

    private static void bindJDBCViaJNDI() {
        String className = "com.belvenix.sql.DBDataSource";
        Class c = null;
        try {
            // The context class loader is tried first, since in a servlet container it can see
            // classes the framework's own loader cannot; plain Class.forName is the fallback.
            c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (Exception e) {
            try {
                c = Class.forName(className);
            } catch (Exception e1) {
                // ignore
           }
        }

        // in devenv, use the mock initial context factory when none is configured
        if (config.getBoolean("devenv", false)) {

            // An explicitly configured factory is never replaced; the mock is set only when none
            // is present.
            String initialContextFactory = System.getProperty("java.naming.factory.initial");
            if (initialContextFactory == null) {
                try {
                    System.setProperty("java.naming.factory.initial","com.belvenix.naming.MockInitialContextFactory");
                } catch (Exception e) {
                    log.warn("Error binding MockInitialContext", e);
                }
            }
        }

        try {
            // bind the configured databases to JNDI as requested
            String defaultPublishPath = config.getString("sql.jndi.publish.path");
            // An empty default path is treated as if it were unset, so databases without their own
            // path are not bound.
            if ("".equals(defaultPublishPath)) defaultPublishPath = null;
            // collect the names of the configured databases
            List dbNames = new ArrayList();
            Config dbConfig = config.getSubtree("sql");
            for (Iterator i = dbConfig.keySet().iterator(); i.hasNext(); ) {
                String key = (String)i.next();
                // Database names are taken from keys ending in ".database.type"; for example,
                // "Mysql.database.type" yields "Mysql". Each name is added only once.
                int index = key.indexOf(".database.type");
                if (index != -1) {
                    String dbName = key.substring(0, index);
                    if (! dbNames.contains(dbName)) dbNames.add(dbName);
                }
            }
            // JNDI publishing happens when at least one database is configured.
            if (dbNames.size() > 0) {
                // also publish the default database under the name "defaultDatabase"
                dbNames.add("defaultDatabase");
                // now publish each one    
                Context ctx = new InitialContext();    
                for (Iterator i = dbNames.iterator(); i.hasNext(); ) {
                    String dbName = (String)i.next();        
                    // A per-database path takes precedence. Otherwise the default path gets the
                    // name appended, so default "jdbc" and database "Mysql" give "jdbc/Mysql".
                    // With neither, that database is skipped.
                    String publishPath = config.getString("sql." + dbName  + ".jndi.publish.path", null);
                    if (publishPath == null) {
                        publishPath = defaultPublishPath;
                        if (publishPath != null) publishPath += "/" + dbName;
                    }
                    if (publishPath != null) {
                        try {
                            com.belvenix.naming.JNDI.createSubcontextPath(ctx, publishPath, true);
                        } catch (javax.naming.NoInitialContextException nic) {
                            // When no initial context factory exists, the mock factory is
                            // installed and the context is rebuilt. The new ctx is kept for the
                            // remaining databases.
                            log.info("No default JNDI initial context factory present. Attempting to use MockInitialContextFactory.");
                            System.setProperty("java.naming.factory.initial","com.belvenix.naming.MockInitialContextFactory");
                            ctx = new InitialContext(); 
                            com.belvenix.naming.JNDI.createSubcontextPath(ctx, publishPath, true);    
                        }
                        Object iscDS = c.newInstance();
                        String dbNameForLookup = dbName;
                        // The "defaultDatabase" entry is given a dbName that points at the
                        // sql.defaultDatabase setting instead of at a database with that literal
                        // name.
                        if ("defaultDatabase".equals(dbName)) dbNameForLookup = "config:sql.defaultDatabase";
                        com.belvenix.util.DataTools.setProperties(com.belvenix.util.DataTools.buildMap("dbName", dbNameForLookup), iscDS);
                        ctx.bind(publishPath, iscDS);
                        log.info("Bound DB " + dbName + " via JNDI at: " + publishPath);
                    }
                }
            }
        } catch (Exception ee) {
            // Any exception here ends the loop, so databases after the failing one are not bound;
            // the error is only logged as a warning.
            log.warn("Failed to populate JNDI context with JDBC connections configured in server.properties", ee);
        }
        
    }


}
