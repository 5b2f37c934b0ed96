/*
 * Maps each ILogger call onto one slf4j logger, looked up once by subsystem name, and works out
 * the current level from slf4j's enabled checks instead of storing it.
 */
package com.belvenix.log;

import org.slf4j.LoggerFactory;

/**
 * ILogger over slf4j. slf4j has no fatal level, so fatal messages are logged as errors, and it
 * has no API to set a level, so setLevel does nothing.
 */
public class Slf4jLogger implements ILogger
{

        /**
         * Set once in the constructor and used by every method.
         */
        private org.slf4j.Logger log;

        public Slf4jLogger(String subsystem) {
                // The slf4j logger is named after the subsystem, so its levels and output come
                // from slf4j's configuration for that name.
                log = LoggerFactory.getLogger(subsystem);
        }

        public void fatal(String message) {
                log.error(message);
        }

        public void fatal(String message, Throwable t) {
                log.error(message, t);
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

        public boolean isFatalEnabled() {
                // Since fatal messages go to error, fatal counts as enabled exactly when error is.
                return log.isErrorEnabled();
        }

        public boolean isErrorEnabled() {
                return log.isErrorEnabled();
        }

        public boolean isWarnEnabled() {
                return log.isWarnEnabled();
        }

        public boolean isInfoEnabled() {
                return log.isInfoEnabled();
        }

        public boolean isDebugEnabled() {
                return log.isDebugEnabled();
        }

        /** The most detailed level that is enabled. */
        public Level getLevel() {
                if (log.isDebugEnabled()) return Logger.DEBUG;
                if (log.isInfoEnabled()) return Logger.INFO;
                if (log.isWarnEnabled()) return Logger.WARN;
                if (log.isErrorEnabled()) return Logger.ERROR;
                return Logger.OFF;
        }

        /**
         * Because nothing is stored, getLevel keeps reporting what slf4j has enabled after this
         * call.
         */
        public void setLevel(Level level) {
        }
}
