package com.belvenix.rpc;

import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Server-side operations that the framework itself offers.
 */
public class BuiltinRPC {

    /**
     * Group 1 holds the digits between ": " and ":". Only the first such match in the message is
     * used.
     */
    private static final Pattern MESSAGE_LINE = Pattern.compile(": (\\d+):");

    /**
     * Runs <code>script</code> in the JSR-223 engine named <code>engineName</code>, with the map
     * <code>bindings</code> as its variables, and answers {evalResult: result}. A failing script
     * throws an Exception that names the script's source (<code>scriptSource</code>, an
     * IScriptSource, with <code>scriptSourceContext</code>) and the line in that source.
     */
    public static RPCResponse evalServerScript(DataTypeMap params) throws Exception {
        String engineName = (String) params.get("engineName");
        String script = (String) params.get("script");
        Map bindings = (Map) params.get("bindings");

        // ScriptEngineManager returns null when no engine is registered under the name.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName(engineName);
        if (engine == null) throw new Exception("No script engine for language: " + engineName);
        // Fresh bindings on each call, so variables do not carry over between calls. Null bindings
        // run the script with none.
        Bindings engineBindings = engine.createBindings();
        if (bindings != null) engineBindings.putAll(bindings);

        Object result;
        try {
            result = engine.eval(script, engineBindings);
        } catch (ScriptException e) {
            int line = scriptLine(e);
            String where = "script";
            Object source = params.get("scriptSource");
            if (source instanceof IScriptSource) {
                IScriptSource scriptSource = (IScriptSource) source;
                Map sourceContext = (Map) params.get("scriptSourceContext");
                // The caller's context map is modified: "script" is put into it before the source
                // is asked for its name.
                if (sourceContext == null) sourceContext = new HashMap();
                sourceContext.put("script", script);
                where = scriptSource.getScriptSourceName(sourceContext);
                try {
                    int offset = scriptSource.getScriptSourceOffset(sourceContext);
                    if (line > 0 && offset >= 0) line += offset;
                } catch (Exception noSource) {
                    // no source to place the script in: report the line within the script
                }
            }
            // The cause's message is used when there is one. The full ScriptException stays
            // reachable as the cause of the thrown error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Exception error = new Exception("Error in " + where + (line > 0 ? ", line " + line : "") + ": " + cause.getMessage());
            error.initCause(e);
            throw error;
        }

        Map data = new HashMap();
        data.put("evalResult", result);
        return new RPCResponse(data);
    }

    /** The line within the script where the error happened, or -1. */
    private static int scriptLine(ScriptException e) {
        // The engine's own line number is used first.
        if (e.getLineNumber() > 0) return e.getLineNumber();
        // runtime errors: the first stack frame that is not from Java code is in the script
        for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
            StackTraceElement[] frames = t.getStackTrace();
            for (int i = 0; i < frames.length; i++) {
                String file = frames[i].getFileName();
                // A frame with no file name or a ".java" file counts as Java code. The first other
                // frame with a positive line is taken.
                if (file != null && !file.endsWith(".java") && frames[i].getLineNumber() > 0) return frames[i].getLineNumber();
            }
        }
        // compile errors name the line in their message ("Script1.groovy: 3: ...")
        Matcher m = MESSAGE_LINE.matcher(String.valueOf(e.getMessage()));
        // String.valueOf turns a null message into "null", so the match cannot fail on null. -1
        // means no line was found.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
