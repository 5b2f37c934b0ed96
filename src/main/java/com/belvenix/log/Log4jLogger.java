/*
 * Adapts the project's logging calls to log4j: a static repository, built by initRepository and
 * optionally filled by readConfig, supplies the log4j logger that each instance wraps and forwards
 * messages to. Two lookup maps translate between the project's Level constants and log4j levels in
 * both directions. The static category helpers read and change levels on loggers fetched from that
 * same repository. initRepository has to run before readConfig and before any instance is
 * constructed, because both dereference the repository field it sets.
 */
package com.belvenix.log;

import com.belvenix.util.DataTools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.varia.NullAppender;
import org.apache.log4j.xml.DOMConfigurator;

class Log4jLogger implements ILogger
{
        /**
         * In setLevel and setLevelForCategory, a Level missing from this map gives null, which
         * log4j's setLevel takes to mean the logger inherits its parent's level.
         */
        private static final Map<Level, org.apache.log4j.Level> toLog4j = new HashMap<Level, org.apache.log4j.Level>() {{
                put(Logger.ALL, org.apache.log4j.Level.ALL);
                put(Logger.OFF, org.apache.log4j.Level.OFF);
                put(Logger.FATAL, org.apache.log4j.Level.FATAL);
                put(Logger.ERROR, org.apache.log4j.Level.ERROR);
                put(Logger.WARN, org.apache.log4j.Level.WARN);
                put(Logger.INFO, org.apache.log4j.Level.INFO);
                put(Logger.DEBUG, org.apache.log4j.Level.DEBUG);
        }};

        /**
         * Used when reading a level back; a log4j logger with no level of its own reports null,
         * and looking up null here yields null, so callers see null for inherited levels.
         */
        private static final Map<org.apache.log4j.Level, Level> fromLog4j = new HashMap<org.apache.log4j.Level, Level>() {{
                put(org.apache.log4j.Level.ALL, Logger.ALL);
                put(org.apache.log4j.Level.OFF, Logger.OFF);
                put(org.apache.log4j.Level.FATAL, Logger.FATAL);
                put(org.apache.log4j.Level.ERROR, Logger.ERROR);
                put(org.apache.log4j.Level.WARN, Logger.WARN);
                put(org.apache.log4j.Level.INFO, Logger.INFO);
                put(org.apache.log4j.Level.DEBUG, Logger.DEBUG);
        }};

        /**
         * Set only by the non-slf4j branch of initRepository, so it stays null after the slf4j
         * branch and is not updated by setLoggerRepository.
         */
        private static Hierarchy hierarchy;
        /**
         * Shared by every instance and static helper here; the constructor calls getLogger on it,
         * so it must be set before any instance is created.
         */
        private static LoggerRepository repository;

        @Deprecated
        public static Hierarchy getHierarchy() { return hierarchy; }

        public static LoggerRepository getLoggerRepository() {
                return repository;
        }

        /**
         * Accepts only a LoggerRepository; anything else, null included since instanceof is false
         * for null, raises IllegalArgumentException and leaves the current repository in place.
         */
        public static void setLoggerRepository(Object newRepos) {
             if (newRepos instanceof LoggerRepository) {
                     repository = (LoggerRepository) newRepos;
             } else {
                     throw new IllegalArgumentException("Expected argument of org.apache.log4j.spi.LoggerRepository type");
             }
        }

        // this is where we do the work of switching between the log4j
        // implementations and the slf4j implementations
        protected static void initRepository(boolean useSlf4j, Level level) throws Exception {

                // Translating first means an unknown level is rejected before either branch
                // replaces the repository.
                org.apache.log4j.Level log4jLevel = toLog4j.get(level);

                if (log4jLevel == null) {
                    throw new IllegalArgumentException("Unknown logging level passed");
                }

                if (useSlf4j) {
                        // The default repository from LogManager is reused and only its root
                        // logger's level is changed.
                        repository = LogManager.getRootLogger().getLoggerRepository();
                        repository.getRootLogger().setLevel(log4jLevel);
                } else {
                        // Otherwise a separate Hierarchy is built whose root starts at the
                        // requested level, apart from log4j's default repository.
                        hierarchy = new Hierarchy(new RootLogger(log4jLevel));
                        repository = hierarchy;
                }
        }

        /**
         * Applies the first of the two classpath config files found to the repository; with
         * neither found nothing is configured here and only the appender check below runs.
         */
        protected static void readConfig() throws Exception {
                // attempt to find the config file in system classpath.
                URL configURL = Loader.getResource("log4j.isc.project.config.xml");
                if (configURL == null) {
                        // fall back to log4j.isc.config.xml
                        configURL = Loader.getResource("log4j.isc.config.xml");
                }
                if (configURL == null) {
                        System.out.println("=== SmartClient Init: log4j.isc.config.xml not found in CLASSPATH. Assuming log4j configuration for com.belvenix is located in some other log4j configuration file.");
                } else {
                        System.out.println("ISC: Configuring log4j from: " + configURL);
                        new DOMConfigurator().doConfigure(configURL, repository);
                }

                // now that the config file has been read, make sure we have an appender
                org.apache.log4j.Logger rootLogger = repository.getRootLogger();

                // try to get enumeration of appenders
                Enumeration e = rootLogger.getAllAppenders();

                // no appender configured, so add one that discards output
                if (!e.hasMoreElements()) {
                        // Attached only when the root logger has no appender after configuration,
                        // so the root always ends up with at least one.
                        rootLogger.addAppender(new NullAppender());
                }
        }

        /**
         * Returns null when no repository is set or the category has no level of its own; log4j's
         * getLogger creates a logger for an unknown name, so an unused category also gives null.
         */
        public static Level getLevelForCategory(String category) {
                if (repository != null) {
                        org.apache.log4j.Logger logger = repository.getLogger(category);
                        if (logger != null) {
                                return fromLog4j.get(logger.getLevel());
                        }
                }
                return null;
        }

        /**
         * A Level missing from toLog4j becomes null, which clears the category's own level so it
         * inherits again.
         */
        public static void setLevelForCategory(String category, Level level) {
                if (repository != null) {
                        org.apache.log4j.Logger logger = repository.getLogger(category);
                        if (logger != null) {
                                logger.setLevel(toLog4j.get(level));
                        }
                }
        }

        /**
         * Parses the name with log4j's Level.toLevel, which falls back to DEBUG for an
         * unrecognised string, so "verbose" would set DEBUG.
         */
        public static void setLevelForCategory(String category, String level) {
                if (repository != null) {
                        org.apache.log4j.Logger logger = repository.getLogger(category);
                        if (logger != null) {
                                logger.setLevel(org.apache.log4j.Level.toLevel(level));
                        }
                }
        }

        /**
         * Lists only loggers with an explicitly set level, each as a map of category and
         * threshold, the threshold being the log4j level name such as "WARN"; returns an empty
         * list when no repository is set.
         */
        public static List getCurrentLoggers() {
                List loggers = new ArrayList();

                if (repository != null) {
                        org.apache.log4j.Logger logger;

                        Enumeration e = repository.getCurrentLoggers();

                        while (e.hasMoreElements()) {
                                logger = (org.apache.log4j.Logger) e.nextElement();
                                if (logger.getLevel() == null) {
                                        continue;
                                }
                                loggers.add(DataTools.buildMap(
                                        "category", logger.getName(),
                                        "threshold", logger.getLevel().toString()
                                ));
                        }
                }

                return loggers;
        }

        private org.apache.log4j.Logger log;

        protected Log4jLogger(String subsystem) {
                log = repository.getLogger(subsystem);
        }

        public void fatal(String message) {
                log.fatal(message);
        }

        public void fatal(String message, Throwable t) {
                log.fatal(message, t);
        }

        public void error(String message) {
                log.error(message);
        }

        public void error(String message, Throwable t) {
                log.error(message, t);
        }

        public void warn(String message) {
                log.warn(message);
        }

        public void warn(String message, Throwable t) {
                log.warn(message, t);
        }

        public void info(String message) {
                log.info(message);
        }

        public void info(String message, Throwable t) {
                log.info(message, t);
        }

        public void debug(String message) {
                log.debug(message);
        }

        public void debug(String message, Throwable t) {
                log.debug(message, t);
        }

        /**
         * These checks use the logger's effective level, so an inherited level counts, unlike
         * getLevel below.
         */
        public boolean isFatalEnabled() {
                return log.isEnabledFor(org.apache.log4j.Level.FATAL);
        }

        public boolean isDebugEnabled() {
                return log.isEnabledFor(org.apache.log4j.Level.DEBUG);
        }

        public boolean isInfoEnabled() {
                return log.isEnabledFor(org.apache.log4j.Level.INFO);
        }

        public boolean isWarnEnabled() {
                return log.isEnabledFor(org.apache.log4j.Level.WARN);
        }

        public boolean isErrorEnabled() {
                return log.isEnabledFor(org.apache.log4j.Level.ERROR);
        }

        /**
         * Reports only this logger's own level; null when it inherits from a parent.
         */
        public Level getLevel() {
                return fromLog4j.get(log.getLevel());
        }

        public void setLevel(Level level) {
                log.setLevel(toLog4j.get(level));
        }
}
