package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;

/**
 * The <code>Config</code> class is a Map of application configuration
 * variables.
 * Variables can reference configuration values defined previously with a kind
 * of Shell-like syntax for variable expansion e.g.
 * 
 * log.directory: ${VAR}/log
 * 
 * ... where VAR was defined previously.
 */
public class Config extends DataTypeMap {

    private static Logger log = new Logger(Config.class.getName());
    /**
     * A <code>List</code> of <code>Map</code>s representing the config files
     * which have been loaded by the <code>ConfigLoader</code>. */
    public static List loadedConfigFiles = new ArrayList();

    protected static volatile Config globalConfig = null;

    public static Config getGlobal(boolean initIfNull) {
        if (globalConfig == null && initIfNull) {
            try {
                // Any load failure is logged and null is returned, so callers of getGlobal() must
                // handle null.
                initGlobalConfig(false);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return globalConfig;
    }
    
    public static Config getGlobal() {
        return getGlobal(true);
    }
        
    public static Object getProperty(String propertyName) {
        return getGlobal().get(propertyName);
    }
    
    /**
     * Loads the configuration.  After reading all config files,
     * looks for all keys of the form system.setProperty.<i>propertyName</i>, and does a 
     * System.setProperty() for all of them.
     * 
     * @throws Exception
     */
    public synchronized static Config initGlobalConfig() throws Exception {
        return initGlobalConfig(true);
    }
    
    /**
     * Load the configuration.
     *
     * @param reloadConfig configuration will only reload if reloadConfig == true or if
     * no configuration has been loaded at all.
     *
     */
    public synchronized static Config initGlobalConfig(boolean reloadConfig) throws Exception {
        // A reload builds a new Config and replaces the static reference only once it has loaded,
        // so callers that kept the old instance keep seeing the old values, and a failed load
        // leaves the previous config in place.
        if (!reloadConfig && globalConfig != null) {
            return globalConfig;
        }
        Config config = new Config();
        new ConfigLoader().loadConfig(config);
        
        // if any properties are defined with keys like system.setProperty.xyz, do a System.setProperty() for 
        // each of those properties
        Config setPropertyMap = config.getSubtree("system.setProperty");        
        for (Iterator i=setPropertyMap.keySet().iterator(); i.hasNext();) {
            String property = (String)i.next();
            String value = (String)setPropertyMap.get(property);
            log.info("Applying system property " + property + ": " + value);
            System.setProperty(property, value);
        }
        return globalConfig = config;
    }    

    public Map getMap() { return map; }

    /**
     * Builds a java Properties object built from all key-value
     * pairs in the provided map.
     *
     * @param map the map to serialize.
     * @return Properties the properties object
     */
    public static Properties buildProperties(Map map) {
        return (Properties) DataTools.mapMerge(map, new Properties());
    }

    
    /**
     * This maps key to its expanded value and holds non-null values only. It is replaced by an
     * empty map on every put, remove, putAll and clear of the backing map, so a value that a
     * reader computed from the old data goes into the dropped map.
     */
    public volatile Map cache = new ConcurrentHashMap();
    

    /**
     * Basic constructor
     *
     */
    public Config() {
        this(new ConcurrentHashMap() );
    }
    /**
     * Constructor which builds a new Config from a pre-existing Map.
     *
     * @param data the Map to use as data store.
     *             The object copies this Map into a Map that calls
     *             clearCache whenever entries are put or removed.
     */
    public Config(Map data){
        // The entries are copied under the source map's lock. Writes through the wrapper clear the
        // expansion cache, because cached values may depend on the changed key.
        synchronized (data) {
            map = new ConcurrentHashMap(data) {    
                public Object remove(Object key) {
                    Object value = get(key);
                    super.remove(key);
                    clearCache();
                    return value;
                }

                public Object put(Object key, Object value) {
                    // The old value is read before the write so the Map contract of returning the
                    // previous value is kept. The read and the write are two separate steps, so
                    // the pair is not atomic.
                    Object oldValue = get(key);
                    super.put(key, value);
                    clearCache();
                    return oldValue;
                }

                public void putAll(Map m) {
                    super.putAll(m);
                    clearCache();
                }
            
                public void clear() {
                    super.clear();
                    clearCache();
                }
            };      
        }  
    }

    /**
     * Clear the cache, forcing recomputation of values which themselves were
     * previously expanded from other stored values.
     */
    public void clearCache(){
        // The check is needed because the constructor copies entries into the backing map, and
        // that can run before this field initializer has been assigned.
        if(cache != null){
            cache = new ConcurrentHashMap();
        }
    }

    public Object get(Object key){
    	return get(key, true);
    }
    
    /**
     * Attempt to retrieve a value for a key.  If the <code>value</code>
     * is a String, then it is passed through the <code>interpolate()
     * method.
     * 
     * The removeBackslashEscapeChars parameter specified if, any backslash-escapes should be processed (eg. \\\$ -> \$).  
     * The general rule is that if you will immediately ask to resolve variables, call with removeBashslashEscapeChars=false.
     * Otherwise, pass true.
     *
     * @param key key to resolve value
     * @param removeBackslashEscapeChars 
     * @return Object object or null if no value for key 
     */
    public Object get(Object key, boolean removeBackslashEscapeChars) {
        if (key == null) {
            return null;
        }

        Object value = null;
        Map cache = this.cache;
           
        // Cache should only contain non-null values
        if (removeBackslashEscapeChars){
        	
            value = cache.get(key);
            
            if (value != null) {
                return value;
            }
        }

        // An interpolation failure is printed and swallowed. The raw or partly expanded value is
        // then returned and cached, and no exception reaches the caller.
        value = super.get(key);

        if (value == null) {
            return value;
        }

        if (value instanceof String) {
            try {
                value = interpolate(value.toString());
                if (removeBackslashEscapeChars) {
                	// Runs only after interpolation, so an escaped "\$" survives the variable
                	// passes and becomes a literal "$". "\${X}" is returned as "${X}".
                	value = REF_ESCAPE_PATTERN.matcher(value.toString()).replaceAll("\\$");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
       
        if (value != null && removeBackslashEscapeChars) {
            cache.put(key, value);
        }

        return value;
    }
   
    
   
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("(?<!\\\\)(?:(?:\\$ENV\\{)|(?:\\$\\{ENV\\:))([^}]+)\\}");
    private static final Pattern VAR_PATTERN = Pattern.compile("(?<!\\\\)\\$\\{([^}]+)\\}");
    private static final Pattern BARE_VAR_PATTERN = Pattern.compile("(?<!\\\\)\\$([\\w.]+)");
    private static final Pattern JNDI_PATTERN = Pattern.compile("(?<!\\\\)jndi\\:([^:]+)\\:([^:]+)?\\:(\\S+)");
    private static final Pattern REF_ESCAPE_PATTERN = Pattern.compile("\\\\\\$");
    
    
    /**
     * Interpolate the value of the String provided according to
     * (mapped) values in this Config.
     * <p>
     * The general idea is to interpolate LAZILY, and only if we are asked for
     * the property.  This is the point where we help a developer out with a
     * useful error message as well.
     * <p>
     * Currently, this method understands these things:
     * <ul>
     *   <li>Environment variable references, e.g. $ENV{NAME} or ${ENV:NAME,default}.
     *   On an undefined variable without a default, throws an exception</li>
     *   <li>References to stored key-value pairs using Shell-like variable 
     *   expansion, e.g. ${VAR}/log or $VAR.  On mismatch, throws an exception</li>
     *   <li>Values prepended with a JNDI directive, such as 
     *   jndi:${ldap.context}:${ldap.key}:${ldap.naming}.  Formatted so that
     *   the values from ldap.context, ldap.key and ldap.naming are retrieved from 
     *   the config object and then plugged into the jndi pattern. On mismatch, 
     *   throws an Exception.
     *   </li>
     * </ul>
     * 
     * @param value the value to interpolate
     * @return the interpolated value
     */
    protected Object interpolate(Object value)  
    throws Exception 
    {     
        if (value instanceof String) {
            return interpolate((String)value);
        } else return value;
        
    }
    protected String interpolate(String value)  
    throws Exception 
    {
        if (value == null) {
            return null;
        }
                
        Matcher matcher = ENV_VAR_PATTERN.matcher(value);
        
        // environment variable expansion
        while (matcher.reset(value).find()) {
            String envRef = matcher.group(1);
            String envVarName = null;
            String defaultValue = null;
            int commaIndex = envRef.indexOf(",");
            if (commaIndex != -1) 
            {
                envVarName = envRef.substring(0, commaIndex).trim();
                defaultValue = envRef.substring(commaIndex + 1).trim();
            } else {
                envVarName = envRef;
            }
            String envVarValue = System.getenv(envVarName);
            if (envVarValue == null && defaultValue != null) {
                envVarValue = defaultValue;
            }
            if (envVarValue == null) {
                throw new Exception("$ENV directive: " + value + " references undefined env var and does not specify a default");
            }
            // quoteReplacement keeps a '$' or '\' inside the substituted text from being read as a
            // group reference by replaceFirst.
            value = matcher.replaceFirst(Matcher.quoteReplacement(envVarValue));
        }
        
        matcher.usePattern(VAR_PATTERN);                                        
       
        // We DO recur on the value retrieved from the Config, and may need to 
        // keep interpolating the value pulled out of the Config when all is said 
        // and done. Thus  the while() instead of if().
        while (matcher.reset(value).find()) {            
            String varName = matcher.group(1);
            // The lookup passes false so backslash escapes in the referenced value stay in place.
            // This keeps an escaped \$ in a nested value from being read as a live reference by a
            // later pass here. That value also skips the cache.
            Object interpolatedValueObj = get(varName,false);
            if (interpolatedValueObj == null) {
                throw new Exception("variable expansion failed for variable: "+ varName);
            } else {
                String interpolatedValue = interpolatedValueObj.toString();
                value = matcher.replaceFirst(Matcher.quoteReplacement(interpolatedValue));
            }                                      
        }

        matcher.usePattern(BARE_VAR_PATTERN);                                        

        // handle bare variable syntax - eg $somevar    
        while (matcher.reset(value).find()) {            
            String varName = matcher.group(1);
            Object interpolatedValueObj = get(varName,false);
            if (interpolatedValueObj == null) {
                throw new Exception("variable expansion failed for variable: "+ varName);
            } else {
                String interpolatedValue = interpolatedValueObj.toString();
                value = matcher.replaceFirst(Matcher.quoteReplacement(interpolatedValue));
            }                                      
        }
                            

        matcher.usePattern(JNDI_PATTERN);
        
        // The JNDI directive is matched last, after all variables are expanded. Its three parts
        // are interpolated again anyway. The middle part is optional, and when it is absent
        // interpolate(null) returns null.
        while (matcher.reset(value).find()) {
            String contextName = interpolate(matcher.group(1));
            String jndiKey = interpolate(matcher.group(2));
            String keyContext = interpolate(matcher.group(3));
                              
            Context ctx = JNDI.bindConfiguredContext(contextName);
            
            String jndiValue = "";
            if (ctx instanceof DirContext) {
                Attributes attrs = ((DirContext)ctx).getAttributes(keyContext, new String[]{jndiKey});
                Attribute attr = null;
                if (attrs != null) {
                    attr = attrs.get(jndiKey);
                }
                    
                if (attrs == null || attr == null) {
                        throw new Exception("unable to resolve jndi reference: " + value +
                        " - lookup failed for key: " + jndiKey);
                }
                    
                // A multi-valued attribute is joined with commas in enumeration order. Values "a"
                // and "b" give "a,b".
                for (NamingEnumeration ne = attr.getAll(); ne.hasMore();) {
                        jndiValue += ne.next().toString();
                        if (ne.hasMore()) {
                            jndiValue += ",";
                        }
                }
            } else {
                throw new Exception("Resolved context type: " + ctx.getClass().getName() + " is not supported.");                
            }
            
            value = matcher.replaceFirst(Matcher.quoteReplacement(jndiValue));           
        }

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
                Attributes attrs = ((DirContext)ctx).getAttributes(keyContext, new String[] { jndiKey });
                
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

    /**
     * Constructs and returns a copy of the entries of this config prefixed by key
     *
     * @param key the prefix
     * @return Config the block
     */
    public Config getConfigBlock(String key) {
        return new Config(DataTools.getPrefixed(key, this));
    }

    /**
     * Constructs and returns a copy of the sub-tree of this config under key
     *
     * @param key the name of the sub-tree
     * @return Config the sub-tree
     */
    public Config getSubtree(String key) {
        // The values are copied as get() of the full key answers them, and the subtree's own get()
        // answers them as they are, so nothing is expanded a second time.
        return new Config(DataTools.getSubtreePrefixed(key, this)) {
            public Object get(Object subKey, boolean removeBackslashEscapeChars) { return map.get(subKey); }
        };
    }

    /**
     * Remove the sub-tree starting at the key supplied.
     *
     * @param key the name of the branch to remove
     */
    public void clearSubtree(String key) {
        DataTools.clearSubtreePrefixed(key, this);
    }

    /**
     * Merge a subtree in to this tree.
     *
     * @param key key to place subtree at
     * @param subTree subtree to merge in
     */
    public void putSubtree(String key, Map subTree) {
        for (Iterator i = subTree.keySet().iterator(); i.hasNext();) {
            String subKey = (String) i.next();
            // Keys are joined with a single dot. Each put clears the cache.
            put(key + "." + subKey, subTree.get(subKey));
        }
    }

    /**
     * Return a representation of this Config as a Properties object.
     *
     * @return the properties object that this Config represents.
     */
    public Properties asProperties() {
        return buildProperties(this);
    }

    /**
     * A key whose value is present, even an empty one, is left as is.
     */
    public void setIfNull(Object key, Object value) {
        if (!containsKey(key)) {
            put(key, value);
        }
    }
    
    /**
     * Interprets the value stored under key.
     * <ul>
     * <li>If it names a loadable class, an instance of that class is returned.  If the
     * instance is an <code>IAutoConfigurable</code>, its public fields are set from the
     * values stored under <i>key</i>.<i>fieldName</i>.</li>
     * <li>Otherwise "true"/"yes" and "false"/"no" give a Boolean, an integer gives an
     * Integer, and anything else is returned as the String itself.</li>
     * </ul>
     *
     * @param key key to look up
     * @return the interpreted value, or null if the key has no value
     */
    public Object getClassInstance(String key) throws Exception {
        // Each call to get() may be served from the cache. The value is first tried as a class
        // name, and only when that lookup throws is it read as a boolean, an integer or a plain
        // string.
        if (get(key) == null) return null;
        Class theClass = null;
        String value = get(key).toString();
        try {
            theClass = Reflection.classForName(value);
        }
        catch (Exception ce) {
                if (value.equals("true") || value.equals("yes")) {
                    return new Boolean(true);
                }
                else if (value.equals("false") || value.equals("no")) {
                    return new Boolean(false);
                }
                else {
                    try {
                        return Integer.valueOf(value);
                    }
                    catch (NumberFormatException e) {
                        return value;
                    }
                }                    
        }

        // A String field receives the text as it is. Other fields are filled by calling this method
        // again, so nested prefixes such as key.field.sub are handled the same way.
        Object classInstance = Reflection.instantiateClass(value);
        if (classInstance instanceof IAutoConfigurable) {
            String configRoot = key;
            ((IAutoConfigurable)classInstance).setConfigPrefix(configRoot);
            Field[] fields = theClass.getFields();                        
            for (int ii = 0; ii < fields.length; ii++) {
                Field field = fields[ii];
                String fieldName = field.getName();
                String configPath = configRoot + "." + fieldName;
                if (get(configPath) != null) {
                    field.set(classInstance, field.getType() == String.class ? get(configPath).toString()
                            : getClassInstance(configPath));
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

    /**
     * Trims strings before returning
     */
    public String getString(Object key, String defaultValue) {
    	// Trailing spaces after a value in a properties file would otherwise be part of the value.
    	String s = super.getString(key, defaultValue);
        //needed below to trip off whitespace that can get in there by a user adding a space after their key value pair
        if (s != null) {
            s = s.trim();
        }
    	return s;
    }
    
    /**
     * Gets a string from the configuration, and also canonicalizes the path so it's good to use as a file path.
     *
     * @param key    key to look up
     */
    public String getPath(String key) {
        return getPath(key, null);
    }
    
    /**
     * Gets a string from the configuration, and canonicalizes the path so it's good to use as a file path.
     *
     * @param key    key to look up
     * @param defaultValue default value to use if the key has no value in the configuration
     */
    public String getPath(String key, String defaultValue) 
    {
        Map cache = this.cache;
        String value = getString(key, defaultValue);
        if (value == null) return value;
    	// The canonical path of a configured key is written into the cache under the raw key. Later
    	// get(key) calls return the canonical form until the next write clears the cache. A default
    	// is not cached, so it is not taken for a configured value.
    	value = ISCFile.canonicalizePath(value);
        // replace the string in the cache, if any is there
        if (containsKey(key)) cache.put(key, value);
        return value;
    }

    /**
     * Deletes the specified properties from all loaded config files.
     *
     * @param properties list of properties to delete.
     * @see ConfigLoader
     * @throws Exception
     */
    public static void deleteProperties(List properties) 
    throws Exception {
        if (properties == null) {
            return;
        }
        for (Iterator i = properties.iterator(); i.hasNext();) {
            String key = (String) i.next();
            deleteProperty(key);
        }
    }

    /**
     * Removes this property from all loaded config files
     * 
     * @param key property name.
     */
    public static void deleteProperty(String key) throws Exception {
        Config.persistProperty(key, null);
    }

    /**
     * Deletes the specified properties from a particular properties
     * file.
     *
     * @param properties list of properties to delete.
     * @param propertyFile filename to delete properties from
     * @throws Exception
     */
    public static void deleteProperties(List properties, String propertyFile)
    throws Exception {
        if (properties == null) {
            return;
        }
        for (Iterator i = properties.iterator(); i.hasNext();) {
            String key = (String) i.next();
            deleteProperty(key, propertyFile);
        }
    }

    /**
     * Deletes a property from a particular file.
     * @param key property name to delete.
     * @param propertyFile filename to delete property from.
     * @throws Exception 
     */
    public static void deleteProperty(String key, String propertyFile)
        throws Exception {
        Config.persistProperty(key, null, propertyFile);
    }

    /**
     * Persists these properties to a particular file.  Null values are deleted.
     *
     * @param properties map of properties to persist
     * @param propertyFile filename to persist properties to
     */
    public static void persistProperties(Map properties, String propertyFile)
    throws Exception {
        if (properties == null) {
            return;
        }
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) {
                Config.persistProperty(key, null, propertyFile);
            } else {
            Config.persistProperty(key, value.toString(), propertyFile);
            }
        }
    }

    /**
     * Persists these properties to all loaded config files.  Null values are deleted.
     *
     * @param properties map of properties to persist
     * @see ConfigLoader
     */
    public static void persistProperties(Map properties) throws Exception {
        if (properties == null) {
            return;
        }
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) {
                Config.persistProperty(key, null);
            } else {
                Config.persistProperty(key, value.toString());
            }
        }
    }    

    /**
     * Persists the property to all loaded config files.
     *
     * @param key key to persist value for
     * @param value the value to persist
     * @see ConfigLoader
     */
    public static void persistProperty(String key, String value)
    throws Exception {
        // Each loaded file is resolved and rewritten in turn. A failure stops the loop, and the
        // files already written stay changed.
        for (Iterator i = loadedConfigFiles.iterator(); i.hasNext();) {   
            Map configData = (Map)i.next();
            String filename = (String)configData.get("filename");
            persistProperty(key, value, filename);
        }
    }


    /**
     * Writes a property into a config file as a "key: value" line.  The file is
     * created if it does not exist.  A null value removes the property.
     *
     * @param key key value to write
     * @param value value to write
     * @param propertyFile the file to write in or create.  Example
     * entry looks like "sc_config.properties".
     * @throws Exception
     */
    public static void persistProperty(String key, String value, String propertyFile) throws Exception {
            
        // Called even when key or file is null. This may trigger a config load.
        Config config = Config.getGlobal();  
            
        if (key == null) {
            return;
        }

        if (propertyFile == null) {
            return;
        }
        
        String logContext = "property '" + key + "' with value: " + value + " to file: " + propertyFile;

        log.debug("Going to write " + logContext);

        if (DataTools.pathIsRelative(propertyFile)) {
            if (config.getBoolean("devenv", false)) {
                propertyFile = config.getPath("webRoot") + "/isomorphicConfig/" + propertyFile;
            } else {
                propertyFile = config.getPath("webRoot") + "/WEB-INF/classes/" + propertyFile;
            }
        }
         
        // Files inside the deployed container cannot be written to
        if (DataTools.isContainerIOPath(propertyFile)) {
            throw new Exception("Unable to persist " + logContext + " because SmartClient is running in " +
                                "containerIO mode (WAR deployment, no direct filesystem access).  " +
                                "To fix this, set the webRoot variable in your " +
                                "server.properties if possible.");
        }
            
        File theFile = new File(propertyFile);

        if (!theFile.exists()) {
            boolean created = theFile.createNewFile();
            if (!created) {
                throw new Exception("Unable to persist " + logContext + " because " +
                        propertyFile + " does not exist and creating new file at that location failed.");
            }
        }
        
        InputStream is = null;
        OutputStream os = null;
        PrintStream ps = null;

        try {
            is = new FileInputStream(theFile);
            // The same file is read while the atomic stream writes, so the new content must be
            // written in full before the close replaces the file.
            os = new AtomicFileOutputStream(theFile);
            ps = new PrintStream(os);
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
            String line = null;
            // We try to replace a property rather than just drop on a new value
            // at the end of the properties file.  Otherwise, we're risking having
            // lots of duplicate properties in a config file if someone is, for example,
            // messing with a property at runtime.
            boolean replacedInline = false; 
            while((line = reader.readLine()) != null){
                // A line is the property if it starts with exactly this key followed by ':' or '='.
                // The first such line is replaced and any later one dropped.
                Matcher matcher = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*[:=]").matcher(line);
                if (matcher.lookingAt()) {
                    if (value != null && !replacedInline) {
                        ps.println(key + ": " + value);
                    }                    
                    replacedInline = true;
                } else {
                    ps.println(line);
                }
            }

            // When no line held the key, the property is appended at the end. A null value then
            // changes nothing.
            if (!replacedInline && value != null) {
                ps.println(key + ": " + value);
            }
            
            // PrintStream keeps write errors to itself; the close replaces the file and throws
            // when that fails.
            if (ps.checkError()) {
                throw new IOException("Unable to write " + propertyFile);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            log.warn("Unable to persist property '" + key + "' with value: " + value + " to propertyFile: " + 
                     propertyFile, e);
            // the original file is left as it was
            if (os != null) ((AtomicFileOutputStream) os).discard();
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e){
                    
                }
            }
            
            // os is closed even if PrintStream creation failed. If FileInputStream itself failed,
            // os is null, and the resulting exception is swallowed here.
            try {
                os.close();
            } catch (Exception e){
                
            }
        }
            
    }


    protected static class PathExpansionVariable {
        
        protected String variable;
        protected String expansion;
        
        PathExpansionVariable(String variable, String pathExpansion) {
            if (variable == null) {
                throw new IllegalArgumentException("Must supply a non-null variable to be expanded");
            }
            
            if (pathExpansion == null) {
                pathExpansion = "";
            }
            
            this.variable = variable;
            this.expansion = pathExpansion;            
        }
        
        protected String expand(String path) {
            // Replaces every occurrence and leaves the path unchanged when the variable is absent.
            return StringUtils.replace(path, variable, expansion);
        }
        
        protected String contract(String path) {
            // An empty expansion would insert the variable between every character. Empty entries
            // sort last but are still applied.
            return StringUtils.replace(path, expansion, variable);
        }
    }

    
    
    private static PathExpansionVariable[] pathExpansionVariables = null;
    
    public synchronized static PathExpansionVariable[] getPathExpansionVariables() {
        // Built once from globalConfig, which must already be loaded. Later changes to webRoot and
        // the other paths are not picked up. A missing key gives an empty expansion.
        if (pathExpansionVariables == null) {        
            pathExpansionVariables = new PathExpansionVariable[] {
                    new PathExpansionVariable("[WEBROOT]", globalConfig.getPath("webRoot")),
                    new PathExpansionVariable("[SCROOT]", globalConfig.getPath("isomorphicDir")),
                    new PathExpansionVariable("[SHAREDDS]", globalConfig.getPath("project.datasources")),
                    new PathExpansionVariable("[SHAREDAPPS]", globalConfig.getPath("project.apps")),
                    new PathExpansionVariable("[VBWORKSPACE]", globalConfig.getPath("workspaceDir")),
                    new PathExpansionVariable("[TOOLS]", globalConfig.getPath("toolsDir"))
                    
            };
            
            // longest expansions first, so contraction prefers the most specific variable
            Arrays.sort(pathExpansionVariables, new Comparator<PathExpansionVariable>() {
                // Contraction prefers the longest expansion first. A path under the tools
                // directory inside the web root becomes "[TOOLS]/x" rather than
                // "[WEBROOT]/tools/x".
                public int compare (Config.PathExpansionVariable o1,Config.PathExpansionVariable o2) {
                    int length1 = o1.expansion.length();
                    int length2 = o2.expansion.length();
                    
                    if (length1 > length2) {
                        return -1;
                    } else if (length1 == length2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }); 
        }
        
        return pathExpansionVariables;
    }
    
    /**
     * Expand uses of variables like [WEBROOT] and [TOOLS] to absolute path.
     */
    public static String expandPathVariables(String path) {              
        return expandPathVariables(path,false);
    }
    
    /**
     * Expand uses of variables like [WEBROOT] and [TOOLS] to absolute path.
     * and optionally remove the webroot path e.g. [WEBROOT]/bin/Starter -> /bin/Starter
     */
    public static String expandPathVariables(String path,boolean removeWebroot){
        return expandPathVariables(path, removeWebroot, false); 
    }
    
    /**
     * Expand uses of variables like [WEBROOT] and [TOOLS] to absolute path.
     * and optionally remove the webroot path e.g. [WEBROOT]/bin/Starter -> /bin/Starter
     *
     * dontAddWebroot is ignored when removeWebroot is set.
     */
    public static String expandPathVariables(String path,boolean removeWebroot, boolean dontAddWebroot){          
        if (path == null) {
            return path;
        }
        
        String webroot = globalConfig.getPath("webRoot");
            
        PathExpansionVariable[] pathExpansionVariables = getPathExpansionVariables();
        for (PathExpansionVariable variable : pathExpansionVariables) {
            path = variable.expand(path);
        }            
        
        if(removeWebroot){
            // Every occurrence of webroot is removed, not only a leading one.
            path = StringUtils.replace(path, webroot, "");
        } else if (!dontAddWebroot && !path.startsWith(webroot)) {
            path = webroot + "/" + path; 
        } 
        
        return path;
    }
    
    /**
     * Return an absolute path equivalent using variables like [WEBROOT] and [TOOLS].
     * Converse of expandPathVariables.
     */
    public static String contractPathVariables(String path) {
        if (path == null) {
            return path;
        }
        
        PathExpansionVariable[] pathExpansionVariables = getPathExpansionVariables();
        for (PathExpansionVariable variable : pathExpansionVariables) {
            path = variable.contract(path);
        }        
        
        return path;
    }
    
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    
    /**
    * Return a Charset object representing "UTF-8" charset
    */
    public static Charset defaultCharset() {
        return UTF_8;
    }
}
