package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.Operator;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.ISCDate;
import com.belvenix.xml.XML;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSource extends Base
        implements IType, IToJSON, FreeResourcesHandler, Serializable {

    private static Logger log = new Logger(DataSource.class.getName());



    protected String dsName;
    protected String dsConfigFile;
    protected Map dsConfig;
    protected List fieldList;
    protected long configTimestamp = -1;

    /**
     * total number of milliseconds spent during instantiation of
     * all DataSource instances
     */
    public static int totalInstantiationTime = 0;

    /**
     * total number of datasource instances instantiated
     */
    public static int totalDataSources = 0;

    /**
    * Evaluate a DataSource directive for the DataSource whose ID is
    * "dataSourceID".
    * @param dataSourceID String equal to the ID of a DataSource
    * @return com.belvenix.datasource.DataSource instance
    */
    public static DataSource forName(String dataSourceID, DSRequest dsRequest)
        throws Exception
    {
        // Uses the repository registered under "default".
        return forName(dataSourceID, "default", dsRequest);
    }

    public static DataSource forName(String dataSourceID, String repoId,
    		DSRequest dsRequest)
	    throws Exception
	{
	    return forName(dataSourceID, DSRepoRegistry.loadDSRepo(repoId), dsRequest);
	}
    
    public static DataSource forName(String dataSourceID, DSRepo dsRepo,
            DSRequest dsRequest)
        throws Exception
    {
        log.debug("In DS.forName() for '" + dataSourceID +
                         "' with DSRequest: " + dsRequest);
        // Dynamic generators take precedence over repository-defined DataSources with the same ID.
        DataSource dynamic = getDynamicDataSource(dataSourceID, dsRequest);
        if (dynamic != null) return dynamic;

        return dsRepo.loadDS(dataSourceID, dsRequest);
    }


    // catch-all generator, used when no prefix or regex generator matches
    private static DynamicDSGenerator defaultDynamicDSGenerator = null;
    // generators keyed by ID prefix (String) or regex (Pattern)
    private static Map dynamicDSGenerators = new LinkedMap();

    /**
     * Sets the catch-all DynamicDSGenerator.  It is consulted whenever no
     * prefix or regex DynamicDSGenerator matches the requested ID, before
     * statically defined DataSources are looked up.
     * @param ddsg object which implements the DynamicDSGenerator interface
     */
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg){
        // Replaces any previous catch-all generator; only one is kept.
        defaultDynamicDSGenerator = ddsg;
    }

    /***
     * Registers an object that knows how to make a DataSource, and a prefix
     * that indicates whether the DSG is responsible for the given DataSource.
     * <p>This DSG will be called whenever the DataSourceManager attempts to
     * load a DS whose ID begins with the given prefix.
     *
     * @param ddsg a class that implements DynamicDSGenerator
     */
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg,
                                                                       String prefix)
    {
        // A second registration with the same prefix replaces the first one but keeps its original
        // position in the lookup order.
        dynamicDSGenerators.put(prefix, ddsg);
    }

    /**
     * Registers an object that knows how to make a DataSource, and a regular
     * expression that indicates which DataSources the DSG is responsible for.
     * <p>This DSG will be called whenever the DataSourceManager attempts to
     * load a DS whose ID matches the given regex.  (Uses Matcher.find(),
     * not lookingAt().)
     *
     * @param ddsg a class that implements DynamicDSGenerator
     */
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg,
                                                                       Pattern regex)
    {
        dynamicDSGenerators.put(regex, ddsg);
    }

    /**
     * Removes a DynamicDSGenerator that was previously added by the
     * {@link #addDynamicDSGenerator(com.belvenix.datasource.DynamicDSGenerator)}
     * method and returns it, or <code>null</code> if there wasn't one.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(){
    	DynamicDSGenerator ddsg = defaultDynamicDSGenerator;
        defaultDynamicDSGenerator = null;
        return ddsg;
    }

    /**
     * Removes a DynamicDSGenerator that was previously added by the
     * {@link #addDynamicDSGenerator(com.belvenix.datasource.DynamicDSGenerator, java.lang.String)}
     * method and returns it, or <code>null</code> if there wasn't one.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(String prefix){
        if (dynamicDSGenerators.containsKey(prefix)) {
            DynamicDSGenerator ddsg = 
                    (DynamicDSGenerator)dynamicDSGenerators.get(prefix);
            dynamicDSGenerators.remove(prefix);
            return ddsg;
        } else {
            return null;
        }
    }

    /**
     * Removes a DynamicDSGenerator that was previously added by the
     * {@link #addDynamicDSGenerator(com.belvenix.datasource.DynamicDSGenerator, java.util.regex.Pattern)}
     * method and returns it, or <code>null</code> if there wasn't one.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(Pattern regex){
        if (dynamicDSGenerators.containsKey(regex)) {
            DynamicDSGenerator ddsg = 
                    (DynamicDSGenerator)dynamicDSGenerators.get(regex);
            dynamicDSGenerators.remove(regex);
            return ddsg;
        } else {
            return null;
        }
    }

    /**
     * Clears all registered DynamicDSGenerator objects.
     */
    public static void clearDynamicDSGenerators(){
    	DataSource.defaultDynamicDSGenerator = null;
        DataSource.dynamicDSGenerators.clear();
    }

    private static Stack gettingDynamic = new Stack();

    /**
     * Synchronized because the generator registry and the gettingDynamic stack are shared static
     * state.
     */
    public synchronized static DataSource getDynamicDataSource(String id,
                                                DSRequest dsRequest)
    {
        // Re-entry guard: if a generator asks for the same ID it is building, return null so the
        // lookup falls through to the repository instead of looping. Only the top of the stack is
        // checked, so only direct self-recursion is caught.
        if (!gettingDynamic.empty() && gettingDynamic.peek().equals(id)) {
            return null;
        }

        // Every push must be matched by the pop in the finally block below, or later lookups of
        // this ID would wrongly return null.
        gettingDynamic.push(id);

        DynamicDSGenerator ddsg = null;

        // Keys are tried in registration order (LinkedMap), so the first matching prefix or regex
        // wins, even when a later key matches more closely.
        for (Iterator i = dynamicDSGenerators.keySet().iterator();
                i.hasNext(); )
        {
            Object keyObj = i.next();
            if (keyObj instanceof String){
                // A String key is a prefix: it matches only when the ID starts with it. For
                // example, "dyn_" matches "dyn_orders" but not "my_dyn_orders".
                if (id.indexOf((String)keyObj) == 0) {
                    ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(keyObj);
                    break;
                }
            } else if (keyObj instanceof Pattern) {
                Pattern p = (Pattern) keyObj;
                Matcher m = p.matcher(id);
                // find() matches anywhere in the ID. Anchor the pattern with ^...$ to require a
                // whole-ID match.
                if (m.find()) {
                    ddsg = (DynamicDSGenerator)dynamicDSGenerators.get(keyObj);
                    break;
                }
            } else {
                log.warn("In the dynamicDSGenerators list, we found a key of type "
                                 + keyObj.getClass().getName() + ". Ignoring");
            }
        }
        // The catch-all generator is used only when no prefix or regex key matched.
        if (ddsg == null) ddsg = defaultDynamicDSGenerator;
        DataSource ds = null;
        try {
            if (ddsg != null) {
                ds = ddsg.getDataSource(id, dsRequest);
            }
        } finally {
            gettingDynamic.pop();
        }
        return ds;
    }

    /** 
     * Create a new DataSource instance from a config map.
     * 
     */
    public static DataSource fromConfig(Map theConfig, DSRequest dsRequest)
        throws Exception
    {
        String dsType = getType(theConfig);

        // A "view" type builds a VirtualDataSource here; every other type, including null, goes to
        // BasicDataSource.fromConfig.
        if ("view".equals(dsType)) {
            DataSource ds = new VirtualDataSource();
            ds.init(theConfig, null);
            return ds;
        } else {
            return BasicDataSource.fromConfig(theConfig, dsRequest);
        }
    }

    public static Map creationCount = new HashMap();

    /**
     * Initializes the datasource object from a MAP object that contains
     * the datasource config, *not* the filename of the DS file.
     *
     * @param theConfig the datasource config
     */
    public void init(Map theConfig, DSRequest dsRequest)
        throws Exception
    {
        // Merges into a fresh LinkedMap, so later puts on dsConfig (such as the enum setters) do
        // not write into the caller's map. Key order from the config is preserved.
        dsConfig = DataTools.mapMerge(theConfig, new LinkedMap());
        dsName = (String)dsConfig.get("ID");

        fieldList = new ArrayList();

        // A missing ID is only logged, so dsName can be null and getAutoOperationId would then
        // yield "null_<type>".
        if (dsName == null) log.warn("dsConfig with no ID: " +
                                          DataTools.prettyPrint(dsConfig));

        // creationCount and totalDataSources are only updated while debug logging is on, so they
        // are not reliable counts otherwise.
        if (log.isDebugEnabled()) {
            log.debug(
                    "Creating instance of DataSource '"+ dsName +"'");

            synchronized (creationCount) {
            	DataTools.incrementIntInMap(creationCount, dsName);
            }

            totalDataSources++;
        }
        
    }

    /**
    * Evaluate a DataSource directive for the DataSource whose config is in the
    * given XML element.
    * @param elem the XML element holding the DataSource config
    * @return an optional component
    */
    public static DataSource fromXML(Element elem)
        throws Exception
    {
        return fromConfig((Map) XML.toDSRecords(elem), null);
    }

    /**
    * Evaluate a DataSource directive for the DataSource whose config is in the
    * given XML element.
    * @param elem the XML element holding the DataSource config
    * @return an optional component
    */
    public static DataSource fromXML(Element elem, DSRequest dsRequest)
        throws Exception
    {
        return fromConfig((Map) XML.toDSRecords(elem), dsRequest);
    }

    /**
     * Evaluate a DataSource config for the DataSource as a XML document.
     * @return an optional component
     * @param doc  document containing the DataSource definition
     */
    public static DataSource fromXML(Document doc)
        throws Exception
    {
        return fromXML(doc.getDocumentElement());
    }

    /**
     * Evaluate a DataSource config for the DataSource as a XML document.
     * @param doc  document containing the DataSource definition
     * @return an optional component
     */
    public static DataSource fromXML(Document doc, DSRequest dsRequest)
        throws Exception
    {
        return fromXML(doc.getDocumentElement(), dsRequest);
    }

    /**
    * Evaluate a DataSource from a unparsed XML String.
    * @param  xml String, a DataSource configuration in XML
    * @return an optional component
    */
    public static DataSource fromXML(String xml)
        throws Exception
    {
        return fromXML(new StringReader(xml));
    }

    /**
    * Evaluate a DataSource from a unparsed XML String.
    * @param  xml String, a DataSource configuration in XML
    * @return an optional component
    */
    public static DataSource fromXML(String xml, DSRequest dsRequest)
        throws Exception
    {
        return fromXML(new StringReader(xml), dsRequest);
    }

    /**
    * Evaluate a DataSource config for the DataSource as a XML file.
    * @param  r a reader containing an XML serialization of the datasource
    * @return an optional component
    */
    public static DataSource fromXML(Reader r)
        throws Exception
    {
        return fromConfig((Map) XML.toDSRecords(r), null);
    }

    /**
    * Evaluate a DataSource config for the DataSource as a XML file.
    * @param  r a reader containing an XML serialization of the datasource
    * @return an optional component
    */
    public static DataSource fromXML(Reader r, DSRequest dsRequest)
        throws Exception
    {
        return fromConfig((Map) XML.toDSRecords(r), dsRequest);
    }

    /**
     * Return TRUE if this DataSource's config file has changed since the
     * DataSource was created.  Returns false if there is no config file for
     * this datasource.
     */
    public boolean isStale() {
        // -1 means no config file timestamp was recorded, so the DataSource is never reported as
        // stale.
        if (configTimestamp == -1) return false;

        File configFile = new File(dsConfigFile);
        // A deleted config file counts as not stale.
        return (configFile.exists() &&
            configFile.lastModified() > configTimestamp);
    }

    // Accessors.

    public String getID() {
        return getName();
    }

    public String getName() {
        return dsName;
    }

    public String getConfigFilename() {
        return dsConfigFile;
    }

    public Map getServerObjectConfig() {
        return (Map)dsConfig.get("serverObject");
    }

    public List getOperationBindings() {
        return getOperationBindings(dsConfig);
    }

    public static List getOperationBindings(Map dsConfig) {
        return (List)dsConfig.get("operationBindings");
    }

    /**
     * For example, DataSource "animals" with operationType "fetch" gives "animals_fetch".
     */
    public String getAutoOperationId(String operationType) {
        return getName() + "_" + operationType;
    }

    public Map getOperationBinding(String operationType) {
        return getOperationBinding(operationType, getAutoOperationId(operationType));
    }

    /**
     * Only bindings whose operationType equals the requested type are considered. An exact
     * operationId match returns at once. Otherwise a binding with no operationId is used, but only
     * when the requested ID is null or is the auto ID. If several such bindings exist, the last
     * one wins.
     */
    public Map getOperationBinding(String operationType, String operationId) {
        List operationBindings = getOperationBindings();
        if (operationBindings == null) return null;

        // The auto ID is how a request that named no specific binding is recognized.
        boolean operationIdIsAuto = (operationId != null && operationId.equals(getAutoOperationId(operationType)));

        Map autoOperationBinding = null;
        
        for (Iterator i = operationBindings.iterator(); i.hasNext(); ) {
            Map operationBinding = (Map)i.next();

            if (operationType.equals(operationBinding.get("operationType")))
            {
                String bindingOperationId = (String)operationBinding.get("operationId");
                if (operationId != null && operationId.equals(bindingOperationId)) {
                    // if it's an exact operationID match, execute it
                    return operationBinding;
                } else if ((bindingOperationId == null) 
                		&& (operationIdIsAuto || (operationId == null))) {
                    // this is the auto binding
                	// as a special case, if no operationId was passed,
                	// we consider this an auto binding request
                    autoOperationBinding = operationBinding;
                }
            }
        }

        // could be either null or the autoOperationBinding
        return autoOperationBinding;

    }

    /**
     * Has the dropExtraFields flag been set for this DataSource?
     */
    public boolean dropExtraFieldsDefined() {
        // True when the flag is set at all, including an explicit false.
        return (dsConfig.get("dropExtraFields") != null);
    }

    /**
     * Derived from the "dropExtraFields" property of the dataSource config.
     * Will be true if the config property was not set as well.
     */
    public boolean dropExtraFields(){
        Boolean dropExtraFields = (Boolean)dsConfig.get("dropExtraFields");
        // An absent flag means true, so extra fields are dropped by default.
        return (dropExtraFields == null || dropExtraFields);
    }

    /**
     * Name precedence: dbImportFileName, then testFileName, then "<ID>.data". A bare name resolves
     * into the instance's test_data directory; a name containing "/" is appended to the webRoot
     * config value.
     */
    public String getTestFileName()
        throws Exception
    {
        // now try for file name(s) indicated in config
        String testFileName =
            (String)dsConfig.get("dbImportFileName");

        if (testFileName == null) {
            testFileName =
                (String)dsConfig.get("testFileName");
        }

        if (testFileName == null) {
            testFileName = dsName + ".data";
        }

        // qualify relative path
        String testFilePath = testFileName;
        if (testFilePath.indexOf("/") == -1)
            testFilePath = DataStructCache.getInstanceDir(getName(),
                    "datasources", "ds") +
                "/test_data/" + testFileName;
        else {
            // assume relative to webroot
            testFilePath = Config.getGlobal().get("webRoot") +
                testFileName;
        }

        // Extensions are tried in the order .xml, .csv, .js. The first existing file wins; null
        // means none was found.
        String finalPath = tryExtension(testFilePath, ".xml");

        if (finalPath == null) {
            // now try CSV
            finalPath = tryExtension(testFilePath, ".csv");
        }
        if (finalPath == null) {
            // now try JS
            finalPath = tryExtension(testFilePath, ".js");
        }
        if (finalPath == null) {
            log.info("No test data file for datasource '" + getName() +
                ".  Tried " + testFilePath + " with extensions .xml, .csv and .js");
         }
        return finalPath;
    }

    private String tryExtension(String baseName, String extension)
        throws Exception
    {

        // Skips appending when the name already ends with the extension, so "x.xml" is not probed
        // as "x.xml.xml".
        String fullName =
            baseName.endsWith(extension) ? baseName : baseName+extension;
        log.debug("Look for test file at path " + fullName);
        ISCFile iscFile = new ISCFile(fullName);
        if (iscFile.exists()) {
            return iscFile.getCanonicalPath();
        }
        return null;
    }


    /**
     * Returns a list of the field names defined in this datasource.
     */
    public List getFieldNames() {
        return fieldList;
    }

    /**
     * Returns a list of the fields defined in this datasource, as Maps.
     */
    public List getFields() {
        List fieldNames = getFieldNames();
        if (fieldNames == null) return null;

        List fields = new ArrayList();
        for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
            fields.add(getField((String)i.next()));
        }
        return fields;
    }

    public List getPrimaryKeys(){
        // The base class has no primary keys and returns a new empty list on each call.
        return new ArrayList();
    }
    
    public String getPrimaryKey() {
        List pks = getPrimaryKeys();
        // Only the first key is returned, so for composite keys callers see just one column.
        if (pks == null || pks.isEmpty() || pks.get(0) == null) return null;
        else return pks.get(0).toString();
    }

    /**
     * Returns the raw config map for this DataSource.
     *
     * Will contain both server and client DataSource properties.
     */
    public Map getConfig() {
    	return dsConfig;
    }

    /**
     * Returns the version specified by this DataSource's config.
     */
    public int getVersion() {
        // Throws if dataSourceVersion is absent or not an integer string.
        return new Integer(dsConfig.get("dataSourceVersion").toString()).intValue();
    }

    // Public utility methods.
    public static String getType(Map dsConfig) {
        Object type = dsConfig.get("serverType");

        if (type == null) {
            type = dsConfig.get("type");
        }

        if (type == null) {
            type = dsConfig.get("dataSourceType");
        }

        if (type == null && dsConfig.get("constructor") != null
            && !"DataSource".equals(dsConfig.get("constructor")))
        {
            // fall back to a non-default 'constructor' attribute
            type = dsConfig.get("constructor");
        }

        if (type == null && dsConfig.get("serviceNamespace") != null) {
            type = "webService";
        }

        if ( type == null ){
            type = dsConfig.get("dataFormat");
        }
        
        if (type == null && dsConfig.get("recordXPath") != null){
            type = "xml";
        }
        
        return (String)type;
    }

    public String getType() {
        return getType(dsConfig);
    }

    // IType implementation
    public boolean inheritsFrom(String dsName){
        return false;
    }


    // Read-only access to the field structure for this DataSource.
    
    /**
    * Returns the map of all the fields of this datasource.
    * @return the map of all the fields of this datasource
    */
    public Map getRawFields() {
        return (Map)dsConfig.get("fields");
    }

    /**
     * Return a map that is an object representation of the DataSource's field.
     * @return a field object
     * @param fieldName the name of the field
     */
    public DSField getField(String fieldName) {
        // The base class defines no fields, so every getField lookup here returns null; callers
        // must handle that.
        return null;
    }

    public String getFieldTitle(String fieldName) {
        DSField field = getField(fieldName);
        if (field == null) return null;
        return field.getTitle();
    }

    /**
     * Returns a map of map Maps
     */
    public Map getValueMaps() {
        return getValueMaps(getFieldNames());
    }

    /**
     * Returns a map of map Maps, grouped by field
     */
    public Map getValueMaps(List fieldNames) {
        Map valueMaps = new HashMap();

        // A null or empty name list yields an empty map, not null.
        if (fieldNames == null || fieldNames.size() == 0)
            return valueMaps;

        for (Iterator e = fieldNames.iterator(); e.hasNext(); ) {
            String fieldName = (String)e.next();
            Map field = getField(fieldName);
            if (field == null) continue;
            Object valueMap = field.get("valueMap");
            // Only Map-shaped valueMaps are collected; list-form valueMaps are skipped.
            if (valueMap != null && (valueMap instanceof Map))
                valueMaps.put(fieldName, valueMap);
        }

        return valueMaps;
    }

    /**
     * Returns this dataSource's recordXPath property.
     */
    public String getRecordXPath() {
	    return (String) dsConfig.get("recordXPath");
	}

 	/**
 	 * Recognizes AdvancedCriteria either by the explicit _constructor marker or by a bare single
 	 * criterion: a fieldName naming a real field plus an operator. The shape test is used only
 	 * when this DataSource has no fields literally called "fieldName" or "operator", since plain
 	 * criteria on such fields would look the same.
 	 */
 	public boolean isAdvancedCriteria(Map criteria) {
        if (criteria == null) return false;
 		String constructor = (String)criteria.get("_constructor");
 		if ("AdvancedCriteria".equals(constructor)) {
 			return true;
 		}

        String fieldName = (String)criteria.get("fieldName");
        String operator = (String)criteria.get("operator");

        if (// this isn't a field name, but a field itself (has a name)
            getField("fieldName") == null
                &&
            // "operator" isn't a field, but describes the "operator" property
            // of a criterion
            getField("operator") == null
                &&
            // the non-standard fieldName identifies a valid field
            getField(fieldName) != null
                &&
            // operator property present
            operator != null
        ) {
            return true;
        }

 		return false;
 	}

 	public List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria) {
 		List fieldNames = new ArrayList();
 		// A criterion without a "criteria" list is a single leaf, so it is wrapped to reuse the
 		// recursive walk.
 		List criteria = (List)advancedCriteria.get("criteria");
 		if (criteria == null) {
 			criteria = new ArrayList();
			criteria.add(advancedCriteria);
 		}

 		return extractFieldNamesRecursively(criteria, fieldNames);
 	}

 	/**
 	 * Walks nested criteria depth-first and appends each distinct fieldName once, keeping
 	 * first-seen order. For example, {a AND (b OR a)} gives [a, b]. Nodes that have neither key
 	 * are ignored.
 	 */
 	public List extractFieldNamesRecursively(List criteria, List fieldNames) {

 		Iterator i = criteria.iterator();
 		while (i.hasNext()) {
 			Map criterion = (Map)i.next();
 			if (criterion.containsKey("criteria")) { //is a subcriteria
 				extractFieldNamesRecursively((List)criterion.get("criteria"), fieldNames);
 			} else if (criterion.containsKey("fieldName")) { // is a leaf node
				String fieldName = (String)criterion.get("fieldName");
 				if (!fieldNames.contains(fieldName)) {
 					fieldNames.add(fieldName);
 				}
			}
 		}
 		return fieldNames;
 	}

    /**
     * Given an XML element that is derived from a DataSource, this method
     * returns the DataSource it is derived from.  The value can come from the
     * "constructor" attribute of the element, if any, or the name of the element itself.
     * 
     * @param element the DOM element to look up
     * @param context the validation context being used, which will hold the DataSource instance
     * 					for any non-builtin DataSource
     * @return com.belvenix.datasource.DataSource
     */
 	public static DataSource getElementType(Element element, ValidationContext context)
 		throws Exception
 	{
 		// The constructor attribute takes priority over the tag name. getAttribute returns "" when
 		// the attribute is absent, so that lookup is simply expected to miss.
 		if (element == null) return null;
 		String tagName = element.getTagName();
 		String constructor = element.getAttribute("constructor");
 		DataSource ds = context.getType(constructor);
 		if (ds != null) return ds;
        return context.getType(tagName);
 	}

    public static Object recordsFromXML(Object data) throws Exception {
        return recordsFromXML(data, new ValidationContext());
    }

    public static Object recordsFromXML(Object data, ValidationContext context) throws Exception {
        if (data instanceof List)
            return recordsFromXML((List)data, context);

        // Non-element, non-list values pass through unchanged.
        if (!(data instanceof Element)) return data;

        Element element = (Element) data;

        DataSource ds = getElementType(element, context);
        try {
            if (ds == null) {
                // An element without a known type is parsed as a generic Object if it has
                // attributes or children; an empty element is returned as its simple text value.
                if (element.hasAttributes() || !XML.getElementChildren(element).isEmpty()) {
                	// If there was no explicit constructor or other specification of a dataSource, we just do
                	// the best we can to parse this as a generic object
                    ds = context.getType("Object");
                } else {
                	// no attributes and no child elements: a simple field value.  Just return it
                	return XML.toSimpleValue(element);
                }
            }
            Object result = ds.toRecords(element, context);
            // A serialized DataSource may refer to another by loadID; its full config replaces the
            // parsed result. An unresolvable loadID throws. The reference is freed in the finally
            // even when the lookup fails.
            if ("DataSource".equals(ds.getName())) {
            	// A serialized DataSource may carry only its loadID; resolve it to the
            	// full config of the referenced DataSource
            	String loadID = (String)((Map)result).get("loadID");
        	    if (loadID != null) {
        	    	DataSource refDS = null;
        	    	try {
        	    		refDS = DataSourceManager.getDataSource(loadID, context.getDSRequest());
		        	    if (refDS != null) {
		        	    	result = refDS.getConfig();
		        	    } else {
		        	    	throw new Exception("Unable load DataSource reference by loadID: " + loadID);
		        	    }
        	    	} finally {
        	    		DataSourceManager.freeDataSource(refDS);
        	    	}
        	    }
            }
            // Validation errors are only logged here; the result is still returned.
            if (context.hasErrors()) {
            	Logger.validation.warning("Validation errors validating a '" +
            			ds.getName() + "':\n" + DataTools.prettyPrint(context.getErrors()));
            }
            return result;
        } finally {
        	// Releases the DataSource obtained from the context on every path, including early
        	// returns and exceptions.
        	DataSourceManager.freeDataSource(ds);
        }

    }

    /**
    * Converts raw XML to a List of records suitable for use with this
    * DataSource by performing the following steps:  (1) attribute coercion to
    * types indicated by the dsConfig; (2) value map translation, if a value
    * map is indicated.
    * @param elements XML elements satisfying the DataSource schema
    * @return List of records as Maps that can be read to/from a DataSource
    */
    public static Object recordsFromXML(List elements)
        throws Exception
    {
        return recordsFromXML(elements, new ValidationContext());
    }

    /**
    * Converts raw XML to a List of records suitable for use with this
    * DataSource by performing the following steps:  (1) attribute coercion to
    * types indicated by the dsConfig; (2) value map translation, if a value
    * map is indicated.
    * @param elements raw XML
    * @return List of records as Maps that can be read to/from a DataSource
    */
    public static Object recordsFromXML(List elements, ValidationContext context)
        throws Exception
    {
        // Each element is converted independently, and the shared context collects errors from all
        // of them.
        List values = new ArrayList();
        for (Iterator e = elements.iterator(); e.hasNext(); ) {
            values.add(recordsFromXML(e.next(), context));
        }

        return values;
    }

    /**
     * Determines the appropriate and corresponding DataSource node and calls its toRecords() 
    * with the given data object and ValidationContext.
    * @param data things to be validated
    */
    public Object create(Object data, ValidationContext context)
        throws Exception
    {
        return toRecords(data, context);
    }

    /**
    * Converts a List or single object to a List of records.  Will throw an 
    * exception if validation errors are encountered.  This method assumes an
    * mode of "full".
    * @param data records that will be validated against the Datasource schema
    * @return List of records as Maps that can be read to/from a DataSource
    */
    public Object toRecords(Object data) throws Exception {
        return toRecords(data, new ValidationContext());
    }

    /**
     * Given a List or single object of basic types, coerces each field denoted in the data
     * in the record to a standard type defined as a property of this DataSource.
     * This base implementation does not support validation and always throws.
     *
     * @param data the object to validate 
     * @param context the state of the validation
     */
    public Object toRecords(Object data, ValidationContext context)
        throws Exception
    {
        // Subclasses that support validation override this; callers such as validate() and
        // validateDSRequest() depend on that.
        throw new Exception("This DataSource does not support validation");
    }

    /**
    * Converts a List or single object to a Map/Hash record.  Will throw an exception
    * if validation errors are encountered.  This method assumes a mode of "full".
    * @param data record to be validated against the Datasource schema
    * @return LinkedMap of records that can be read to/from a DataSource
    */
    public Object toRecord(Object data) throws Exception {
        return toRecord(data,  new ValidationContext());
    }

    /**
    * Converts a List or single object to a Map/Hash record.  Will throw an exception
    * if validation errors are encountered.
    * @param data record to be validated against the Datasource schema
    * @param context the validation configuration
    * @return LinkedMap of records that can be read to/from a DataSource
    */
    public Object  toRecord(Object data, ValidationContext context)
    throws Exception
    {
        throw new Exception("This DataSource does not support validation");
    }

    /**
     * Given a DataSource, return a a W3C XML Schema representation of the
     * DataSource.
     * @param ds to convert
     * @param out to write into
     */
    public void ds2Schema(DataSource ds, Writer out)
        throws Exception
    {
        out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");
        // The DataSource name and field types are written unescaped into attribute values.
        out.write("<xs:element name='"+ds.getName()+"'>");
        out.write("<xs:complexType>");
        out.write("<xs:any processContents='lax'/>");

        List fields = ds.getFieldNames();
        for (Iterator e = fields.iterator(); e.hasNext(); ) {
            String fieldName = (String)e.next();

            String xmlType = ds.getField(fieldName).getType();

            out.write(
                "<xs:attribute name='"+ fieldName +"' type='" + xmlType +"'/>");
        }
        out.write("<xs:anyAttribute processContents='lax'/>");
        out.write("</xs:complexType>");
        out.write("</xs:element>");
        out.write("</xs:schema>");
    }

    /**
     * Should this operationType be considered to alter the contents of the
     * DataSource?
     */
    public static boolean isModificationOperation(String operationType) {
        return (isAdd(operationType) || isRemove(operationType)
            || isUpdate(operationType)
            || "replace".equals(operationType));
    }

    /**
     * Should this operationType/operationID pair be considered to alter the contents of the
     * DataSource?
     */
    public boolean isModificationOperation(String opType, String opId) {
        if (isModificationOperation(opType)) return true;

            // An operationBinding with sqlType "update" marks an otherwise non-modifying
            // operation, such as a custom one, as modifying.
            Map opBinding = getOperationBinding(opType, opId);
            if (opBinding != null && "update".equals(opBinding.get("sqlType")))
                return true;
        return false;
    }

    /**
     * Should this DSRequest should be considered to alter the contents of the
     * DataSource?
     */
    public boolean isModificationRequest(DSRequest req) {
        return isModificationOperation(req.getOperationType(), req.getOperationId());
    }

    public static boolean isFetch(String opType) {
        return "fetch".equals(opType) || "select".equals(opType) || "filter".equals(opType);
    }

    public static boolean isAdd(String opType) {
        return "add".equals(opType) || "insert".equals(opType);
    }

    public static boolean isRemove(String opType) {
        return "remove".equals(opType) || "delete".equals(opType);
    }

    public static boolean isUpdate(String opType) {
        return "update".equals(opType);
    }

    public static boolean isDownload(String opType) {
        return "downloadFile".equals(opType) || "viewFile".equals(opType);
    }

    public static boolean isCustom(String opType) {
        return "custom".equals(opType);
    }

    public static boolean isCrud(String opType) {
        return isAdd(opType) || isFetch(opType) || isUpdate(opType) 
        		|| isRemove(opType);
    }
    
    /**
     * Standard operationType names.
     */
    public static final String OP_FETCH = "fetch";
    public static final String OP_ADD = "add";
    public static final String OP_REMOVE = "remove";
    public static final String OP_UPDATE = "update";
    public static final String OP_CUSTOM = "custom";
    public static final String OP_VALIDATE = "validate";

     /**
     * DSResponse: Called by DSRequest to service a request.
     */
    public DSResponse execute(DSRequest req) throws Exception {
        // Registered first so resources are released even if validation or execution throws.
        req.registerFreeResourcesHandler(this);

        String operationType = req.getOperationType();

        // Custom operations skip automatic validation.
        if (!isCustom(operationType)) {
            DSResponse validationFailure = validateDSRequest(req);
            if (validationFailure != null) return validationFailure;
        }

        // Marked started only after validation passes, so a request that failed validation is not
        // recorded as started.
        req.setRequestStarted(true);

        if (isFetch(operationType)) {
            return executeFetch(req);
        } else if (isAdd(operationType)) {
            return executeAdd(req);
        } else if (isRemove(operationType)) {
            return executeRemove(req);
        } else if (isUpdate(operationType)) {
            return executeUpdate(req);
        } else if (operationType.equals("replace")) {
            return executeReplace(req);
        } else if (operationType.equals("loadSchema")) {
            return executeLoadDS(req);
        } else if (isDownload(operationType)) {
            return executeDownload(req);

          } else if (operationType.equals("validate")) {
              DSResponse dsResponse = new DSResponse(this);
              dsResponse.setSuccess();
              return dsResponse;
        } else {
              // Any unrecognized operationType is dispatched as custom.
              return executeCustom(req);
        }

    }

    public Object setProperties(Map properties, Object target) {
        return setProperties(properties, target, null);
    }

    /**
     * Attempts to set field values by valueXPath.
     *
     */
    public Object setProperties(Map properties,
                               Object target, DSRequest dsRequest) {

        JXPathContext context = null;

        Map tryAsBean = null;
        Map adaptedProperties = new HashMap();

        for (Iterator i = properties.keySet().iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();

            DSField field = getField(fieldName);
            if (field == null) continue;

            Object value = properties.get(fieldName);

            String valueXPath = field.getValueXPath();

            if (valueXPath == null) {

                // no valueXPath specified, just set the field, via
                // DataSourceGetter/Setter methods if present, or as a property
                // on an otherwise bean-like object.
                if (tryAsBean == null) {
                    tryAsBean = new HashMap();
                }

                // Only Collection and Map values are adapted to the target setter's declared type;
                // scalars go through unchanged. If adaptation fails, the raw value is used.
                if (value instanceof Collection || value instanceof Map) {
                    try {
                        PropertyDescriptor pd = null;
                        try {
                            pd = new PropertyDescriptor(
                                    fieldName, target.getClass());
                        } catch (IntrospectionException ignore){
                        }
                        if (pd != null) {
                            value = adaptValue(pd, field, value, dsRequest);
                            // we can't modify 'properties' while iterating over
                            // its keys, so we do a separate loop later to handle
                            // swapping in our new values for the matching keys
                            // in 'properties', and in tryAsBean.
                            adaptedProperties.put(fieldName, value);
                        }
                    } catch (Exception e) {
                        log.warn("Exception trying to adapt collection/map: " +
                                fieldName + " for datasource: " + getName() +
                                ".  Actual error: " + e.toString());
                        e.printStackTrace();
                        log.info(e);
                    }

                }
                tryAsBean.put(fieldName, value);
                continue;
            }

            if (context == null) {
                context = JXPathContext.newContext(target);
            }

            Object adaptedValue = value;
            Pointer p = context.getPointer(valueXPath);
            // Only bean property pointers expose a setter type to adapt against; other pointer
            // kinds receive the raw value.
            if (p instanceof BeanPropertyPointer){
                try {
                    BeanPropertyPointer bpp = (BeanPropertyPointer)p;
                    Object bean = bpp.getBean();
                    PropertyDescriptor pd = new PropertyDescriptor(
                            bpp.getPropertyName(), bean.getClass());
                    if (pd != null) {
                       adaptedValue = adaptValue(pd, field, value, dsRequest);
                    }
                } catch (Exception e) {
                    log.warn("Exception trying to adapt value for valueXPath: " +
                             valueXPath + " for datasource: " + getName() +
                             ".  Actual error: " + e.toString());
                }
            }

            try {
                // A failed set is logged and skipped, so the other fields are still applied.
                context.setValue(valueXPath, adaptedValue);
            } catch (Exception e) {
                log.info("Couldn't set value at valueXPath: " +
                         valueXPath + " for datasource: " + getName() +
                         " - ignoring.  Actual error: " + e.toString());
            }
        }

        // Replace the original values with the adapted ones.
        for (Iterator i = adaptedProperties.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            properties.put(key, adaptedProperties.get(key));
            tryAsBean.put(key, adaptedProperties.get(key));
        }

        if (tryAsBean != null) {
            try {
                // Errors from the bulk bean set are swallowed after printing the stack trace, and
                // target is still returned.
                DataTools.setProperties(tryAsBean, target, this);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        return target;
    }

    private Object adaptValue(PropertyDescriptor pd, DSField field,
                              Object value, DSRequest dsRequest)
        throws Exception
    {
        Class javaClass = null;
        Class javaCollectionClass = null;
        Class javaKeyClass = null;

		// javaClass, javaCollectionClass and javaKeyClass are optional overrides of the element,
		// collection and key classes. An unknown class name is logged and that override is left
		// null.
		try {
            String typeName = field.getProperty("javaClass");
            if (typeName != null){
                javaClass = Class.forName(typeName);
            }
            typeName = field.getProperty("javaCollectionClass");
            if (typeName != null){
                javaCollectionClass = Class.forName(typeName);
            }
            typeName = field.getProperty("javaKeyClass");
            if (typeName != null){
                javaKeyClass = Class.forName(typeName);
            }
        } catch (Exception e) {
        	log.warn(e.getClass().getName() + " " + e.getMessage() + " encountered " +
        			 "whilst trying to derive Java classes from override class names " + 
        			 "for DataSource '" + getName() + "', field name '" + 
        			 field.getName() + "'");
        }
        // If we have a write method, pick up the parameter and attempt
        // to adapt TODO: What if we have multiple write methods?
        Method method = pd.getWriteMethod();
        Class[] argTypes = method.getParameterTypes();
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);
        
        VersionSafeChecker.GenericParameterNode targetGenericInfo = null;
        if (genericInfo != null && genericInfo.size() > 0)
        	// property setters take a single parameter, so only the first
        	// entry is relevant
        	targetGenericInfo = 
        		(VersionSafeChecker.GenericParameterNode)genericInfo.get(0);
        // When the first generic node describes the parameter type itself, descend to its type
        // arguments. For example, for List<Foo> the node for List is skipped and Foo remains.
        if (targetGenericInfo != null &&
        	targetGenericInfo.getClassByIndex(0) ==
        									argTypes[0])
        {
        	targetGenericInfo = targetGenericInfo.getChildNode();
        }
        ReflectionArgument reflectionArg = 
        	new ReflectionArgument(value.getClass(), value, true, true);
        if (argTypes.length > 0) {
            String fieldType = field.getType();
            // The field's type is looked up as a DataSource so that nested records can be built
            // from it; a non-DataSource type yields null.
            DataSource subDataSource = fieldType == null ? null :
                    forName(fieldType, dsRequest);
            value = Reflection.adaptValue(
                    argTypes[0], targetGenericInfo, reflectionArg, null, subDataSource, 
                    javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        }
        return value;
    }

    /**
     * Return list of Maps with fields as keys.
     */
    public List getListProperties(List list){
        return getListProperties(list, true, true);
    }
    
    /**
     * Return list of Maps with fields as keys.
     * 
     * @param list the list to pick properties from
     * @param dropExtraFields whether to drop properties not declared via fields in DS.
     * @param dropIgnoredFields whether to drop fields flagged ignore = true
     */
    public List getListProperties(List list, boolean dropExtraFields, boolean dropIgnoredFields) {
    	List rtn = new ArrayList();
    	// One ValidationContext is shared across all rows, so sub-DataSource lookups are shared
    	// too.
    	ValidationContext vc = new ValidationContext();
    	for (Iterator i = list.iterator(); i.hasNext(); ) {
    		rtn.add(getProperties(i.next(), dropExtraFields, dropIgnoredFields, vc));
    	}
    	return rtn;
    }

    /**
     * Return map with fields as keys.
     */
    public Map getProperties(Object obj) {
        return getProperties(obj, true, true);
    }

    /**
     * Return map with fields as keys.
     * 
     * @param obj the object to get properties from
     * @param dropExtraFields whether to drop properties not declared via fields in DS.
     * @param dropIgnoredFields whether to drop fields flagged ignore = true
     */
    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
    }
    
    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext){
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
    }

    public Map getProperties(Object obj, Collection propsToKeep) {
        return getProperties(obj, propsToKeep, false, false);
    }

    public Map getProperties(Object obj, Collection propsToKeep, 
    						 boolean dropExtraFields, boolean dropIgnoredFields) 
    {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
    }
    
    /**
     * Reads field values from obj in three stages: valueXPath fields via JXPath, then the
     * remaining fields as bean properties or Map entries, then date-only fields wrapped as
     * ISCDate. Returns null for a null obj. propsToKeep, when given, limits which fields are read.
     */
    public Map getProperties(Object obj, Collection propsToKeep, 
    						 boolean dropExtraFields, boolean dropIgnoredFields, 
    						 ValidationContext validationContext) 
    {
        if (obj == null) return null;

        JXPathContext context = null;

        List tryAsBean = null;
        Map ignoredFields = new HashMap();
        List hadXPath = null;

        LinkedMap result = new LinkedMap();
        List fieldNames = getFieldNames();
        for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();

            if (propsToKeep != null && !propsToKeep.contains(fieldName)) {
                continue;
            }

            DSField field = getField(fieldName);

            if (dropIgnoredFields && DataTools.getBoolean(field, "ignore")) {
                ignoredFields.put(fieldName, "ignore");
                continue;
            }

            // Under dropExtraFields, a field marked unknownType is kept only if it is declared in
            // this config's own fields map.
            if (dropExtraFields && DataTools.getBoolean(field, "unknownType")) {
                Map fields = (Map)dsConfig.get("fields");
                if (!fields.containsKey(fieldName)) continue;
            }

            String valueXPath = field.getValueXPath();

            if (valueXPath == null) {
                if (tryAsBean == null) tryAsBean = new ArrayList();
                tryAsBean.add(fieldName);
                continue;
            }

            if (hadXPath == null) hadXPath = new ArrayList();
            hadXPath.add(fieldName);

            if (context == null) {
                context = JXPathContext.newContext(obj);
            }
            try {
            	Object value = null;
            	if (field.isMultiple()) {
            		List valueList = null;
            		// For multiple fields, an XPath with no matches yields null rather than an
            		// empty list.
            		Iterator valueIterator = context.iterate(valueXPath);
            		while (valueIterator.hasNext()) {
            			if (valueList == null) {
            				valueList = new ArrayList();
            			}
            			valueList.add(valueIterator.next());
            		}
            		value = valueList;
            	} else {
            		value = context.getValue(valueXPath);
            	}
                
            	DataSource subDS = null;
            	// Nested DataSources are resolved from the validation context when there is one;
            	// otherwise through forName with no request.
            	if(validationContext != null){
            	    subDS = validationContext.getType(field.getType());
            	} else {
            	    subDS = forName(field.getType(), null);
            	}

                if (subDS != null) {
                	value = getSubValue(subDS, field, value,
                						propsToKeep, dropExtraFields, dropIgnoredFields, validationContext);
                }

                result.put(fieldName, value);
            } catch (Exception e) {
                log.info("Couldn't get value at valueXPath: " +
                         valueXPath + " for datasource: " + getName() +
                         " - ignoring.  Actual error: " + e.toString());
            }
        }

        // The bean/Map stage runs when extras are kept, when some fields lacked a valueXPath, or
        // when propsToKeep is given.
        if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {

            Map beanValues = null;
            // For a plain Map, values are read straight from the Map below. ISCMapBean is read as
            // a bean instead.
            if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
                // could have fields from both hadXPath Or tryAsBean lists
                beanValues = new HashMap();
            } else {
                try {
                    if (propsToKeep != null) {
                        if (hadXPath != null) {
                            // Copied before removing the XPath fields, so the caller's collection
                            // is not modified.
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadXPath);
                        }

                        beanValues = DataTools.getProperties(obj, propsToKeep);
                    } else {
                        if (hadXPath != null && tryAsBean != null)
                            tryAsBean.removeAll(hadXPath);
                        // A null property list reads every bean property, which is how extra
                        // fields are kept.
                        beanValues = DataTools.getProperties(obj,
                            dropExtraFields ? tryAsBean : null);
                    }
                } catch (Exception e) {
                    log.info("Couldn't get values: " +
                             tryAsBean + " for datasource: " + getName() +
                             " - ignoring.  Actual error: " + e.toString());
                    beanValues = new HashMap();
                }
            }

            for (Iterator i = beanValues.keySet().iterator(); i.hasNext(); ) {
                String key = i.next().toString();
                DSField field = getField(key);

                // IToJSON values serialize themselves and are left as they are.
                if(field != null && !(beanValues.get(key) instanceof IToJSON)){
    	            try {
                        DataSource subDS;

                        if (validationContext != null) {
                            subDS = validationContext.getType(field.getType());
                        } else {
                            subDS = forName(field.getType(), null);
                        }

                        if (subDS != null) {
    	                    Object value = getSubValue(subDS, field, beanValues.get(key),
    	    	                				propsToKeep, dropExtraFields, dropIgnoredFields, validationContext);
    	                    beanValues.put(key, value);
                        }
    	            } catch (Exception e) {
    	                log.warn("Error looking for sub-DataSource " +
    	                         field.getType() + " in datasource: " + getName() +
    	                         ".  Actual error: " + e.toString());
    	            }

                }
            }

            if (obj instanceof Map) {
                // pick the keys to read from the Map: propsToKeep if given,
                // the bean-style fields when dropping extra fields, otherwise
                // every key that isn't an ignored field
                Iterator i = null;
                if (propsToKeep != null) {
                    i = propsToKeep.iterator();
                } else if (dropExtraFields) {
                    i = tryAsBean.iterator();
                } else {
                    i = DataTools.mapDisjunction(
                        (Map) obj, ignoredFields).keySet().iterator();
                }
                for (; i.hasNext(); ) {
                    Object key = i.next();
                    // Map entries only fill gaps; values already found as bean properties are
                    // kept.
                    if (beanValues.get(key) == null) {
                        Object value = ((Map)obj).get(key);
                        DSField field = getField(key.toString());
                        if(field != null && !(value instanceof IToJSON)){
                            try {
                                DataSource subDS = validationContext != null ? 
                                        validationContext.getType(field.getType()) :
                                        forName(field.getType(), null);
                                if (subDS != null) {
                                    value = getSubValue(subDS, field, value,
                                           propsToKeep, dropExtraFields, dropIgnoredFields, validationContext);
                                }
                            } catch (Exception e) {
                                log.warn("Error looking for sub-DataSource " +
                                         field.getType() + " in datasource: " + getName() +
                                         ".  Actual error: " + e.toString());
                            }
                        }
                        if (value != null) beanValues.put(key, value);
                    }
                }
            } else if (config.getBoolean("supportDynamicBeans", false) && tryAsBean != null && dropExtraFields) {
                // If supportDynamicBeans is set, look for a generic property
                // getter named "get" for fields not found as bean properties.

                try {
                    // Assumes a single-argument get(String) on dynamic beans. A missing method is
                    // silent; other failures are logged.
                    Method getter = Reflection.findMethod(obj, "get");
                    if (getter != null) {
                        for (Iterator i = tryAsBean.iterator(); i.hasNext(); ) {
                            String propertyName = (String)i.next();
                            if (beanValues.get(propertyName) == null) {
                                Object value = getter.invoke(obj, 
                                    propertyName);

                                DSField field = getField(propertyName);
                                if(field != null && !(value instanceof IToJSON)){
                                    try {
                                        DataSource subDS = validationContext != null ? 
                                                validationContext.getType(field.getType()) :
                                                forName(field.getType(), null);

                                        if (subDS != null) {
                                            value = getSubValue(subDS, field, value,
                                                                propsToKeep, dropExtraFields, dropIgnoredFields, validationContext);
                                        }
                                    } catch (Exception e) {
                                        log.warn("Error looking for sub-DataSource " +
                                                 field.getType() + " in datasource: " + getName() +
                                                 ".  Actual error: " + e.toString());
                                    }
                                }
                                if (value != null) beanValues.put(propertyName, value);
                            }
                        }
                    }
                } catch (Exception e){
                    if (!(e instanceof NoSuchMethodException)) {
                        log.warn("Error trying to mine dynamic bean.  Actual error: "
                                + e.toString());
                    }
                }
            }

            // if these got set via valueXPath, DO NOT ALLOW THEM TO BE
            // OVERWRITTEN by Bean presentation style properties.
            if (hadXPath != null) {
                // Each key comes from hadXPath itself, so every XPath-derived field is removed
                // from beanValues.
                for (Iterator i = hadXPath.iterator(); i.hasNext(); ){
                    Object key = i.next();
                    if (hadXPath.contains(key)) {
                        beanValues.remove(key);
                    }
                }
            }

            // putAllNotPresent keeps XPath results already in result.
            DataTools.putAllNotPresent(result, beanValues);
        }

        // Date values of date-only fields become ISCDate so they serialize without a time portion.
        // Datetime-like types are left as Date. The cast assumes a BasicDataSource; otherwise the
        // field is logged and skipped.
        for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            Object value = result.get(fieldName);
            if (value == null || !(value instanceof Date)) continue;

            DSField field = getField(fieldName);

            String fieldType = null;
            try {
            	fieldType = ((BasicDataSource)this).getSimpleBaseType(field.getType());
            } catch(Exception e) {
            	log.warn("Unable to look up simpleBaseType for field: " + fieldName);
            	continue;
            } 
            
            if ("date".equals(fieldType) && 
            	!("datetime".equals(field.getType()) ||
                  "dateTime".equals(field.getType()) ||
                  "modifierTimestamp".equals(field.getType())))
            {
                // values of date-only fields are wrapped as ISCDate
                value = new ISCDate(((Date)value).getTime());
                result.put(fieldName, value);
            }
        }
        return result;
    }

    private Object getSubValue(DataSource subDS, DSField field, Object value,
    						   Collection propsToKeep, boolean dropExtraFields, 
    						   boolean dropIgnoredFields, ValidationContext validationContext) 
    {
        // If we have collection types, use subDS to fill them
        JSONFilter filter = null;
        IBeanFilter beanFilter = null;
        // A JSONFilter is unwrapped and its inner object is converted. Its bean filter is not
        // applied here.
        if (value instanceof JSONFilter) {
            filter = (JSONFilter)value;
            value = filter.getObj();
            beanFilter = filter.getBeanFilter();
        }

    	if (value == null) {
    		return null;
    	} else if (value instanceof Collection || field.getBoolean("multiple")) {
        	List list = new ArrayList();
        	
        	if (value instanceof Collection) {
        		for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
        			Map record = subDS.getProperties(
                            i.next(), propsToKeep, dropExtraFields, dropIgnoredFields,
                            validationContext);
        			list.add(record);
        		}
        	} else if (value instanceof Map) {
        		Map map = new LinkedMap();
        		for (Iterator i = ((Map)value).keySet().iterator(); i.hasNext(); ) {
        			Object key = i.next();
        			Object mapValue = ((Map)value).get(key);
        			if (isSerializable(mapValue)) {
        				map.put(key, mapValue);
        			} else {
	        			Map record = subDS.getProperties(mapValue,
                                propsToKeep, dropExtraFields, dropIgnoredFields,
                                validationContext);
	        			map.put(key, record);
        			}
        		}
        		return map;
        	} else {
        		list.add(subDS.getProperties(value, propsToKeep, dropExtraFields,
                            dropIgnoredFields, validationContext));
        	}
        	return list;
    	} else {
            // The single-record path does not pass validationContext on.
            return subDS.getProperties(value, propsToKeep, dropExtraFields,
                    dropIgnoredFields);
        }
    }

    /**
     * Simple values that can be sent as they are: strings, numbers, booleans, dates and enums.
     */
    private boolean isSerializable(Object obj) {
        return
            obj instanceof String || obj instanceof Number ||
            obj instanceof Boolean || obj instanceof Date ||
            VersionSafeChecker.isEnum(obj);
    }

    public ErrorReport validate(Map data,
                                boolean reportMissingRequiredFields)
        throws Exception

    {
        ValidationContext context = new ValidationContext();

        context.setPropertiesOnly(!reportMissingRequiredFields);

        toRecords(data, context);

        Map errors = context.getErrors();
        // Returns null when valid. Otherwise only the first ErrorReport is returned, and its
        // choice follows the error map's iteration order.
        if (errors == null) return null;

        return (ErrorReport)errors.values().toArray()[0];
    }

    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {
        // The flag keeps a request from being validated twice, for example when execute is reached
        // again for the same request.
        if (dsRequest.getBeenThroughValidation()) return null;

        dsRequest.setBeenThroughValidation(true);

        List errors = validateDSRequest(this, dsRequest);
        if (errors != null) {
            Logger.validation.info("Validation error: " +
                                        DataTools.prettyPrint(errors));
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
            dsResponse.setErrors(errors);
            return dsResponse;
        }

        return null;
    }

    public static List validateDSRequest(DataSource dataSource, DSRequest dsRequest)
        throws Exception
    {
        String operationType = dsRequest.getOperationType();
        // Only add, update, replace and validate are validated; removes never are.
        if (!isRemove(operationType) &&
            (isModificationOperation(operationType) ||
             "validate".equals(operationType)))
        {
            ValidationContext context = new ValidationContext();

            if ("partial".equals(dsRequest.getValidationMode()))
                context.setPropertiesOnly(true);

            // add DSRequest values to ValidationContext
            context.setRPCManager(dsRequest.rpc);
            context.setRequestContext(dsRequest.getRequestContext());
            
            // Updates validate only the supplied properties, so missing required fields are not
            // reported.
            if (dsRequest.getOperationType().equals("update")) {
                context.setPropertiesOnly();
            }

            // add DSRequest to ValidationContext
            context.setDSRequest(dsRequest);
           	// Coerced values are stored on the request even when there are errors.
           	dsRequest.setValidatedValues(dataSource.toRecords(
           				dsRequest.getValueSets(), context));
        	
            if (log.isDebugEnabled()) {
                log.debug("post-validation valueSet: " +
                          DataTools.prettyPrint(dsRequest.getValueSets()));
            }

            Map errors = context.getErrors();
            if (errors != null) {
                return new ArrayList(errors.values());
            }
        }
        return null;
    }

    public DSResponse executeFetch(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeRemove(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeAdd(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeUpdate(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeReplace(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeDownload(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeCustom(DSRequest req)
        throws Exception
    {
        return notSupported(req);
    }

    public DSResponse executeLoadDS(DSRequest req)
        throws Exception
    {
        Map result = new HashMap();
        result.put("dsName", getName());
        // the definition as a client gets it, without server-only properties
        StringWriter dsData = new StringWriter();
        toJSON(dsData, JSTranslater.instance());
        result.put("dsData", dsData.toString());
        DSResponse dsResponse = new DSResponse(this);
        List list = new ArrayList();
        list.add(result);
        dsResponse.setData(list);

        return dsResponse;
    }

    protected DSResponse notSupported(DSRequest req)
            throws Exception
    {
        // Declared to return DSResponse, but always throws; subclasses override the execute
        // methods they support.
        throw (new Exception("Operation type '" +
                              req.getOperationType() +
                              "' not supported by this DataSource (" +
                              getName() +
                        ")"));
    }

     /**
     * Returns the 'lastInsert', if any, generally used by the JDBC
     * implementations.
     *
     * @return the last inserted row
     */
    public Object getLastRow()
            throws Exception
    {
        throw (new Exception("Not supported by this DataSource (" +
                              getName() + ")"));
    }

     /**
     * If available, returns the generated primary keys
     */
    public Map getLastPrimaryKeys()
            throws Exception
    {
        throw (new Exception("Not supported by this DataSource (" +
                              getName() + ")"));
    }

    /**
     * A DataSource knows nothing about its base class, so this method exists
     * to clear extra data static to that base class that a DataSource instance
     * may reference.
     */
    public void clearState() {}

   /**
    * Convenience method to return a List of records representing
    * the row of DataSource's fetched by "criteria."
    */
   public List fetch(Object criteria)
           throws Exception
   {
       DSRequest req = new DSRequest(getName(), "fetch");
       req.setCriteria(criteria);
       return req.execute()
           .getDataList();
   }

   /**
    * Convenience method to return Records fetched by criteria.
    */
   public List fetch(String key, Object value)
           throws Exception
   {
       return fetch(DataTools.buildMap(key, value));
   }

   /**
    * As fetch(), but issues a "filter" operation.
    */
   public List filter(Object criteria)
           throws Exception
   {
       DSRequest req = new DSRequest(getName(), "filter");
       req.setCriteria(criteria);
       return req.execute()
           .getDataList();
   }

   /**
    * Convenience method to insert a record.
    * @param values key value pairs
    * @return the number of records affected.
    */
   public long add(Object values)
           throws Exception
   {
       DSRequest req = new DSRequest(getName(), "add");
       req.setValues(values);
       return req.execute()
           .getAffectedRows();
   }

   /**
    * Convenience method to replace (insert or update)
    * @param values key value pairs
    * @return the number of records affected.
    */  
   public long replace(Object values) throws Exception {
       DSRequest req = new DSRequest(getName(), "replace");
       req.setValues(values);
       return req.execute()
           .getAffectedRows();
   }
   
   /**
    * Convenience method to update all records that match criteria.
    * @param criteria search criteria
    * @param values new data values
    * @return the number of records affected.
    */
   public long update(Object criteria, Object values)
           throws Exception
   {
       DSRequest req = new DSRequest(getName(), "update");
       req.setCriteria(criteria);
       req.setValues(values);
       return req.execute()
           .getAffectedRows();
   }

   /**
    * Convenience method to removes all records that match criteria.
    * @param criteria search criteria
    * @return the number of records affected.
    */
   public long remove(Object criteria)
           throws Exception
   {
       DSRequest req = new DSRequest(getName(), "remove");
       req.setCriteria(criteria);
       return req.execute()
           .getAffectedRows();
   }

   /**
    * Synonymn for add()
    */
   public long insert(Object values)
           throws Exception
   {
       return add(values);
   }

   /**
    * Synonymn for remove().
    * @param criteria search criteria
    * @return the number of records affected.
    */
   public long delete(Object criteria)
           throws Exception
   {
       return remove(criteria);
   }

   /**
    * Synonymn for fetch().
    * @param criteria search criteria
    * @return a DataSource set (list of Maps)
    */
   public List select(Object criteria)
           throws Exception
   {
       return fetch(criteria);
   }

   /**
    * Synonymn for fetch().
    * @param key search field
    * @param value search value
    * @return a DataSource set (list of Maps)
    */
   public List select(String key, Object value)
           throws Exception
   {
       return fetch(key, value);
   }

   /**
    * Synonymn for fetchSingle().
    * @param criteria search criteria
    * @return a Map object that represents the stuff.
    */
   public Map selectSingle(Object criteria)
           throws Exception
   {
       return fetchSingle(criteria);
   }

   /**
    * Synonymn for fetchSingle().
    * @param key search field
    * @param value search value
    * @return a Map object that represents the stuff.
    */
   public Map selectSingle(String key, Object value)
           throws Exception
   {
       return fetchSingle(key, value);
   }

   /**
    * Not supported by this class.
    * @param criteria search criteria
    */
   public Map selectUnique(Map criteria)
           throws Exception
   {
       throw (new Exception("not supported by this class"));
   }

   /**
    * Single-return, single-criteria version of fetch.
    * @param key search field
    * @param value search value
    */
   public Map fetchSingle(String key, Object value)
           throws Exception
   {
       return forceSingle(fetch(key, value));
   }

   /**
    * Convenience versions of fetch which returns a Map, not a List.
    * @param criteria search criteria
    * @return a Map object that represents the stuff.
    */
   public Map fetchSingle(Object criteria)
           throws Exception
   {
       return forceSingle(fetch(criteria));
   }

    /**
    * Convenience version for filter() that takes an single key/value pair for
    * criteria.
    * @return a List object that represents the filtered list.
    */
   public List filter(String key, Object value)
           throws Exception
   {
       return filter(DataTools.buildMap(key, value));
   }
   
   /**
    * Forces the result to be a single result (one row only), or signals an
    * error.
    * @param result list of input rows
    */
   protected Map forceSingle(List result)
           throws Exception
   {
       // An empty result gives null; more than one row throws.
       if (result.size() == 0) return null;
       if (result.size() > 1) {
           throw (new Exception(
                   "Fetched multiple results when trying single"));
       }
       return (Map)result.get(0);
   }

    /**
    * Converts a basic DataSource object to its XML representation which can be
    * stored on the file system and reloaded at a later time.
    */
    public String toXML() {
        return toXML(dsConfig);
    }

    public String toXML(Map dsConfig) {
        StringBuffer buf = new StringBuffer();

        buf.append("<DataSource \n");

        List complexValueKeys = new ArrayList();
        for (Iterator i = dsConfig.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            if ((value instanceof List) ||
                (value instanceof Map)) {
                // Fields are written separately in their own <fields> block below.
                if ("fields".equals(key.toString())) continue;
                complexValueKeys.add(key);
                continue;
            }
            buf.append("\t" + key + "=\"" + StringEscapeUtils.escapeXml(String.valueOf(value)) + "\"\n");
        }
        buf.append(">\n");

        buf.append("\n\t<fields>\n");
        Object fieldList = dsConfig.get("fields");
        StringWriter fw = new StringWriter();
        Iterator fields = null;
        if (fieldList instanceof Map) {
            fields = ((Map)fieldList).values().iterator();
        }
        if (fieldList instanceof List) {
            fields = ((List)fieldList).iterator();
        }
        if (fields != null) {
            while (fields.hasNext()) {
                fw.write("\t\t");
                try {
                    XML.recordToXML("field", (Map)fields.next(), fw, true, null);
                } catch (Exception e) {
                    log.warn("Unable to XMLSerialize field: " + e.toString());
                }
            }
        }
        buf.append(fw.toString());
        buf.append("\t</fields>\n");

        for (Iterator i = complexValueKeys.iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            StringWriter sw = new StringWriter();
            try {
                if (value instanceof List) {
                    buf.append("\t<" + key.toString() + ">\n");
                    // The child tag is the key minus its last character. For example,
                    // "operationBindings" gives <operationBinding> elements.
                    XML.recordsToXML(
                            key.toString().substring(0, key.toString().length() - 1),
                        (List)value, sw, true, null);
                    buf.append("\t\t" + sw.toString());
                    buf.append("\t</" + key.toString() + ">\n");
                } else if (value instanceof Map){
                    XML.recordToXML(key.toString(), (Map)value, sw, true, null);
                    buf.append(sw.toString());
                }
            } catch (Exception e) {
                log.warn("Unable to XMLSerialize value for key: " + key.toString());
            }
        }

        buf.append("</DataSource>\n");

        return buf.toString();

    }

    public static boolean useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);
    
    public void toJSON(Writer out, JSTranslater jsTrans)
        throws UnconvertableException, IOException
    {
        Map dsConfig = getConfig();
        // work on a copy so server-only properties can be stripped
        Map maskedConfig = new HashMap(dsConfig);

        // remove server objects and related restricted information
        maskedConfig.remove("serverObject");
        maskedConfig.remove("serverConstructor");
        maskedConfig.remove("schemaBean");
        maskedConfig.remove("beanClassName");
        maskedConfig.remove("configBean");

        List operationBindings = (List)maskedConfig.get("operationBindings");
        if (operationBindings != null) {
            List newBindings = new ArrayList();
            maskedConfig.put("operationBindings", newBindings);

            for (int i=0; i < operationBindings.size(); i++) {
                // Each binding is copied before server-side clauses and scripts are removed, so
                // the stored bindings keep them.
                Map newBinding = new HashMap((Map)operationBindings.get(i));
                newBinding.remove("serverObject");
                newBinding.remove("customSQL");
                newBinding.remove("customHQL");
                newBinding.remove("selectClause");
                newBinding.remove("tableClause");
                newBinding.remove("whereClause");
                newBinding.remove("valuesClause");
                newBinding.remove("orderClause");
                newBinding.remove("groupClause");
                newBinding.remove("groupWhereClause");
                newBinding.remove("language");
                newBinding.remove("script");

                newBindings.add(newBinding);
            }
        }

        if (this instanceof BasicDataSource && ((BasicDataSource)this).autoDeriveDS != null) {
        	DataSource inheritsFrom = ((BasicDataSource)this).autoDeriveDS;
        	maskedConfig.put("inheritsFrom", inheritsFrom);
        }

        Map fields = (Map)maskedConfig.get("fields");
        // The cast assumes this is a BasicDataSource.
        DataSource superDS = ((BasicDataSource)this).getSuper();

        if (fields != null) {
            List fieldList = new ArrayList();
            for (Iterator i = fields.keySet().iterator(); i.hasNext(); ) {
                String fieldName = (String)i.next();
                Object fieldObj = fields.get(fieldName);
                // Copy-on-write flag: a field map is cloned at most once, before its first edit,
                // so the shared config is not mutated.
                boolean copied = false;

                if (!(fieldObj instanceof Map)) {
                    fieldList.add(fieldObj);
                    continue;
                }

                Map fieldMap = (Map) fieldObj;

                if (!fieldMap.containsKey("name")) {
                    if (!copied) {
                        fieldMap = new LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("name", fieldName);
                }

                // ignored fields are dropped from client data, unless the
                // super DataSource has the field
                if (DataTools.getBoolean(fieldMap, "ignore")) {
                    DSField superField = null;
                    if (superDS != null) superField = superDS.getField((String)fieldMap.get("name"));
                    if (superField == null) continue;
                    // such inherited fields are sent as hidden
                    if (!copied) {
                        fieldMap = new LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("hidden", "true");
                }

                // fields from another table can't be saved unless stated otherwise
                if ((fieldMap.get("tableName") != null) &&
                    (fieldMap.get("canSave") == null))
                {
                    if (!copied) {
                        fieldMap = new LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("canSave", Boolean.FALSE);
                }

                try {
                    String typeName = (String)fieldMap.get("type");
                    Map typeDef = ((BasicDataSource)this).getBuiltinType(typeName);
                    if (typeDef != null) {
                        // Built-in type defaults for hidden and canEdit fill in only when the
                        // field does not set them, on a copy of the field map.
                        if (!copied) {
                            fieldMap = new LinkedMap(fieldMap);
                            copied = true;
                        }
                        if (fieldMap.get("hidden") == null && typeDef.get("hidden") != null) {
                            fieldMap.put("hidden", typeDef.get("hidden"));
                        }                        
                        if (fieldMap.get("canEdit") == null && typeDef.get("canEdit") != null) {
                            fieldMap.put("canEdit", typeDef.get("canEdit"));
                        }                        
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }

                fieldList.add(fieldMap);
                
            }
            maskedConfig.put("fields", fieldList);
        }
        
        if (useAxisForSQLDS && "sql".equals(getType())) {
        	maskedConfig.put("__autoConstruct", "WSDataSource");
        }

        jsTrans.toJS(maskedConfig, out);
    }

    /**
    * Return XML from the fields
    * @return Field list in XML
    */
    public String getFieldXML()
        throws Exception
    {
        return getFieldXML(fieldList);
    }

    /**
    * Return XML from the fields.
    * @param fields a list of Fields, as Maps of Field attributes
    * @return the fields serialized as XML
    */
    public static String getFieldXML(List fields)
        throws Exception
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<fields>\n");
        for (Iterator i = fields.iterator(); i.hasNext(); ) {
            Object map = i.next();
            // Non-Map entries are logged and skipped.
            if (!(map instanceof Map)) {
                log.warn("Found object of type " + map.getClass() +
                         " in list passed to " +
                         "getFieldXML - was expecting Map");
                continue;
            }

            StringWriter out = new StringWriter() ;
            XML.recordToXML("field", (Map)map, out);
            xml.append("\t");
            xml.append(out.toString());
        }
        xml.append("</fields>\n");
        return xml.toString();
    }
    
    /**
     * Given some value that has a type that maps on to this field's type,
     * converts it to a String appropriate for use in a SQL where clause.
     * 
     * @param value the object to be converted (will usually be a String)
     * @param key the key that represented this object, which may be the name of a
     * 	column in a different DataSource related on a foreign key.
     * @return the converted String or <code>null</code> if value is null
     */
    public String escapeValueForWhereClause(Object value, Object key) {
    	// The base class does no escaping and only stringifies.
    	return value == null ? null : value.toString();
    }

    /**
     * Given a field name and value, performs a fetch.
     *
     * @param columnName the name of the field to fetch against
     * @param value the value of that field
     * @return true if we got a result, false if not
     */
    public boolean hasRecord(String columnName, Object value)
        throws Exception
    {
        Map criteria = new HashMap();
        criteria.put(columnName, value);
        return hasRecord(criteria);
    }

    public boolean hasRecord(Map criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "fetch");
        req.setCriteria(criteria);
        DSResponse resp = req.execute();

        // True when the fetch returns a record: a single Map, or a list of at least one row.
        if (!(resp.getData() instanceof Map) && resp.getRowCount() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches the row whose primary key is id.
     * @param  id the primary key value to search for
     * @return the entry for the given ID
     */
    public Map fetchById(Object id)
            throws Exception
    {
        // Uses only the first primary key, so a DataSource with a composite key is fetched by one
        // column.
        if (getPrimaryKey() == null) {
            throw (new Exception(
                    "Cannot fetch by ID - DataSource has no primary key field"));
        }
        Map criteria = new HashMap();
        criteria.put(getPrimaryKey(), id);
        DSRequest req = new DSRequest(getName(), "fetch");
        req.setCriteria(criteria);
        DSResponse resp  = req.execute();

        return resp.getRecord();
    }

    public Object transformFieldValue(DSField field, Object obj) {
        return obj;
    }

	/**
	 * Defaults used when the config leaves them unset: "string", "_ordinal" and "_constant".
	 */
	public String getEnumTranslateStrategy(){
		String value = (String)dsConfig.get("enumTranslateStrategy");
		if (value == null)
			value = "string";
		return value;
	}

	public void setEnumTranslateStrategy(String newValue){
		dsConfig.put("enumTranslateStrategy", newValue);
	}

	public String getEnumOrdinalProperty(){
		String value = (String)dsConfig.get("enumOrdinalProperty");
		if (value == null)
			value = "_ordinal";
		return value;
	}

	public String getEnumConstantProperty(){
		String value = (String)dsConfig.get("enumConstantProperty");
		if (value == null)
			value = "_constant";
		return value;
	}

	public void setEnumOrdinalProperty(String newValue){
		dsConfig.put("enumOrdinalProperty", newValue);
	}

	public void setEnumConstantProperty(String newValue) {
		dsConfig.put("enumConstantProperty", newValue);
	}


	//
	// AdvancedCriteria support.
	//


	Evaluator evaluator;

    /**
     * Created lazily once per instance; operators added with addSearchOperator stay on this
     * evaluator.
     */
    Evaluator getEvaluator(){
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        return evaluator;
    }
    
    /**
     * Add a SearchOperator, so you can build new searches into your
     * DataSources.
     */
    public void addSearchOperator(Operator op) {
        getEvaluator().addSearchOperator(op);
    }

    
    
    public boolean matchesCriteria(Map values, AdvancedCriteria criteria)
    		throws Exception
    {
    	return getEvaluator().valuesMatchCriteria(values, criteria);
    }
    
    public boolean matchesCriteria(Map values, Map rawCriteria)
    		throws Exception
    {
    	AdvancedCriteria criteria = Evaluator.parseAdvancedCriteria(rawCriteria);
    	return getEvaluator().valuesMatchCriteria(values, criteria);
    }

    /**
     * Releases this DataSource via the DataSourceManager.
     */
    public void freeResources() {
        DataSourceManager.free(this);
    }
    
    public boolean hasRelation(DataSource relatedDS) {
        return (getRelation(relatedDS) != null);
    }
    
    public boolean isRelatedThroughPrimaryKey(DataSource relatedDS) {
        Relation rel = getRelation(relatedDS);
        if (rel == null || rel.getToField() == null) return false;
        return rel.getToField().isPrimaryKey();
    }
    
    /**
     * A foreignKey of the form "ds.field" relates to that DataSource's field. For example,
     * "orders.id" matches relatedDS "orders" and uses its field "id". A bare "field" counts only
     * when relatedDS has this DataSource's name, and the field then maps to itself. The first
     * matching field wins, and null means no relation.
     */
    public Relation getRelation(DataSource relatedDS) {
        Relation relation = new Relation();
        relation.setFromDataSource(this);
        relation.setToDataSource(relatedDS);
        for (Iterator fields = getFields().iterator(); fields.hasNext(); ) {
            DSField field = (DSField)fields.next();
            if (field.getForeignKey() != null) {
                String[] parsed = field.getForeignKey().split("\\.");
                if (parsed.length == 1) {
                    if (getName().equals(relatedDS.getName())) {
                        relation.setFromField(field);
                        relation.setToField(field);
                        return relation;
                    }
                } else if (parsed.length == 2) {
                    if (relatedDS.getName().equals(parsed[0])) {
                        relation.setFromField(field);
                        relation.setToField(relatedDS.getField(parsed[1]));
                        return relation;
                    }
                }
            }
        }
        
        return null;
    }
    
    public boolean canJoinIncludedFields() {
        return false;
    }

    public boolean isServerOnly() {
        return DataTools.getBoolean(dsConfig, "serverOnly");
    }

    public Object getTransactionObject(DSRequest dsRequest) {
        return null;
    }

    public boolean inheritsParent(){
        return false;
    }

    public List getLocalFieldNames(){
        Map fields = getRawFields();
        if (fields == null) return new ArrayList();
        return new ArrayList(fields.keySet());
    }
    
    public List getLocalFields() {
        List fieldNames = getLocalFieldNames();
        List fields = new ArrayList();
        if (fieldNames != null) {
	        for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
	            fields.add(getField((String)i.next()));
	        }
        }
        return fields;    
    }
     
	public boolean isInherited(DSField field) {
	    // A field counts as inherited when it is not in this config's own fields map.
	    return !(getLocalFieldNames().contains(field.getName()));
	}
	
}
