/*
 * Builds the framework configuration by reading a fixed sequence of properties files into a shared
 * Config and recording each file it loads. loadConfig sets the order and calls loadAndMerge once
 * per file and location. loadAndMerge finds the file, parses it either with java.util.Properties
 * or with its own line parser (built on readSplitLine and Perl5 regexes), passes the result to
 * DataTools.mapMerge with the accumulator, and appends a description to Config.loadedConfigFiles.
 * A missing file is reported by an exception, which loadConfig catches to make most files optional
 * and to try fallback locations. Values merged from earlier files, such as webRoot, decide where
 * later files are searched for, and system properties are applied last.
 */
package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.LinkedMap;

/**
 * This class is used by the Config class to load configuration files.
 * It provides utility methods for loading properties file and a default implementation
 * to load framework.properties, server.properties, devenv.(framework.).properties files
 * in that order.
 * Implements IConfigLoader
 */
public class ConfigLoader implements IConfigLoader {

    private static Logger log = new Logger(ConfigLoader.class.getName());

    // names of the configuration files, in load order
    public static String framework = "framework.properties";

    public static String frameworkDevenv = "devenv.framework.properties";

    public static String project = "project.properties";

    public static String devenv = "devenv.properties";

    public static String interfaces = "isc_interfaces.properties";

    public static String server = "server.properties";

    protected static ClassLoader ourClassLoader = Config.class.getClassLoader();

    /**
     * Logs the load attempt and uses the line parser rather than java.util.Properties; it throws
     * if the file is absent.
     */
    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator) throws Exception {
        loadAndMerge(fileName, fileLocation, accumulator, false, false);
    }

    // reads one logical line, joining physical lines that end with a backslash
    private static String readSplitLine (BufferedReader reader, StringBuilder sb) throws IOException {
        // Without a trailing backslash the line is returned unchanged, including null at end of
        // input.
        String line = reader.readLine();
        if (line != null && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
            sb.setLength(0);
            sb.append(line, 0, line.length()-1);

            // Continuation stops at the first line that is empty or has no trailing backslash;
            // that line is appended whole. For example, "a=1\" followed by "2" gives "a=12".
            while((line = reader.readLine()) != null && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                sb.append(line, 0, line.length()-1);
            }
            // The input ended while a continuation was still open, so whatever was collected is
            // returned; a lone "\" on the final line collects nothing and yields null, which ends
            // the caller's read loop.
            if (line == null) {
                if (sb.length() == 0) return null;
                return sb.toString();
            } else  {
                return sb.append(line).toString();
            }
        }
        return line;
    }

    /**
     * The location is either the literal "CLASSPATH" (resolved through the class loader), an empty
     * string (fileName used as the path itself), or a directory that is joined to fileName with
     * "/". A missing file raises an exception instead of returning quietly, because loadConfig
     * relies on that to move to its next fallback.
     */
    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator, boolean suppressLog, boolean useJavaPropertyLoader) throws Exception {
        if (fileLocation == null) fileLocation = "";
        if (!suppressLog) log.info("Attempting to load " + fileName + " from " + fileLocation);
        InputStream is = null;
        // used to record the full path to the loaded file
        String loadedFromLocation = fileLocation;
        String loadedFilename = fileName;

        ISCFile file=null;
        if (fileLocation.equals("CLASSPATH")) {
            file = ISCFile.newInstance(DataTools.resourceFromClassLoader(fileName));
        } else {
            String path = fileName;
            if (! "".equals(fileLocation)) {
                path = fileLocation + "/" + fileName;
            } else { 
            	loadedFromLocation = fileName;
            }
            file = ISCFile.newInstance(path);
        }
        // The canonical path is added to the "loaded_from" text so the record shows where the file
        // was actually found.
        if (file.exists()) {
        	loadedFilename = file.getCanonicalPath();
            is = file.getInputStream();
            loadedFromLocation += " at location: " + loadedFilename;

            try {
                Map thisConfig = null;
                // Override files take this branch, so they follow standard Properties syntax with
                // escapes, instead of the simpler parsing below.
                if (useJavaPropertyLoader) {
                    Properties props = new Properties();
                    props.load(is);
                    thisConfig = props;
                } else {
                    LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    Perl5Util regex = new Perl5Util();
                    // Duplicate keys in one file resolve to the last occurrence, because each
                    // match is simply put into this map.
                    thisConfig = new ConcurrentHashMap();
                    
                    boolean ignoreBlock = false;

                    while (true) {
                        line = readSplitLine(reader, sb);
                        if (line == null) break;
                        // Lines between #START_DOTNET_ONLY and #END_DOTNET_ONLY are skipped
                        // entirely. The markers are checked before the general "#" comment test,
                        // because they also begin with "#".
                        if (regex.match("m/^#END_DOTNET_ONLY/", line)) {
                            ignoreBlock = false;
                        } else if (regex.match("m/^#START_DOTNET_ONLY/", line)) {
                            ignoreBlock = true;
                        } else if (!ignoreBlock){
                            // Only a "#" in the first column makes a comment; an indented "#" line
                            // that contains ":" or "=" is still parsed as a key.
                            if (regex.match("m/^#/", line)) continue;
                            if (regex.match("m/\\s*(.*?)\\s*(:|=)(.*)/", line)) {
                                String key = regex.group(1).trim();
                                String value = regex.group(3).trim();
                                thisConfig.put(key, value);
                            }
                        }
                    }
                }
                DataTools.mapMerge(thisConfig, accumulator);

                // A LinkedMap keeps these entries in insertion order.
                Map configInfo = new LinkedMap();
                configInfo.put("name", fileName);
                configInfo.put("location", fileLocation);
                configInfo.put("loaded_from", loadedFromLocation);
                configInfo.put("filename", loadedFilename);
                // keep a sorted copy of the values loaded from the file
                configInfo.put("contents", new TreeMap(thisConfig));
                configInfo.put("type", useJavaPropertyLoader ? "java" : "isomorphic");
                Config.loadedConfigFiles.add(configInfo);

                log.info("Successfully loaded " + fileName + " from " + loadedFromLocation);
            } finally {
                // Errors from close are swallowed, so a close failure cannot hide the result or
                // the exception of the load itself.
                try { is.close(); } catch (Exception e) {}
            }

        } else {
            if (!suppressLog) log.info("Unable to locate " + fileName + " in " + fileLocation);
            throw new Exception("File not found: " + fileName);
        }
    }



    /**
     * Implementation of IConfigLoader::loadConfig for the Config class. Loads configuration from 
     * framework.properties(CLASSPATH), devenv.framework.properties(CLASSPATH), project.properties(CLASSPATH),
     * devenv.properties(CLASSPATH), isc_interfaces.properties(CLASSPATH), server.properties(CLASSPATH or webroot), and 
     * any files supplied by the loadConfigOverrides configuration option.
     *
     * @param accumulator the config map to load into (may already have some configuration values).
     */
    public void loadConfig(Config accumulator) throws Exception {
        // framework.properties is required; the remaining files are optional and loaded in sequence.

        try {
            // framework.properties is the one mandatory file, so a failure here becomes an Error
            // instead of being ignored.
            loadAndMerge(framework, "CLASSPATH", accumulator);
        } catch (Exception e) {
            throw new Error(
                "Can't find framework.properties - unable to proceed.  Please add this file to your classpath and try again.  Actual error: " +
                e.toString());
        }
        try {
            // The devenv files are loaded with logging suppressed, so their absence, which is
            // expected, does not appear in the log.
            loadAndMerge(frameworkDevenv, "CLASSPATH", accumulator, true, false);
        } catch (Exception e) {}
        // project.properties is optional
        try {
            loadAndMerge(project, "CLASSPATH", accumulator);
        } catch (Exception e) {
        }
        try {
            loadAndMerge(devenv, "CLASSPATH", accumulator, true, false);
        } catch (Exception e) {}

        // isc_interfaces.properties is optional
        try {
            loadAndMerge(interfaces, "CLASSPATH", accumulator, true, false);
        } catch (Exception e) {}

        // load server.properties, checking a few locations.
        // If it is not on the classpath, fall back to locations under the webRoot.
        try {            
            loadAndMerge(server, "CLASSPATH", accumulator);
        } catch (Exception e) {
            // webRoot comes from the values merged so far. An "__AUTODETECT__" setting is replaced
            // by the "__USE_CONTAINER__" prefix because the real path is not known yet. For
            // example, webRoot "/srv/app" leads to tries in "/srv/app/WEB-INF/classes" and then
            // "/srv/app/isomorphicConfig".
            String webRoot = accumulator.getString("webRoot");
            if ("__AUTODETECT__".equals(webRoot)) webRoot = "__USE_CONTAINER__";
            String configPath = webRoot + "/WEB-INF/classes";
            try {                
                loadAndMerge(server, configPath, accumulator);                
            } catch (Exception e2) {
                configPath = webRoot + "/isomorphicConfig";
                try {                    
                    loadAndMerge(server, configPath, accumulator);                    
                } catch (Exception e3) {
                    log.info("Unable to load " + server);
                }                     
            }            
        }
        
        // load any overrides specified in loadConfigOverrides
        List configOverrides = accumulator.getList("loadConfigOverrides", new ArrayList());
        // Each override is tried both on the classpath and as a filesystem path, independently, so
        // if both exist both are merged, with the filesystem copy second.
        for (Iterator i = configOverrides.iterator(); i.hasNext();) {
            String override = (String) i.next();
            try {
                loadAndMerge(override, "CLASSPATH", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: " + override + " via CLASSPATH.");
            }
            try {
                loadAndMerge(override, "", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: " + override + " via filesystem - skipping.");
            }
        }

        // load isc_config.override
        // we always allow a command-line specified config override to extend (edit) configuration
        String cliOverride = null;
        try {
            // Reading a system property can throw a SecurityException under a security manager,
            // hence the guard.
            cliOverride = System.getProperty("isc_config.override");
        } catch (Exception e) {
            log.warn(
                "Can't check for command-line config override because system's security won't alow access to isc_config.override property.");
        }
        if (cliOverride != null) {
            try {
                loadAndMerge(cliOverride, "", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load command-line specified override: " + cliOverride + " - skipping.");
            }
        }

        // finally, look for isc_config:name -type system properties and override those also.
        Properties systemProps = System.getProperties();
        // Properties named with the "isc_config:" prefix are written straight into the accumulator
        // after every file, so for example -Disc_config:webRoot=/srv/app sets webRoot to
        // "/srv/app".
        for(Iterator i = systemProps.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (key.toString().startsWith("isc_config:")) {
                String overrideProp = key.toString().substring("isc_config:".length());
                String value = (String)systemProps.get(key);
                accumulator.put(overrideProp, value);
                log.info("Command line config override -> "+overrideProp+": "+value);
            }
        }

    }

}
