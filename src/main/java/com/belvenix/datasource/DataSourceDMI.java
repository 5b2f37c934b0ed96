/*
 * Decides whether a DataSource request is served by a configured script, by a Java method on a
 * server object, or by neither, in which case execute returns null so the built-in operation runs.
 * execute first settles on an operation binding: an explicit one, a synthetic one built from a
 * DataSource-level serverObject methodName, or a synthetic one for operation types listed in
 * config. It then validates the request and works out dropExtraFields. A script is evaluated
 * through BuiltinRPC.evalServerScript with named bindings; otherwise the method is found on a
 * ServerObject and invoked by reflection, with arguments from Velocity-evaluated methodArguments
 * or from typed optional values. The result is used as a DSResponse or wrapped in one, and the
 * same instance also acts as the IScriptSource that names and locates the script.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class DataSourceDMI implements IScriptSource {

    /**
     * Shared by every instance; handed to scripts as the "log" binding and to server methods as
     * the Logger argument.
     */
    private static Logger log = new Logger(DataSourceDMI.class.getName());
    /**
     * Global config, read for DMI.dropExtraFields and for the list of operation types that need no
     * explicit binding.
     */
    private static Config config = Config.getGlobal();

    /**
     * Request being served; execute and both IScriptSource methods read it, so these methods only
     * make sense for the request given to the constructor.
     */
    DSRequest dsRequest;
    RPCManager rpc;
    RequestContext context;


    /**
     * Builds a fresh instance per call, so no request state is shared between calls.
     */
    public static DSResponse execute(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
        return new DataSourceDMI(dsRequest, rpc, context).execute();
    }

    public DataSourceDMI(DSRequest dsRequest, RPCManager rpc, RequestContext context) {
        this.dsRequest = dsRequest;
        this.rpc = rpc;
        this.context = context;
    }

    /**
     * A null return means "not handled here" and the caller falls through to built-in handling; a
     * non-null return is the complete response, including a validation failure.
     */
    public DSResponse execute() throws Exception {

        // Set before any early return, so the flag is true even when this method declines with
        // null.
        dsRequest.setBeenThroughDMI(true);

        String dsName = dsRequest.getDataSourceName();
        if (dsName == null) return null;

        DataSource ds = dsRequest.getDataSource();
        if (ds == null) return null;

        try {

        /*
         * Find the applicable operationBinding, which may be explicit or inline and may specify a serverObject
         * for a Java method to invoke or a script
         */
            String operationType = dsRequest.getOperationType();
            String operationId = dsRequest.getOperationId();
            boolean operationIdIsAuto = (operationId != null && operationId.equals(ds.getAutoOperationId(operationType)));


            // Label used in error messages and passed to ServerObject, e.g. "operationBinding for
            // DataSource: orders with operationType: fetch", with ", operationId: x" added only
            // for a non-auto id.
            String operationBindingString = "operationBinding for DataSource: " + ds.getName() +
                    " with operationType: " + operationType +
                    ((operationIdIsAuto || operationId == null) ? "" : ", operationId: " + operationId);

            Map operationBinding = ds.getOperationBinding(operationType, operationId);
            boolean haveExplicitBinding = operationBinding != null;

            // check for DataSource-level server default, with operationType for methodName
            Map defaultServerObjectConfig = ds.getServerObjectConfig();
            // With neither an explicit binding nor a DataSource-level serverObject there is
            // nothing to run, so decline.
            if (!haveExplicitBinding && defaultServerObjectConfig == null) {
                return null;  // no binding of any kind, use built-in operations
            } else if (!haveExplicitBinding && defaultServerObjectConfig.get("methodName") != null) {
                operationBinding = DataTools.buildMap("operationType", operationType);
                operationBinding.put("operationId", "methodName_" + defaultServerObjectConfig.get("methodName"));
            }

            // Still null when a default serverObject exists without a methodName; only operation
            // types listed in config get a synthetic binding, and any other type throws.
            if (operationBinding == null) {
                if (explicitBindingNotRequired(operationType)) {
                    operationBinding = DataTools.buildMap("operationType", operationType);
                    if (operationId != null) operationBinding.put("operationId", operationId);
                } else {
                    throw new Exception("attempt to call unknown operationType: " + operationType);
                }
            }

            // Now have a real or faked operationBinding.

            // does the request fail validation?
            DSResponse validationFailure = ds.validateDSRequest(dsRequest);
            // Validation runs before any script or method, and a failure response is returned
            // unchanged, without the dropExtraFields setting.
            if (validationFailure != null)
                return validationFailure;

            // An operation-level serverObject overrides the DataSource default;
            // opLevelServerObject later decides method-name precedence and whether the crudOnly
            // check applies.
            Map serverObjectConfig = (Map) operationBinding.get("serverObject");
            boolean opLevelServerObject = false;
            if (serverObjectConfig == null) {
                serverObjectConfig = defaultServerObjectConfig;
            } else {
                opLevelServerObject = true;
            }

            // Later settings win: config (default true), then DataSource, then serverObject, then
            // binding. Values count as true only if they lower-case to "true", and a custom
            // operation without a binding-level value is forced to false even if the serverObject
            // said true.
            boolean dropExtraFields = config.getBoolean("DMI.dropExtraFields", true);
            if (ds.dropExtraFieldsDefined()) {
                dropExtraFields = ds.dropExtraFields();
            }
            if (serverObjectConfig != null && serverObjectConfig.get("dropExtraFields") != null) {
                dropExtraFields = "true".equals(serverObjectConfig.get("dropExtraFields").toString().toLowerCase());
            }
            if (operationBinding.get("dropExtraFields") != null) {
                dropExtraFields = "true".equals(operationBinding.get("dropExtraFields").toString().toLowerCase());
            } else if ("custom".equals(operationType)) {
                dropExtraFields = false;
            }

            String scriptArgs = (String) operationBinding.get("args");
            String scriptLanguage = (String) operationBinding.get("language");
            String script = operationBinding.get("script") == null ? null : operationBinding.get("script").toString();

            Class returnValueClass;
            Object returnValue;

            // Script path: an inline script takes priority over any serverObject.
            if (script != null) {

                // Values when present, else criteria; the same rule is used for the method path's
                // Map argument.
                Map criteriaOrValues = dsRequest.getValues() == null ? dsRequest.getCriteria() : dsRequest.getValues();
                Map bindings = new HashMap();

                // Servlet objects are bound only when a request context exists; the Spring
                // beanFactory binding is best-effort and any failure to load it is ignored.
                if (context != null) {
                    bindings.put("context", context);
                    bindings.put("request", context.request);
                    bindings.put("response", context.response);
                    bindings.put("servletContext", context.servletContext);
                    try {
                        ISpringBeanFactory beanFactory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
                        if (beanFactory != null) {
                            bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
                        }
                    } catch (Throwable t) {
                        // Spring is unavailable - continue without a beanFactory binding
                    }
                }

                // The RPCManager is exposed under two names, as is the DataSource below.
                if (rpc != null) {
                    bindings.put("rpc", rpc);
                    bindings.put("rpcManager", rpc);
                }

                bindings.put("ds", ds);
                bindings.put("dataSource", ds);
                bindings.put("dsRequest", dsRequest);
                bindings.put("criteria", dsRequest.getCriteria());
                bindings.put("values", dsRequest.getValues());
                bindings.put("oldValues", dsRequest.getOldValues());
                bindings.put("criteriaOrValues", criteriaOrValues);

                bindings.put("log", log);

                // parameters for BuiltinRPC.evalServerScript
                DataTypeMap params = new DataTypeMap();
                params.put("engineName", scriptLanguage);
                params.put("script", script);
                params.put("bindings", bindings);

                Map scriptSourceContext = new HashMap();
                scriptSourceContext.put("operationType", dsRequest.getOperationType());
                scriptSourceContext.put("operationId", dsRequest.getOperationId());

                // Passes this object as the script source together with a context holding
                // operationType and operationId.
                params.put("scriptSource", this);
                params.put("scriptSourceContext", scriptSourceContext);

                // A transactional connection for this request is preferred; otherwise a new one is
                // taken from getConnection and freed in the finally block, while a transactional
                // one is left for its owner.
                Connection sqlConnection = null;
                boolean connectionIsTransactional = true;
                if (ds instanceof ISQLDataSource) {
                    sqlConnection = ((ISQLDataSource) ds).getTransactionalConnection(dsRequest);
                    if (sqlConnection == null) {
                        connectionIsTransactional = false;
                        sqlConnection = ((ISQLDataSource) ds).getConnection();
                    }
                    bindings.put("sqlConnection", sqlConnection);
                }

                try {
                    RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);
                    // The evaluator's data is read as a Map whose "evalResult" becomes the return
                    // value; its runtime class decides below whether it is already a DSResponse.
                    Map result = (Map) rpcResponse.getData();
                    returnValue = result.get("evalResult");
                    returnValueClass = returnValue == null ? null : returnValue.getClass();
                } finally {
                    if (sqlConnection != null && !connectionIsTransactional) {
                        ((ISQLDataSource) ds).freeConnection(sqlConnection);
                    }
                }

            } else {

                //
                // For some applicable configurations, decline to handle the request, so we
                //  fall through to the built-in datasource implementation.
                //
                if (haveExplicitBinding && serverObjectConfig == null) {
                    // An explicit binding with no serverObject at any level: any of these keys
                    // means a built-in implementation serves the operation, so decline with null.
                    if ("sql".equals(ds.getType())) {
                        // custom SQL clauses are handled by the built-in SQL implementation
                        if (operationBinding.containsKey("customSQL") ||
                                operationBinding.containsKey("selectClause") || operationBinding.containsKey("tableClause") ||
                                operationBinding.containsKey("whereClause") || operationBinding.containsKey("valuesClause") ||
                                operationBinding.containsKey("orderClause")) {
                            return null;
                        }
                        if (operationBinding.containsKey("criteria") || operationBinding.containsKey("values")) return null;
                        if (operationBinding.containsKey("exportResults")) return null;
                        if (operationBinding.containsKey("beanClassName")) return null;
                    }

                    if ("hibernate".equals(ds.getType())) {
                        if (operationBinding.containsKey("customSQL") || operationBinding.containsKey("customHQL")) return null;
                    }

                    // Keys checked for every DataSource type, not only sql.
                    if (operationBinding.containsKey("criteria") || operationBinding.containsKey("values")) return null;
                    if (operationBinding.containsKey("exportResults")) return null;
                    if (operationBinding.containsKey("requiresAuthentication")) return null;
                    if (operationBinding.containsKey("requiresRole")) return null;
                    if (operationBinding.containsKey("requires")) return null;
                    if (operationBinding.containsKey("mail")) return null;
                    if (operationBinding.containsKey("allowMultiUpdate")) return null;
                    if (operationBinding.containsKey("outputs")) return null;
                    if (operationBinding.containsKey("autoJoinTransactions")) return null;

                    // A custom operation with no serverObject has nothing to call here, so it is
                    // also left to built-in handling.
                    if ("custom".equals(operationType)) return null;

                    // a DataSource with a serverConstructor handles the request itself
                    if (ds.getConfig().get("serverConstructor") != null) {
                        return null;
                    }
                }

                // operationBinding we're reasonably sure we must execute ourselves
                if (serverObjectConfig == null) {
                    // Only reachable with an explicit binding that matched none of the declining
                    // keys, since without an explicit binding the default serverObject is known to
                    // be non-null.
                    throw new Exception("Can't find serverObject for " +
                            operationBindingString +
                            " - you must define a <serverObject> in the <operationBinding>" +
                            " or provide a default one at the same level as the <operationBindings> declaration.");
                }

                // if we're working from a DS-level default serverObject (not overridden), don't fire for non-CRUD operations
                // unless the declaration explicitly says it will handle them (crudOnly="false") or a serverMethod is specified
                if (!opLevelServerObject && operationBinding.get("serverMethod") == null) {
                    // Only the exact string "false" turns crudOnly off, so "FALSE" still limits a
                    // default serverObject to operations accepted by DataSource.isCrud.
                    Object crudOnlyObj = serverObjectConfig.get("crudOnly");
                    boolean crudOnly = true;
                    if (crudOnlyObj != null && crudOnlyObj.toString().equals("false")) crudOnly = false;
                    if (crudOnly && !DataSource.isCrud(operationType)) return null; 
                }

                // Values the ServerObject may pass when it has to construct the server instance.
                ReflectionArgument[] factoryOptionalArgs = new ReflectionArgument[] {
                        new ReflectionArgument(RPCManager.class, rpc, false, false),
                        new ReflectionArgument(DSRequest.class, dsRequest, false, false)
                };

                // build the serverObject from the operation-level or DataSource-level config
                ServerObject serverObject = new ServerObject(serverObjectConfig, context,
                        factoryOptionalArgs, operationBindingString);

                String explicitMethodName = null;
                // Precedence differs by level: an operation-level serverObject's methodName beats
                // the binding's serverMethod (with a warning), while for a DataSource-level
                // default serverMethod beats methodName.
                if (opLevelServerObject) {
                    explicitMethodName = (String) serverObjectConfig.get("methodName");

                    if (explicitMethodName != null) {
                        // methodName specified in both places is probably a mistake, so log a warning
                        if (operationBinding.get("serverMethod") != null) {
                            log.warn("DataSource " + ds.getName() + ", operationId " + operationId + ": " +
                                    "Found a 'methodName' (" + explicitMethodName + ") on the serverObject " +
                                    "AND a 'serverMethod' (" + operationBinding.get("serverMethod") + ") on the operationBinding. " +
                                    "serverObject.methodName takes precedence: calling " + explicitMethodName);
                        }

                    } else {
                        // no methodName on the serverObject: use serverMethod on the operationBinding (may be null)
                        explicitMethodName = (String) operationBinding.get("serverMethod");
                    }


                } else {
                    // prefer serverMethod on the operationBinding
                    explicitMethodName = (String) operationBinding.get("serverMethod");
                    
                    if (explicitMethodName == null && serverObjectConfig != null) {
                        // if this is a DS-level serverObject specified in the DS-config, honor "methodName"
                        explicitMethodName = (String) serverObjectConfig.get("methodName"); 
                    }
                }

                // Fallbacks when no name was given: strip the "methodName_" prefix of a synthetic
                // operationId, otherwise use the operationType, so a "fetch" request looks for a
                // public method named fetch.
                String methodName = explicitMethodName;
                if (methodName == null) {
                    String opId = (String)operationBinding.get("operationId");
                    if (opId != null && opId.indexOf("methodName_") == 0) {
                        methodName = opId.substring("methodName_".length());
                    } else {
                        // See if there is a public method name == operationType.
                        methodName = operationType;
                    }
                }

                Class serverObjectClass = serverObject._getClass();

                // A missing method declines quietly only when the name was implied; an explicitly
                // named method that does not exist is an error.
                Method method = serverObject.getMethod(methodName);
                if (method == null) {
                    if (explicitMethodName == null) {
                        // If no method was explicitly specified, default to built in operation
                        log.debug("DataSourceDMI: no public method name: " + methodName + " available on class: "
                                + serverObjectClass.getName() + " - defaulting to builtin operations.");
                        return null;

                    } else {
                        throw new Exception("DataSourceDMI: operationBinding specifies methodName=\"" + explicitMethodName
                                + "\", but no such public method is available on class: " + serverObjectClass.getName());
                    }
                }

                // The instance is obtained only after the method is known, and the method is
                // passed to getInstance.
                Object serverObjectInstance = serverObject.getInstance(method);

                String methodArguments = (String) operationBinding.get("methodArguments");

                ReflectionArgument[] requiredArgs = null;
                ReflectionArgument[] optionalArgs = null;

                Map criteriaOrValues = dsRequest.getValues() == null ? dsRequest.getCriteria() : dsRequest.getValues();
                Connection sqlConnection = null;
                boolean connectionIsTransactional = true;

                // evaluate each comma-separated methodArguments entry as a Velocity expression
                if (methodArguments != null) {
                    // Each comma-separated entry becomes one required argument, in order; e.g.
                    // "$ds,$rpc" gives two arguments, the DataSource and the RPCManager bound
                    // below.
                    List methodArgList = DataTools.simpleSplit(methodArguments, ",");
                    requiredArgs = new ReflectionArgument[methodArgList.size()];
                    VelocityEngine vEngine = Velocity.getEngine();
                    VelocityContext vContext = new VelocityContext(Velocity.getStandardContextMap(dsRequest));
                    vContext.put("dataSource", dsRequest.getDataSource());
                    // Replaced by the rpc field when that is non-null.
                    vContext.put("rpcManager", dsRequest.getRPCManager());

                    if (context != null) {
                        vContext.put("context", context);
                        vContext.put("request", context.request);
                        vContext.put("response", context.response);
                        vContext.put("servletContext", context.servletContext);
                    }
                    if (rpc != null) {
                        vContext.put("rpc", rpc);
                        vContext.put("rpcManager", rpc);
                    }
                    vContext.put("ds", ds);
                    vContext.put("dataSource", ds);
                    vContext.put("criteriaOrValues", criteriaOrValues);

                    StringWriter out = new StringWriter();

                    for (int i = 0; i < requiredArgs.length; i++) {
                        String methodArg = (String) methodArgList.get(i);
                        // Each entry is evaluated as the right-hand side of a #set into $iscResult
                        // and read back from the same context; the writer's output is not used.
                        vEngine.evaluate(vContext, out, "DataSourceDMI", "#set($iscResult = " + methodArg + ")\n");
                        Object value = vContext.get("iscResult");
                        log.debug("assigning: " + methodArg + " type: " + (value == null ? "null" : value.getClass().getName()));
                        // The argument type is the value's runtime class, or null when the value
                        // is null.
                        requiredArgs[i] = new ReflectionArgument(value == null ? null : value.getClass(), value);
                    }

                } else {

                    HttpSession session = null;
                    // A session is created only when the method declares an HttpSession parameter
                    // and a request context exists.
                    if (Reflection.methodTakesArgType(method, HttpSession.class) && context != null) {
                        session = context.request.getSession(true);
                    }

                    // A connection is fetched only for methods that declare a Connection
                    // parameter, with the same transactional-first rule as the script path.
                    if (Reflection.methodTakesArgType(method, Connection.class) && ds instanceof ISQLDataSource) {
                        sqlConnection = ((ISQLDataSource) ds).getTransactionalConnection(dsRequest);
                        if (sqlConnection == null) {
                            connectionIsTransactional = false;
                            sqlConnection = ((ISQLDataSource) ds).getConnection();
                        }
                    }

                    // Optional arguments are offered by type; without a request context the
                    // servlet-related entries are null and the rest are the same.
                    if (context != null) {
                        optionalArgs = new ReflectionArgument[]{
                                new ReflectionArgument(RequestContext.class, context, false, false),
                                new ReflectionArgument(HttpServletRequest.class, context.request, false, false),
                                new ReflectionArgument(HttpServletResponse.class, context.response, false, false),
                                new ReflectionArgument(ServletContext.class, context.servletContext, false, false),
                                new ReflectionArgument(HttpSession.class, session, false, false),

                                new ReflectionArgument(RPCManager.class, rpc, false, false),
                                new ReflectionArgument(DSRequest.class, dsRequest, false, false),
                                new ReflectionArgument(DataSource.class, ds, false, false),
                                new ReflectionArgument(Connection.class, sqlConnection, false, false),
                                new ReflectionArgument(Logger.class, log, false, false),
                                new ReflectionArgument(Map.class, criteriaOrValues, true, true)
                        };
                    } else {
                        optionalArgs = new ReflectionArgument[]{
                                new ReflectionArgument(RequestContext.class, null, false, false),
                                new ReflectionArgument(HttpServletRequest.class, null, false, false),
                                new ReflectionArgument(HttpServletResponse.class, null, false, false),
                                new ReflectionArgument(ServletContext.class, null, false, false),
                                new ReflectionArgument(HttpSession.class, null, false, false),

                                new ReflectionArgument(RPCManager.class, rpc, false, false),
                                new ReflectionArgument(DSRequest.class, dsRequest, false, false),
                                new ReflectionArgument(DataSource.class, ds, false, false),
                                new ReflectionArgument(Connection.class, sqlConnection, false, false),
                                new ReflectionArgument(Logger.class, log, false, false),
                                new ReflectionArgument(Map.class, criteriaOrValues, true, true)
                        };
                    }
                }

                // Marked started just before the server method is invoked.
                dsRequest.setRequestStarted(true);
                try {

                    returnValue = Reflection.adaptArgsAndInvoke(serverObjectInstance, method, requiredArgs, optionalArgs, ds, dsRequest);

                } catch (InvocationTargetException e) {
                    // The method's own exception is unwrapped and rethrown as is when it is an
                    // Exception or Error; any other Throwable is logged and wrapped in an
                    // Exception naming its class and message.
                    Throwable t = Reflection.getRealTargetException(e);
                    log.debug("Invocation threw exception", t);
                    if (t instanceof Exception) {
                        throw (Exception) t;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    } else {
                        log.error("Invocation threw exception", t);
                        throw new Exception("RPCDMI invocation threw a: " + t.getClass().getName() + " with error: " + t.getMessage());
                    }
                } finally {

                    // Only non-transactional connections opened here are freed, whether the
                    // invocation succeeded or threw.
                    if (sqlConnection != null && !connectionIsTransactional) {
                        ((ISQLDataSource) ds).freeConnection(sqlConnection);
                    }
                }
                returnValueClass = returnValue == null ? null : returnValue.getClass();
            }

            // use a returned DSResponse as is, otherwise wrap the returned value in a new DSResponse
            DSResponse dsResponse = null;
            // A returned DSResponse, or subclass, is used unchanged; anything else, e.g. a List,
            // becomes the data of a new success response.
            if (returnValueClass != null && DSResponse.class.isAssignableFrom(returnValueClass)) {
                dsResponse = (DSResponse) returnValue;
            } else {
                dsResponse = new DSResponse(ds);
                dsResponse.setData(returnValue);
                dsResponse.setStatus(DSResponse.STATUS_SUCCESS);
            }
            // The computed dropExtraFields is applied only when the response has not set its own
            // value.
            if (dsResponse != null && dsResponse.getDropExtraFields() == null) dsResponse.setDropExtraFields(new Boolean(dropExtraFields));

            return dsResponse;

        } catch (Throwable e) {
            throw e;
        }

    }

    /**
     * Builds its own engine with Log4J logging; execute uses the shared engine from
     * Velocity.getEngine instead.
     */
    protected VelocityEngine getVelocityEngine() throws Exception {
        VelocityEngine vEngine = new VelocityEngine();
        Properties properties = new Properties();
        properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        properties.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
        vEngine.init(properties);
        return vEngine;
    }

    /**
     * Read from config for each instance; with the empty default, every operation type without a
     * binding throws when a DataSource-level serverObject lacks a methodName.
     */
    private List operationTypesNotRequiringExplicitBindings = DataSourceDMI.config.getList("DMI.operationTypesNotRequiringExplicitBindings", new ArrayList());

    protected boolean explicitBindingNotRequired(String operationType) { 
        return operationTypesNotRequiringExplicitBindings.contains(operationType);
    }

    /**
     * Reads the DataSource's config file and finds the operationType text, then the operationId,
     * and searches for the script text from whichever of the two appears later. It returns the
     * number of complete lines before the script, or -1 when the type or script text is not found;
     * e.g. type at index 120 and no id searches from 120.
     */
    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception {
        String source = null;
        DataSource ds = dsRequest.getDataSource();

        try {
            String dsConfigFile = ds.getConfigFilename();
            if (dsConfigFile != null) {
                source = new ISCFile(dsConfigFile).getAsString();
            }
        } catch (Exception e) {
        }

        // Any error while reading the config file was swallowed above, so a file that cannot be
        // read ends up here as well.
        if (source == null) {
            throw new Exception("DataSource " + ds.getName() + " does not have source - unable to obtain line offset for script code");
        }

        String script = (String) scriptSourceContext.get("script");
        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();

        int operationTypeIndex = source.indexOf(operationType);
        if (operationTypeIndex == -1) return -1;

        // With no operationId the index stays -1, and Math.max then falls back to the
        // operationType position.
        int operationIdIndex = operationId == null ? -1 : source.indexOf(operationId);

        // we want the max index.  if either is -1 this will work
        int maxIndex = Math.max(operationIdIndex, operationTypeIndex);

        int scriptIndex = source.indexOf(script, maxIndex);
        if (scriptIndex == -1) return -1;

        return DataTools.countCompleteLines(source.substring(0, scriptIndex));
    }

    /**
     * Label of the form "DataSource orders: fetch/update1"; a null operationId appears as "null"
     * through string concatenation.
     */
    public String getScriptSourceName(Map scriptSourceContext) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        return "DataSource " + ds.getName() + ": " + dsRequest.getOperationType() + "/" + dsRequest.getOperationId();
    }

}
