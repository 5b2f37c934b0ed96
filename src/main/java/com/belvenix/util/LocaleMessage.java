package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The <code>LocaleMessage</code> class looks up a localized message by key,
 * similar to the fmt:message tag.
 */
public class LocaleMessage {

    public static final String UTF8 = "utf-8";
    public static final String ISO_8859 = "iso-8859";

    private String key;
    private String bundleName;
    private String encoding;
    private String preText;
    private String postText;
    
    protected static Logger log = new Logger(LocaleMessage.class);

    /**
     * Constructs a new instance for the given key and .properties file,
     * appropriate for the given encoding.
     *
     * @param key        key to find
     * @param bundleName name of .properties file
     * @param encoding   one of "utf-8" or "iso-8859"
     */
    public LocaleMessage(String key, String bundleName, String encoding) {
        this(key, bundleName, encoding, null, null);
    }

    /**
     * Constructs a new instance for the given key and .properties file,
     * appropriate for the given encoding and optionally pre- and post-pending
     * the given strings to the value for the given key.
     *
     * @param key        key to find
     * @param bundleName name of .properties file
     * @param encoding   one of "utf-8" or "iso-8859"
     * @param preText    optional text to prepend to the value for the given key
     * @param postText   optional text to append to the value for the given key
     */
    public LocaleMessage(String key, String bundleName, String encoding, String preText, String postText) {
        this.key = key;
        this.bundleName = bundleName;
        this.encoding = encoding;
        this.preText = preText == null ? "" : preText;
        this.postText = postText == null ? "" : postText;
    }

    /**
     * Sets the bundle name.
     */
    public void setBundle(String bundleName) {
        this.bundleName = bundleName;
    }

    private static InputStream utfToEscapedAscii(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder(2048);
        char[] buffer = new char[2048];
        int length;
        boolean firstChar = true;
        while ((length = reader.read(buffer)) >= 0) {
            for (int i = 0; i < length; i++) {
                char ch = buffer[i];
                
                // Skip the Unicode BOM
                if (firstChar) {
                    firstChar = false;
                    if (ch == '\ufeff') {
                        log.debug("Skipping BOM");
                        continue;
                    }
                }
                
                if (ch <= 127) {
                    builder.append(ch);
                } else {
                    builder.append(String.format("\\u%04x", (int)ch));
                }
            }
        }
        reader.close();
        log.debug("Escaped ASCII properties: " + builder.toString());
        // The output is pure ASCII, so the platform default charset used here cannot change the
        // bytes.
        byte[] resourceContent = builder.toString().getBytes();
        return new ByteArrayInputStream(resourceContent);
    }

    /**
     * Returns the message for the given locale, or a fmt:message placeholder
     * if it cannot be found.
     */
    public String getMessage(Locale locale) {
        boolean utf8 = UTF8.equals(encoding);
        boolean iso = ISO_8859.equals(encoding);

        // An encoding other than the two constants lets the global flag choose the parse mode, and
        // it defaults to the ResourceBundle path.
        if (!utf8 && !iso) {
            // resource bundles encoded in iso-8859, or something that
            // can't be described in iso-8859 might need special handling
            // that may not be needed on all servers.  Allow this be
            // controlled at a global level
            utf8 = Config.getGlobal().getBoolean("i18n.resourceBundle.parse.utf-8", false);
        }

        try {
            // A null locale falls back to the JVM default.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            ResourceBundle bundle = null;
            if (utf8) {
                Properties props = getCachedProperties(bundleName, locale);
                if (props == null) {
                    props = getUTFProperties(bundleName, locale);
                }
                if (props == null) {
                    // Throwing here instead of returning sends the lookup on to the fallback
                    // packages in the catch block below.
                    throw new MissingResourceException("Bad file", null, null);
                }
                String prop = props.getProperty(key);
                if (prop == null) {
                    throw new MissingResourceException("Bad key", null, null);
                }
                return preText
                    + prop
                    + postText;
            } else {
                bundle = getCachedBundle(bundleName, locale);
                if (bundle == null) {
                    // ResourceBundle.getBundle throws MissingResourceException and never returns
                    // null, so a missing bundle also goes to the fallback search.
                    bundle = ResourceBundle.getBundle(bundleName, locale);
                    if (bundle == null) {
                        throw new MissingResourceException("Bad file", null, null);
                    }
                    cacheBundle(bundleName, locale, bundle);
                }

                return preText
                    + bundle.getString(key)
                    + postText;
            }
        } catch (MissingResourceException mre) {
            // Try the bundle in each of the configured fallback packages
            String[] packages = new String[0];
            String packagesString = Config.getGlobal().getString("i18n.resourceBundle.packages");
            if(packagesString != null) {
                packages = packagesString.split(",");
            }
            for(int i = 0; i < packages.length; i++) {
                try {
                    if (utf8) {
                        Properties props = getUTFProperties(packages[i].trim() + "." + bundleName, locale);
                        String prop = props.getProperty(key);
                        if (prop == null) {
                            throw new MissingResourceException("Bad key", null, null);
                        }
                        return preText
                            + prop
                            + postText;
                    } else {
                        ResourceBundle bundle = ResourceBundle.getBundle(packages[i].trim() + "." + bundleName, locale);
                        if (bundle != null) {
                            // Cached under the plain bundleName when no primary bundle is cached
                            // there, so later calls skip the fallback search and go straight to
                            // the bundle that was found.
                            if (getCachedBundle(bundleName, locale) == null) {
                                cacheBundle(bundleName, locale, bundle);
                            }
                            return preText
                                + bundle.getString(key)
                                + postText;
                        }
                        throw new MissingResourceException("Bad file", null, null);
                    }
                } catch (MissingResourceException e) {
                    // Ignore - we'll try the next one, if any
                } catch (Exception e) {
                    log.warn(e);
                }
            }
        } catch (Exception e) {
            log.warn(e);
        }
        // Returned whenever no source has the key, so callers always get a string and never an
        // exception.
        return "<fmt:message key=\"" + key + "\">";
    }

    @Override
    public String toString() {
        String message = getMessage(Locale.getDefault());
        return "i18n message: key=" + key + ", message=" + message;
    }

    /**
     * Returns a Properties object for the specified bundle and locale.
     *
     * @param baseName the bundle name
     * @param locale   the locale
     * @return a Properties object for the specified bundle and locale
     */
    protected Properties getUTFProperties(String baseName, Locale locale) throws Exception {
        List<String> filenames = new ArrayList<String>();
        Properties props = null;

        String bundleName = baseName.replace('.', '/');
        filenames.add(bundleName);

        // Each locale element adds a more specific name, for example "msgs", then "msgs_fr", then
        // "msgs_fr_CA".
        String[] localeElements = locale.toString().split("_");
        for (int i = 0; i < localeElements.length; i++) {
            String element = localeElements[i];
            if (element != null && i > 2) {
                log.warn("We were asked to parse properties file " + filenames.get(0) + " for locale " + locale
                    .toString() + ". The Java 7 locale script and extensions elements are not currently supported. "
                    + "Those elements will be ignored - only considering properties files as far as the variant ("
                    + filenames.get(3));
            }
            bundleName += "_" + element;
            filenames.add(bundleName);
        }

        // each more specific file falls back to the properties loaded before it
        for (Iterator<String> i = filenames.iterator(); i.hasNext();) {
            String name = i.next() + ".properties";
            InputStream utf = this.getClass().getClassLoader().getResourceAsStream(name);
            if (utf == null) {
                log.debug("Unable to locate file " + name + " while doing manual UTF-8 parsing");
                // A missing file is skipped. A MissingResourceException is thrown only when none
                // of the files exist.
                continue;
            }
            InputStream ascii = utfToEscapedAscii(utf);
            if (props == null) {
                props = new Properties();
            }
            Properties temp = new Properties(props);
            temp.load(ascii);
            props = temp;
        }

        if (props == null) {
            throw new MissingResourceException("No .properties files found", null, null);
        }
        
        // The result is cached under the instance's bundleName rather than baseName, so a result
        // found through a fallback package is later returned for the plain name, unless the
        // primary properties are already cached there.
        if (getCachedProperties(this.bundleName, locale) == null) {
            cacheProperties(this.bundleName, locale, props);
        }
        
        return props;
    }
    
    /**
     * A synchronized HashMap shared by every instance, keyed as bundleName + "_" + locale. Entries
     * are never removed.
     */
    private static Map<String,ResourceBundle> cachedBundles = Collections.synchronizedMap(new HashMap<String, ResourceBundle>());
    
    private static ResourceBundle getCachedBundle(String bundleName, Locale locale) {
        ResourceBundle bundle = cachedBundles.get(bundleName + "_" + locale.toString());
        if (bundle != null) {
            log.debug("Returning ResourceBundle from cache for props file " + bundleName + "_" + locale.toString());
        } else {
            log.debug("No ResourceBundle in cache for props file " + bundleName + "_" + locale.toString() + " - returning null");
        }
        return bundle;
    }
    
    private static void cacheBundle(String bundleName, Locale locale, ResourceBundle bundle) {
        // Caching is on unless "i18n.cache.properties" is set to false.
        if (Config.getGlobal().getBoolean("i18n.cache.properties", true)) {
            log.debug("Caching ResourceBundle for props file " + bundleName + "_" + locale.toString());
            cachedBundles.put(bundleName + "_" + locale.toString(), bundle);
        } else {
            log.debug("Did not cache ResourceBundle for props file " + bundleName + "_" + locale.toString() + 
                " - caching not configured");
        }
    }
    
    private static Map<String,Properties> cachedProperties = Collections.synchronizedMap(new HashMap<String, Properties>());
    
    private static Properties getCachedProperties(String propsName, Locale locale) {
        Properties props = cachedProperties.get(propsName + "_" + locale.toString());
        if (props != null) {
            log.debug("Returning Properties from cache for props file " + propsName + "_" + locale.toString());
        } else {
            log.debug("No Properties in cache for props file " + propsName + "_" + locale.toString() + " - returning null");
        }
        return props;
    }
    
    private static void cacheProperties(String bundleName, Locale locale, Properties props) {
        if (Config.getGlobal().getBoolean("i18n.cache.properties", true)) {
            log.debug("Caching ResourceBundle for props file " + bundleName + "_" + locale.toString());
            cachedProperties.put(bundleName + "_" + locale.toString(), props);
        } else {
            log.debug("Did not cache ResourceBundle for props file " + bundleName + "_" + locale.toString() + 
                " - caching not configured");
        }
    }

}
