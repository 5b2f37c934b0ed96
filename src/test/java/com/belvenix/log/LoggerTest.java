package com.belvenix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggerTest {

    @Test
    public void messagesReachLog4jAtTheirCategoryLevel() {
        final List<String> seen = new ArrayList<String>();
        // Records logger name, level and rendered message of each event reaching the root.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                seen.add(event.getLoggerName() + " " + event.getLevel() + " " + event.getRenderedMessage());
            }
            public void close() { }
            public boolean requiresLayout() { return false; }
        };
        // the framework logs into a log4j hierarchy of its own, configured from log4j.isc.config.xml
        org.apache.log4j.Logger root = ((LoggerRepository) Logger.getLoggerRepository()).getRootLogger();
        // Removed in the finally, so later tests' logging is never captured.
        root.addAppender(appender);
        try {
            Logger log = new Logger("com.belvenix.sample.Sample");
            log.info("info shown");
            // INFO passes for this category but DEBUG does not.
            log.debug("debug dropped");
            // log4j.isc.config.xml sets this category to WARN
            Logger loader = new Logger("com.belvenix.base.ConfigLoader");
            loader.info("info dropped");
            loader.warn("warn shown");
        } finally {
            root.removeAppender(appender);
        }
        // Exactly the two "shown" messages, in call order.
        assertEquals(2, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("com.belvenix.sample.Sample INFO") && seen.get(0).endsWith("info shown"));
        assertTrue(seen.get(1), seen.get(1).startsWith("com.belvenix.base.ConfigLoader WARN") && seen.get(1).endsWith("warn shown"));
    }

    /**
     * Runs in a JVM of its own, since -DiscUseSlf4j is read once per JVM and ISCInit runs once; slf4j-simple
     * prints to stderr.
     */
    public static void main(String[] args) {
        // Init logs "Initialization Complete" under ISCInit, which the test looks for in the
        // output.
        com.belvenix.base.ISCInit.go();
        new Logger("com.belvenix.sample.Sample").info("through slf4j");
    }

    @Test
    public void initOutsideAContainerCompletesAndIscUseSlf4jRoutesThroughSlf4j() throws Exception {
        // the web app's runtime classpath (written by the build), so the slf4j binding must ship with it
        String classpath = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator
                + new String(Files.readAllBytes(new File("target/runtime.classpath").toPath()), "UTF-8");
        // target/classes and target/test-classes come first so this class and its log config are
        // found.
        String output = WebApp.runMain(LoggerTest.class, classpath, "-DiscUseSlf4j=true");
        // "INFO name - " is slf4j-simple's layout, so matching it proves the slf4j route.
        assertTrue(output, output.contains("INFO com.belvenix.sample.Sample - ") && output.contains("through slf4j"));
        assertTrue(output, output.contains("INFO com.belvenix.base.ISCInit - ") && output.contains("Initialization Complete"));
    }
}
