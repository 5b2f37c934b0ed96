package com.belvenix.velocity;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
* Velocity 1.7 evaluation of the templates and expressions in DataSource definitions
* (transaction chaining, "requires", mail) and of mail templates.
*/
public class Velocity {

    private static Logger log = new Logger(Velocity.class.getName());

    private static VelocityEngine engine;

    /** A single reference: $name or ${name}, then .property or .method(arguments without references) parts. */
    private static final String NAMES = "[A-Za-z_][\\w-]*(\\.[A-Za-z_][\\w-]*(\\([^()$]*\\))?)*";
    /**
     * Method arguments may hold no parentheses or $, so nested calls fall back to text evaluation.
     * "$responseData.last('ds').id" and "${a.b}" match; "$a + 1" does not.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$!?(" + NAMES + "|\\{" + NAMES + "\\})");

    /** The shared engine, logging its warnings and errors through this class's Logger. */
    public static synchronized VelocityEngine getEngine() throws Exception {
        // The field is set only after init() succeeds, so a failed init is retried on the next
        // call.
        if (engine == null) {
            VelocityEngine vEngine = new VelocityEngine();
            vEngine.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM, new LogChute() {
                public void init(RuntimeServices services) {}
                public boolean isLevelEnabled(int level) { return level >= WARN_ID; }
                public void log(int level, String message) { log(level, message, null); }
                public void log(int level, String message, Throwable t) {
                    if (level >= ERROR_ID) log.error(message, t);
                    else if (level == WARN_ID) log.warn(message, t);
                }
            });
            vEngine.init();
            engine = vEngine;
        }
        return engine;
    }

    /**
    * The variables that templates of a DSRequest see: the template context of its RPCManager
    * (or of the DSTransaction under its template context key "dsTransaction") and its own,
    * then $dsRequest, $criteria, $values, $oldValues, $dataSource, $userId, $rpcManager,
    * $currentDate and $responseData (first/last response data of the queue).
    */
    public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
        Map context = new HashMap();
        RPCManager rpc = dsRequest.getRPCManager();
        DSTransaction transaction = dsRequest.getDSTransaction();
        // Later puts win: the request's own context overrides the transaction's, which overrides
        // the RPCManager's, and the fixed keys below override all three.
        if (rpc != null) context.putAll(rpc.getTemplateContext());
        if (transaction != null) context.putAll(transaction.getTemplateContext());
        context.putAll(dsRequest.getTemplateContext());
        context.put("dsRequest", dsRequest);
        context.put("criteria", dsRequest.getCriteria());
        context.put("values", dsRequest.getValues());
        context.put("oldValues", dsRequest.getOldValues());
        context.put("dataSource", dsRequest.getDataSource());
        context.put("userId", dsRequest.getUserId());
        if (rpc != null) context.put("rpcManager", rpc);
        // Only defaulted, so a template context may supply its own currentDate.
        if (context.get("currentDate") == null) context.put("currentDate", new Date());
        // With neither an RPCManager nor a transaction, every lookup on $responseData gives null.
        context.put("responseData", new ResponseData(rpc != null ? rpc : transaction));
        return context;
    }

    /**
    * Puts $masterId into the context: when the field <code>name</code> of the request's
    * DataSource has a foreignKey ("DS.field" or "field"), the value of that field in the
    * last response of the DataSource it names.
    */
    public static void setMasterIdHandler(Map context, DSRequest dsRequest, String name) throws Exception {
        // Removed first so a value from an earlier field never stays behind when this field has no
        // foreign key.
        context.remove("masterId");
        DataSource ds = dsRequest.getDataSource();
        DSField field = (name == null || ds == null) ? null : ds.getField(name);
        String foreignKey = field == null ? null : field.getForeignKey();
        if (foreignKey == null) return;
        int dot = foreignKey.indexOf('.');
        // Without a dot, dot + 1 is 0. The whole key is then the field name, looked up in the
        // request's own DataSource.
        String masterDS = dot == -1 ? ds.getID() : foreignKey.substring(0, dot);
        // Expects the context to hold a ResponseData under "responseData", as
        // getStandardContextMap does.
        Object record = ((ResponseData)context.get("responseData")).last(masterDS);
        if (record instanceof Map) context.put("masterId", ((Map)record).get(foreignKey.substring(dot + 1)));
    }

    /** Evaluates a template; a template that is one reference gives that reference's object. */
    public static Object evaluate(String template, Map context) throws Exception {
        return evaluate(template, context, "Velocity", null, false, true);
    }

    /**
    * Evaluates a template under evaluationName (used in log and error messages). With
    * asObject, a template that is a single reference ("$responseData.last('ds').id") gives
    * the referenced object instead of its text; asString turns the result into a String.
    * The fourth argument is not used.
    */
    public static Object evaluate(String template, Map context, String evaluationName, Object unused,
                                  boolean asString, boolean asObject) throws Exception {
        if (template == null) return null;
        // Evaluation works on a copy, so #set in a template never writes into the caller's map.
        VelocityContext vContext = new VelocityContext(context == null ? new HashMap() : new HashMap(context));
        String trimmed = template.trim();
        if (asObject && REFERENCE.matcher(trimmed).matches()) {
            // #set keeps the referenced object itself; rendering it would give only its text. Any
            // "iscResult" key in the copied context is overwritten.
            getEngine().evaluate(vContext, new StringWriter(), evaluationName, "#set($iscResult = " + trimmed + ")");
            Object result = vContext.get("iscResult");
            // A null result stays null even with asString.
            return (asString && result != null) ? result.toString() : result;
        }
        StringWriter out = new StringWriter();
        getEngine().evaluate(vContext, out, evaluationName, template);
        return out.toString();
    }

    public static String evaluateAsString(String template, Map context) throws Exception {
        return (String)evaluate(template, context, "Velocity", null, true, false);
    }

    /** Reads a template file (UTF-8) and renders it. */
    public static String evaluateTemplateFileAsString(String templateFile, Map context) throws Exception {
        String template = new String(Files.readAllBytes(new File(templateFile).toPath()), "UTF-8");
        return (String)evaluate(template, context, templateFile, null, true, false);
    }

    /**
    * Evaluates a Velocity condition (as in <code>#if(...)</code>): TRUE or FALSE, or null
    * when the expression does not parse.
    */
    public static Boolean evaluateBooleanExpression(String expression, Map context, String evaluationName,
                                                    DataSource dataSource) throws Exception {
        try {
            // Only parse errors are caught; other evaluation failures propagate to the caller.
            Object result = evaluate("#if(" + expression + ")true#{else}false#end", context, evaluationName, null, true, false);
            if ("true".equals(result)) return Boolean.TRUE;
            if ("false".equals(result)) return Boolean.FALSE;
        } catch (ParseErrorException e) {
            log.warn(evaluationName + " expression of DataSource " + (dataSource == null ? null : dataSource.getID())
                     + " does not parse: " + expression, e);
        }
        return null;
    }

    /**
    * $responseData: the data of the first or last earlier response of the queue, optionally
    * of one DataSource and operation type; a list gives its first record.
    */
    public static class ResponseData {

        private Object queue;

        public ResponseData(Object queue) {
            this.queue = queue;
        }

        public Object first() { return find("first", null, null); }
        public Object first(String dsName) { return find("first", dsName, null); }
        public Object first(String dsName, String opType) { return find("first", dsName, opType); }
        public Object last() { return find("last", null, null); }
        public Object last(String dsName) { return find("last", dsName, null); }
        public Object last(String dsName, String opType) { return find("last", dsName, opType); }

        private Object find(String firstOrLast, String dsName, String opType) {
            Object data = null;
            if (queue instanceof RPCManager) data = ((RPCManager)queue).findResponseData(firstOrLast, dsName, opType);
            else if (queue instanceof DSTransaction) data = ((DSTransaction)queue).findResponseData(firstOrLast, dsName, opType);
            // An empty list gives null.
            if (data instanceof List) data = ((List)data).isEmpty() ? null : ((List)data).get(0);
            return data;
        }
    }
}
