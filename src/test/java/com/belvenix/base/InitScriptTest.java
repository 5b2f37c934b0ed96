/*
 * Checks that the init script has run exactly once, even after the web app started and ISCInit.go
 * was called again.
 */
package com.belvenix.base;

import static org.junit.Assert.assertEquals;

import com.belvenix.WebApp;

import org.junit.Test;

public class InitScriptTest {

    @Test
    public void initScriptRunsOnceAtStart() throws Exception {
        WebApp.url("/"); // starting the web app runs ISCInit
        ISCInit.go("InitScriptTest");
        assertEquals("1", System.getProperty("belvenix.initScriptRuns"));
    }
}
