package com.belvenix.base;

import java.util.Map;

/**
 * The source of a server script, so that script errors can be reported against the file that
 * holds the script.
 */
public interface IScriptSource {

    /** Line offset of the script within its source file. */
    int getScriptSourceOffset(Map scriptSourceContext) throws Exception;

    /** Name of the script's source, for error messages. */
    String getScriptSourceName(Map scriptSourceContext) throws Exception;
}
