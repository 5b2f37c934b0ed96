package com.belvenix.application;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An application: the operations a client may call by name, and for each user type the
 * constraints and outputs of those operations. The builtin application has no operations;
 * another application is read from <code>&lt;appID&gt;.app.xml</code> in the directories that
 * configuration names for apps. Either one executes a request through its DataSource.
 */
public class AppBase {

    /**
     * Its config is an empty map, so it has no operations and no user types, and every constraints
     * or outputs lookup on it gives null.
     */
    private static final AppBase builtinApplication = new AppBase(new HashMap());

    private Map appConfig;

    private AppBase(Map appConfig) {
        this.appConfig = appConfig;
    }

    public static AppBase findByAppID(String appID) throws Exception {
        // A null appID is treated the same as the builtin application ID.
        if (appID == null || DSRequest.BUILTIN_APPLICATION.equals(appID)) return builtinApplication;
        String dir = DataStructCache.getInstanceDir(appID, "apps", "app");
        File file = dir == null ? null : new File(dir, appID + ".app.xml");
        // A missing apps directory and a missing or non-regular file both end in the same "No
        // application" exception.
        if (file == null || !file.isFile()) throw new Exception("No application '" + appID + "'");
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            // The whole file must convert to a Map; any other top-level result fails this cast
            // with ClassCastException.
            return new AppBase((Map)XML.toDSRecords(reader));
        } finally {
            reader.close();
        }
    }

    public DSResponse execute(DSRequest dsRequest, RequestContext context) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        // A request whose DataSource cannot be resolved fails here, before anything is executed.
        if (ds == null) throw new Exception("No DataSource '" + dsRequest.getDataSourceName() + "'");
        return ds.execute(dsRequest);
    }

    /**
     * The operations by name, each a map with its dataSource, type and further settings.
     */
    public Map getOperationsMap() {
        return byID(appConfig.get("operations"), "operation");
    }

    /**
     * The user types the current user is of besides "*". The application knows no user, so
     * there are none.
     */
    public List userIsOfTypes() {
        return new ArrayList();
    }

    public Object getConstraintsForUserType(String userType, String operation) {
        Map op = getUserTypeOperation(userType, operation);
        return op == null ? null : op.get("constraints");
    }

    public Object getOutputsForUserType(String userType, String operation) {
        Map op = getUserTypeOperation(userType, operation);
        Object outputs = op == null ? null : op.get("outputs");
        // A String such as "a,b" is split by DataTools.commaSeparatedStringToList. Any other
        // value, including a list, is returned as it is.
        return outputs instanceof String ? DataTools.commaSeparatedStringToList((String)outputs) : outputs;
    }

    private Map getUserTypeOperation(String userType, String operation) {
        // An unknown user type, or a config without userTypes, gives null rather than an
        // exception.
        Map type = (Map)byID(appConfig.get("userTypes"), "userType").get(userType);
        return type == null ? null : (Map)byID(type.get("operations"), "operation").get(operation);
    }

    /**
     * Entries keyed by their ID (or name): from a list, from {childTag: [...]} as XML gives it,
     * or from a map that is already keyed so.
     */
    private static Map byID(Object obj, String childTag) {
        // XML gives {operation: [...]} for repeated child tags, so that one-key wrapper is removed
        // first.
        if (obj instanceof Map && ((Map)obj).size() == 1 && ((Map)obj).containsKey(childTag)) {
            obj = ((Map)obj).get(childTag);
        }
        // A map with neither ID nor name is taken as already keyed by ID. A single entry that has
        // one of them falls through and is keyed as a one-entry collection.
        if (obj instanceof Map && ((Map)obj).get("ID") == null && ((Map)obj).get("name") == null) return (Map)obj;
        Map result = new HashMap();
        if (obj == null) return result;
        for (Iterator i = DataTools.makeListIfSingle(obj).iterator(); i.hasNext(); ) {
            Map entry = (Map)i.next();
            // ID wins over name. A later entry with the same key replaces an earlier one. An entry
            // with neither goes under the null key, and an element that is not a Map fails the
            // cast.
            result.put(entry.get("ID") != null ? entry.get("ID") : entry.get("name"), entry);
        }
        return result;
    }
}
