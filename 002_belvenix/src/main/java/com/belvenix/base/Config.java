package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;

import isc.org.apache.oro.text.perl.Perl5Util;
import isc.org.apache.oro.text.regex.Perl5Compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang.StringUtils;

/**
 *
 * A Config object is a Map that allows you to conveniently get at configuration 
 * information via the application properties files.
 * 
 */

public class Config extends DataTypeMap {

    private static Logger log = new Logger(Config.class.getName());

	public static List loadedConfigFiles = new ArrayList();
	protected static Config globalConfig = null;
    
    static public Config getGlobal(boolean initIfNull) {

        // If initialization fails, the error is logged and null is returned. getProperty would
        // then throw a NullPointerException.
        if (globalConfig == null && initIfNull == true) {
            try {
                initGlobalConfig(false);
            } catch(Exception e) { log.error(e); }
        }
        return globalConfig;
        
    }

    static public Config getGlobal() {
        return getGlobal(true);
    }
    
    /**
     * getProperty is shorthand for getGlobal.get (propertyName). It returns the 
     * value of the specified config property.  
     */
    static public Object getProperty (String propertyName) {
        return getGlobal().get (propertyName);
    }
    
    public static synchronized Config initGlobalConfig () throws Exception {
        return initGlobalConfig(true);
    }

    public static synchronized Config initGlobalConfig (boolean reloadConfig) 
        throws Exception{
		
            // This method is synchronized so that two threads can't both build the global config.
            // getGlobal reads globalConfig without the lock and can see null until this finishes.
            // Reloading swaps in a new instance, and holders of the old one keep stale data.
            if (reloadConfig == false && globalConfig != null) { return globalConfig; }

            globalConfig = new Config();
            ConfigLoader loader = new ConfigLoader ();
            loader.loadConfig(globalConfig);
            return globalConfig;
    }
    
    public Map getMap() { return map; }
    
    // Convert specified map into a java.util.Properties instance
    static public Properties buildProperties (Map map) {
        return (Properties) DataTools.mapMerge(map, new Properties());
    }
    
    public Config() {
        this(new ConcurrentHashMap());
    }
    
    public Config(Map data) {
        
        if (data instanceof Config) {
            // Wrapping another Config shares its live map rather than copying it. Writes through
            // either object are therefore seen by both, but each object keeps its own cache.
            map = ((Config)data).getMap();
        } else {
            synchronized(data) {
                // The wrapped map empties this Config's whole cache on every write, since any key
                // may feed into other keys' interpolated values. The copy is taken while holding
                // the source's monitor so that a synchronized source cannot change in the middle
                // of the copy.
                map = new ConcurrentHashMap(data) {
                    /* Intercept the methods that might change the data underlying our cache.
                     * Every change blows away the cache completely.
                     */
                    public Object remove(Object key) {
                        Object result = get(key);
                        super.remove(key);
                        clearCache();
                        return result;
                    }
                    public Object put(Object key, Object value) {
                        Object oldValue = get(key);
                        super.put(key, value);
                        clearCache();
                        return oldValue;
                    }
                    public void putAll(Map map) {
                        super.putAll(map);
                        clearCache();
                    }
                    public void clear() {
                        super.clear();
                        clearCache();
                    }
                };
            }
        }
    }

    /**
     * This holds interpolated values keyed like the map. Writes through the wrapped map clear it.
     * getPath also stores canonicalized paths here, which replace the interpolated entry.
     */
    public Map cache = new ConcurrentHashMap();
    public void clearCache() {
        if (cache != null) { cache.clear(); }
    }
    

    public Object get(Object key) {
        // Cache hit check
        if (key == null) { return null; }
        // A hit returns the value already interpolated. A cached value is never null, because null
        // results are returned before the put below and so are looked up again every time.
        Object value = cache.get(key);
        if (value != null) { return value; }

        // No cache hit
        value = super.get(key);
        if (value == null) { return value; }

        // Perform recursive substitution if specified value looks like it needs it
        if (value instanceof String) {
            try {
                // If interpolation fails, the raw uninterpolated string is cached and returned.
                // The error is only printed and does not propagate.
                value = interpolate(value.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cache the interpolated value
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    protected Object interpolate(Object value) throws Exception {
        if (value instanceof String) {
            return interpolate((String)value);
        } else {
            return value;
        }
    }

    protected String interpolate(String value) throws Exception {
        if (value == null) { return null; }

        // See if we need to do any substitutions
        Perl5Util regex = new Perl5Util();

        String preMatch, match, postMatch;
        // Handle '$ENV{VAR_NAME}' and '${ENV:VAR_NAME}' environment variable specifier(s)
        while (regex.match("m#(.*[^\\\\]|^)((\\$ENV\\{)|(\\$\\{ENV:))(.*?)\\}(.*)#", value)) {
            preMatch = regex.group(1);
            match = regex.group(5);
            postMatch = regex.group(6);
            // Group 1 can be null when the alternative ^ matched, so it is replaced with "" and
            // "null" never ends up in the value. An env value that holds ${...} is expanded again
            // by interpolateEnvironmentVariable before it is spliced in.
            value = (preMatch == null ? "" : preMatch)
                    + interpolateEnvironmentVariable(match)
                    + postMatch;
        }
        
        // Handle '${VAR_NAME}' value specifier(s)
        while (regex.match("m#(.*[^\\\\]|^)\\$\\{(.*?)\\}(.*)#", value)) {
            preMatch = regex.group(1);
            match = regex.group(2);
            postMatch = regex.group(3);
            value = (preMatch == null ? "" : preMatch)
                    + interpolateVariable(match)
                    + postMatch;
        }
        // Handle '$VAR_NAME' value specifier(s)
        while (regex.match("m#(.*[^\\\\]|^)\\$(.*)#", value)) {
            preMatch = regex.group(1);
            match = regex.group(2);
            value = (preMatch == null ? "" : preMatch)
                    + interpolateVariable(match);
        }

        // Escaped dollars become literal only here, after all three passes, because the passes
        // rely on the backslash to skip them. For example, "cost \$5" ends up as "cost $5".
        value = regex.substitute("s'\\\\\\$'\\$'g", value);
        return value;
    }

    protected String interpolateVariable(String variable) throws Exception {

        // See if we need to do any substitutions
        Perl5Util regex = new Perl5Util();

        String theValue;

        // jndi:context:key:keyContext lookup directive
        if (regex.match("m#jndi\\:([^:]+):([^:]+)?:(\\S+)#", variable)) {
            String contextName = interpolate(regex.group(1));
            String jndiKey = interpolate(regex.group(2));
            String keyContext = interpolate(regex.group(3));

            Context ctx = JNDI.bindConfiguredContext(contextName);
            String interpolatedValue = "";

            if (ctx instanceof DirContext) {
                Attributes attrs;
                attrs = ((DirContext)ctx).getAttributes(keyContext, new String[] { jndiKey });
                
                Attribute attr = null;
                if (attrs != null) {
                    attr = attrs.get(jndiKey);
                }
                
                if (attrs == null || attr == null) {
                    throw new Exception("unable to resolve config variable: " + variable +
                                        " - lookup failed for key: " + jndiKey);
                }
                
                // Multi-valued attributes are joined with commas, for example two values a and b
                // give "a,b".
                NamingEnumeration ne = attr.getAll();
                while (ne.hasMore()) {
                    interpolatedValue += ne.next().toString();
                    if (ne.hasMore()) {
                        interpolatedValue += ",";
                    }
                }
            } else {
                throw new Exception("Resolved context type: " + ctx.getClass().getName() +
                        " is not supported.");
            }
            
            // Single quotes are escaped because the value is then used as the replacement text of
            // an s'...'...' substitution, where an unescaped quote would end the expression early.
            if (interpolatedValue.indexOf("'") != -1) {
                interpolatedValue = regex.substitute("s/'/\\\\'/g", interpolatedValue);
            }
            
            // Replace this jndi directive with the looked-up value
            variable = regex.substitute("s'jndi\\:([^:]+):([^:]+)?:(\\S+)'" + interpolatedValue + "'", variable);
            
        } else if (regex.match("m#([\\w.]+)#", variable)) {
            // we're dealing with a property expansion
            String variableName = regex.group(1);

            // Property lookups go through get(), so the referenced value is itself interpolated
            // and cached. A missing key is an error, not an empty string.
            Object interpolatedValue = get(variableName);
            if (interpolatedValue == null) {
                throw new Exception("variable expansion failed for variable: "
                                    + variableName);
            }
            
            theValue = interpolatedValue.toString();
            if (theValue.indexOf("'") != -1) {
                theValue = regex.substitute("s/'/\\\\'/g", theValue);
            }
            
            // Replace instances of this variable name with the interpolated value
            variable = regex.substitute("s'[\\w.]+'"
                                + theValue + "'", variable);
            
        } else {
            
            throw new Exception("found variable expansion for directive '" +
                                variable + "'" + "but I'm unable to match the "
                                + "characters following as a legitimate "
                                + "variable name. " + "Acceptable variable names "
                                + "must match [a-zA-Z_0-9].");
        }
        
        return variable;
    }

    /** Given <code>$ENV{HOME}</code>, substitute the value of the <code>HOME</code> environment variable. */
    private String interpolateEnvironmentVariable(String value) throws Exception {
        String envVarName = value;
        String defaultValue = null;
        
        // If there is a default value specified trim that off for the envVarName
        int commaIndex = value.indexOf(",");
        if (commaIndex != -1) {
            envVarName = value.substring(0, commaIndex).trim();
            defaultValue = value.substring(commaIndex + 1).trim();
        }

        String envVarValue = System.getenv(envVarName);
        if (envVarValue == null && defaultValue != null) {
            envVarValue = defaultValue;
        }

        if (envVarValue == null) {
            throw new Exception("$ENV directive: " + value + 
                                " references undefined env var and does not specify a default");
        }
        return interpolate(envVarValue);
    }
    
    public Config getConfigBlock(String key) {
        return new Config(DataTools.getPrefixed(key, this));
    }

    public Config getSubtree(String key) {
        return new Config(DataTools.getSubtreePrefixed(key, this));
    }

    public void clearSubtree(String key) {
        DataTools.clearSubtreePrefixed(key,this);
    }

    public Properties asProperties() {
        return Config.buildProperties (this);
    }

    public void setIfNull(Object key, Object value) {
        if (!containsKey(key)) {
            put(key, value);
        }
    }
    
    public Object getClassInstance(String key) throws Exception {

        // If the value names no loadable class, it is coerced instead: true/yes and false/no
        // become Boolean, integer text becomes Integer, and anything else stays as the raw string.
        if (get(key) == null) { return null; }
        
        Class theClass = null;
        
        String value = get(key).toString();

        try {
            theClass = Reflection.classForName(value);
            
        } catch (Exception ce) {
            if (value.equals("true") || value.equals("yes")) {
                return new Boolean(true);
            } else if (value.equals("false") || value.equals("no")) {
                return new Boolean(false);
            } else {
                // Assume it's not a class - it's a regular string configuration value.
                // try to convert to an integer
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException nfe) {
                    return value;
                }
            }
        }
        Object classInstance = Reflection.instantiateClass(value);
        
        // Class is an autoconfigurable one - instantiate and configure recursively
        if (classInstance instanceof IAutoConfigurable) {
            
            String configRoot = null;    
            configRoot = key;

            // Inspect the public fields of the class - for any fields whose value
            // we can infer from the config, set it
            
            Field fields[] = theClass.getFields();
            
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // must be of form ("key.fieldName")
                String configPath = configRoot + "." + field.getName();
                
                if (get(configPath) != null) {
                    field.set(classInstance, getClassInstance(configPath));
                }
            }
        }
        
        return classInstance;
        
    }

    public Object put(Object key, Object value) {
        return super.put(key, value);
    }

    public void putAll(Map map) {
        super.putAll(map);
    }

    public String getString(Object key, String defaultValue) {
        String s = super.getString(key, defaultValue);
        // Values are trimmed because property files often carry trailing whitespace.
        if (s != null) s = s.trim();
        return s;
    }

    public String getPath(String key) {
        return getPath(key, null);
    }

    /** Similar to getString(), but clean the path using ISCFile.canonicalizePath() */
    public String getPath(String key, String defaultValue) {
        String value = getString(key, defaultValue);

        if (value == null) return value;

        value = ISCFile.canonicalizePath(value);
        // The canonical path is cached under the plain key. From then on get(key) returns the
        // canonicalized form until the next write.
        cache.put(key, value);
        return value;
    }

    /**
     * Delete a list of properties from all loaded config files.  
     * Same as {@link #persistProperties}, but for deleting
     */
    public static void deleteProperties (List properties) throws Exception {
        if (properties == null) return;
        Iterator i = properties.iterator();
        while (i.hasNext()) {
            Config.deleteProperty((String) i.next());
        }
    }

    /**
     * Delete a single property from all loaded config files
     */
    public static void deleteProperty (String key) throws Exception {
        persistProperty(key, null);
    }

    /**
     * Delete a series of properties from a specified config file. 
     */
    public static void deleteProperties (List properties, String propertyFile) throws Exception {
        if (properties == null) return;
        Iterator i = properties.iterator();
        while (i.hasNext()) {            
            Config.deleteProperty((String) i.next(), propertyFile);
        }
    }

    /**
     * Delete a single property from a specified config file. 
     */
    public static void deleteProperty (String key, String propertyFile) throws Exception {
        persistProperty (key, null, propertyFile);
    }

    /**
     * Given a map of properties, write every key/value pair as a 
     * configuration directive to the specified properties file.  
     * Will perform a replacement of existing values where found.
     */
    public static void persistProperties (Map properties, String propertyFile) 
    throws Exception {
        if (properties == null) return;
        Iterator i = properties.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) {
                persistProperty(key, null, propertyFile);
            } else {
                persistProperty(key, value.toString(), propertyFile);
            }
        }
    }
    
    /**
     * Mod of {@link #persistProperties(java.util.Map, java.lang.String) persistProperties} for
     * cases where we want to write a series of properties to all .properties files
     */
    public static void persistProperties (Map properties) throws Exception {
        if (properties == null) return;
        Iterator i = properties.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) {
                persistProperty(key, null);
            } else {
                persistProperty(key, value.toString());
            }
        }
    }
    
    /**
     * Mod of {@link #persistProperty(java.lang.String, java.lang.String, java.lang.String) persistProperty} for
     * cases where we want to write a property to all .properties files
     */
    public static void persistProperty (String key, String value) throws Exception {

        // A null value, which reaches here through deleteProperty, removes the key from every
        // loaded file. Each entry is expected to carry its path under "filename". An entry without
        // one is skipped by the null check in the three-argument overload.
        Iterator i = loadedConfigFiles.iterator();

        while (i.hasNext()) {
            Map configData = (Map)i.next();
            
            String filename = (String) configData.get("filename");
            persistProperty(key, value, filename);
        }
    }
    
    
    /**
     * Given a key / value pair, write this as a configuration directive to the specified
     * properties file.  Performs a replacement of existing values where found.
     * A null value will imply removal of the property from the file.
     */
    public static void persistProperty (String key, String value, String propertyFile)
            throws Exception
    {
        Config config = getGlobal();

        if (key == null) {
            return;
        }

        if (propertyFile == null) { return; }
        
        String logContext = "property '" + key + "' with value: " + value
                    + " to file: " + propertyFile;
        log.debug("Going to write " + logContext);
        
        // Relative names are resolved against webRoot. In the dev environment that means
        // isomorphicConfig, otherwise WEB-INF/classes.
        if (DataTools.pathIsRelative(propertyFile)) {
            if (config.getBoolean("devenv", false)) {
                propertyFile = config.getPath("webRoot") + "/isomorphicConfig/"
                        + propertyFile;
            } else {
                propertyFile = config.getPath("webRoot") + "/WEB-INF/classes/"
                        + propertyFile;
            }
        }

        // WAR-mode w/ JAR deployment - i.e. no filesystem access
        if (DataTools.isContainerIOPath(propertyFile)) {
            throw new Exception("Unable to persist " + logContext
                    + " because SmartClient is running in containerIO mode (WAR"
                    + " deployment, no direct filesystem access)."
                    + "  To fix this, set "
                    + "the webRoot variable in your server.properties if possible.");
        }

        File theFile = new File(propertyFile);

        if (!theFile.exists()) {
            boolean created = theFile.createNewFile();
            if (!created) {
                throw new Exception("Unable to persist " + logContext
                        + " because " + propertyFile + " does not exist"
                        + " and creating new file at that location failed.");
            }
        }

                
        InputStream is = null;
        OutputStream os = null;
        PrintStream ps = null;
        
        try {
            is = new FileInputStream(theFile);
            // The file is read and rewritten at the same time. AtomicFileOutputStream is relied on
            // to leave the file on disk unchanged until the output is closed, so the reader still
            // sees the original lines.
            os = new AtomicFileOutputStream(theFile);

            ps = new PrintStream(os);
            
            // handle line reading
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
            
            String line = null;
            Perl5Util regex = new Perl5Util();
            // whether we encountered an existing reference to the property
            // with this name
            boolean replacedInline = false;
            while ( (line = reader.readLine()) != null) {
                
                // Only "key:" lines, with optional spaces before the colon, are recognized.
                // "key=value" lines and indented lines are copied through untouched. Every
                // matching line is replaced, or dropped when value is null, so duplicates collapse
                // into repeated copies of the new line.
                if (regex.match("m/^" + Perl5Compiler.quotemeta(key) +
                        "(\\s*):/", line)) {
                    
                    replacedInline = true;
                    
                    if (value != null) { ps.println (key + ": " + value); }
                } else {
                    ps.println (line);
                }
            }
            
            // If the key was not found, it is appended at the end of the file. Deleting a key that
            // is absent leaves the file as it was.
            if (replacedInline == false && value != null) {
                ps.println (key + ": " + value);
            }
        } catch (Exception e) {
            log.warn("Unable to persist property '" + key
                    + "' with value: " + value
                    + " to propertyFile: " + propertyFile,
                    e);
            throw e;
            
        } finally {
            if (is != null) { try { is.close(); } catch (Exception e) { } }           
            // The reader is closed first, then ps, which also closes os. The last close covers the
            // case where ps was never created.
            if (ps != null) { try { ps.close(); } catch (Exception e) { } }
            try { os.close(); } catch (Exception e) { }            
        }
    }

    public static String expandPathVariables(String path) {
        return expandPathVariables(path, false);
    }

    public static String expandPathVariables(String path, boolean removeWebroot) {
        return expandPathVariables(path, removeWebroot, false);
    }

    public static String expandPathVariables(String path, boolean removeWebroot, boolean dontAddWebroot) {
        if (path == null) return path;
        // Each expansion uses the values cached on first use. If webRoot changes afterwards, they
        // are stale. removeWebroot strips every occurrence of webRoot, not just a leading one.
        String webroot = globalConfig.getPath("webRoot");
        for (PathExpansionVariable variable : getPathExpansionVariables()) {
            path = variable.expand(path);
        }
        if (removeWebroot) {
            path = StringUtils.replace(path, webroot, "");
        } else if (!dontAddWebroot && !path.startsWith(webroot)) {
            path = webroot + "/" + path;
        }
        return path;
    }

    public static String contractPathVariables(String path) {
        if (path == null) return path;
        for (PathExpansionVariable variable : getPathExpansionVariables()) {
            path = variable.contract(path);
        }
        return path;
    }

    protected static class PathExpansionVariable {
        protected String variable;
        protected String expansion;

        PathExpansionVariable(String variable, String expansion) {
            if (variable == null) {
                throw new IllegalArgumentException("Must supply a non-null variable to be expanded");
            }
            // A missing configured path expands to "". Contracting with an empty expansion is a
            // no-op in StringUtils.replace.
            if (expansion == null) expansion = "";
            this.variable = variable;
            this.expansion = expansion;
        }

        protected String expand(String path) {
            return StringUtils.replace(path, variable, expansion);
        }

        protected String contract(String path) {
            return StringUtils.replace(path, expansion, variable);
        }
    }

    private static PathExpansionVariable[] pathExpansionVariables = null;

    public static synchronized PathExpansionVariable[] getPathExpansionVariables() {
        if (pathExpansionVariables == null) {
            pathExpansionVariables = new PathExpansionVariable[] {
                new PathExpansionVariable("[WEBROOT]", globalConfig.getPath("webRoot")),
                new PathExpansionVariable("[SCROOT]", globalConfig.getPath("isomorphicDir")),
                new PathExpansionVariable("[SHAREDDS]", globalConfig.getPath("project.datasources")),
                new PathExpansionVariable("[SHAREDAPPS]", globalConfig.getPath("project.apps")),
                new PathExpansionVariable("[VBWORKSPACE]", globalConfig.getPath("workspaceDir")),
                new PathExpansionVariable("[TOOLS]", globalConfig.getPath("toolsDir"))
            };
            

            // Longest expansions first, so the most specific path wins
            Arrays.sort(pathExpansionVariables, new Comparator<PathExpansionVariable>() {
                public int compare(PathExpansionVariable o1, PathExpansionVariable o2) {
                    int length1 = o1.expansion.length();
                    int length2 = o2.expansion.length();
                    if (length1 > length2) return -1;
                    if (length1 == length2) return 0;
                    return 1;
                }
            });
        }
        return pathExpansionVariables;
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static Charset defaultCharset() {
        return UTF_8;
    }
}
