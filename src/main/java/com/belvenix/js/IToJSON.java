package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/** An object that JSTranslater lets write itself. */
public interface IToJSON {

    /**
     * Must write one complete value; JSTranslater writes nothing around it.
     */
    void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException;
}
