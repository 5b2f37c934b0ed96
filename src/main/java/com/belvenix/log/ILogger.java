/*
 * Declares the calls Logger makes on a backend: a message method with and without a Throwable for
 * each level from fatal to debug, an enabled check for each level, and getting and setting a
 * Level.
 */
package com.belvenix.log;

/**
 * A logging backend behind Logger.
 */
public interface ILogger {

    void fatal(String message);

    void fatal(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void debug(String message);

    void debug(String message, Throwable t);

    boolean isFatalEnabled();

    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    Level getLevel();

    void setLevel(Level level);
}
