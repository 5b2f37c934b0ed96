package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one validation: the request it serves, whether only the given properties are
 * checked, the DataSources looked up as types, and the errors found, one ErrorReport per record.
 */
public class ValidationContext {

    private static Logger log = new Logger(ValidationContext.class.getName());

    private DSRequest dsRequest;
    private boolean propertiesOnly = false;
    /**
     * Insertion order keeps the reports in the order records first failed.
     */
    private Map errors = new LinkedHashMap();
    private Map types = new HashMap();

    public ValidationContext() {
    }

    public DSRequest getDSRequest() {
        return dsRequest;
    }

    public void setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    /** Nothing in a validation reads the RPCManager or the RequestContext, so they are not kept. */
    public void setRPCManager(RPCManager rpc) {
    }

    public void setRequestContext(RequestContext context) {
    }

    /**
     * Only the properties present are validated; missing required fields are not reported.
     */
    public void setPropertiesOnly() {
        setPropertiesOnly(true);
    }

    public void setPropertiesOnly(boolean propertiesOnly) {
        this.propertiesOnly = propertiesOnly;
    }

    public boolean isPropertiesOnly() {
        return propertiesOnly;
    }

    /**
     * The errors by record, or null if there are none.
     */
    public Map getErrors() {
        // Null rather than an empty map, so callers test for null.
        return errors.isEmpty() ? null : errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Adds an error on a field to the ErrorReport of the given record.
     */
    public void addError(Object record, String fieldName, String message) {
        // Records are map keys, so two records that are equal by equals() share one ErrorReport.
        ErrorReport report = (ErrorReport)errors.get(record);
        if (report == null) {
            report = new ErrorReport();
            errors.put(record, report);
        }
        report.addError(fieldName, new ErrorMessage(message));
    }

    /**
     * The DataSource named typeName, or null for a builtin type or a name that no DataSource has.
     * Each name is looked up once per context.
     */
    public DataSource getType(String typeName) {
        // Builtin types are never looked up as DataSources.
        if (typeName == null || BasicDataSource.builtinTypes.containsKey(typeName)) return null;
        // containsKey rather than get, so a name with no DataSource is cached as null and not
        // looked up again.
        if (!types.containsKey(typeName)) {
            DataSource ds = null;
            try {
                ds = DataSourceManager.getDataSource(typeName, dsRequest);
            } catch (Exception e) {
                // A lookup that throws counts as "no such type", logged only at debug.
                log.debug("No DataSource for type '" + typeName + "': " + e);
            }
            types.put(typeName, ds);
        }
        return (DataSource)types.get(typeName);
    }
}
