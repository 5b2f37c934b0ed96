package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request in the transaction that is not a DataSource operation. Its data is a map naming
 * <code>className</code>, <code>methodName</code> and a list of <code>arguments</code>; only
 * classes listed (comma-separated) in the configuration key <code>RPCRequest.allowedClasses</code>
 * may be called.
 */
public class RPCRequest extends BaseRequest {

    private static Config config = Config.getGlobal();

    private Object data;
    public RPCManager rpc;

    /** The method is called with the transaction's arguments only, so the context is not kept. */
    public RPCRequest(Object data, RequestContext context) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /** Calls the named method; its result is the data of a successful response. */
    public RPCResponse execute() throws Exception {
        Map request = (Map) data;
        String className = (String) request.get("className");
        String methodName = (String) request.get("methodName");

        // Whitespace around commas is dropped, so "a.B, c.D" allows both names; matching is exact
        // and case-sensitive.
        List allowed = Arrays.asList(config.getString("RPCRequest.allowedClasses", "").split("\\s*,\\s*"));
        // Checked before ServerObject loads the class, so an unlisted name is never loaded or
        // instantiated.
        if (!allowed.contains(className)) throw new Exception("Class " + className + " may not be called by an RPCRequest");

        Map serverObjectConfig = new HashMap();
        serverObjectConfig.put("className", className);
        // Built without a context; the description only appears in error messages.
        ServerObject serverObject = new ServerObject(serverObjectConfig, null, "RPCRequest " + className);
        // Only the name is matched, so with overloads the first one getMethods returns is called,
        // and that order is not fixed.
        Method method = serverObject.getMethod(methodName);
        if (method == null) throw new Exception("No public method " + methodName + " on class " + className);
        Object instance = serverObject.getInstance(method);

        List arguments = (List) request.get("arguments");
        // A missing arguments list means a call with no arguments.
        ReflectionArgument[] requiredArgs = new ReflectionArgument[arguments == null ? 0 : arguments.size()];
        for (int i = 0; i < requiredArgs.length; i++) {
            Object value = arguments.get(i);
            // A null argument is passed with no type.
            requiredArgs[i] = new ReflectionArgument(value == null ? null : value.getClass(), value);
        }
        Object result;
        try {
            result = Reflection.adaptArgsAndInvoke(instance, method, requiredArgs, null, null, null);
        } catch (InvocationTargetException e) {
            // Rethrows the called method's own exception instead of the reflection wrapper. Any
            // other Throwable leaves the wrapper thrown.
            Throwable t = Reflection.getRealTargetException(e);
            if (t instanceof Exception) throw (Exception) t;
            if (t instanceof Error) throw (Error) t;
            throw e;
        }
        RPCResponse rpcResponse = new RPCResponse(result);
        rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
        return rpcResponse;
    }
}
