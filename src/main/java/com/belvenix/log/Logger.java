/*
 * Logs through a per-instance backend, a Log4jLogger or an Slf4jLogger chosen by a system property
 * that the static initializer reads once while also setting up the log4j repository. Each logging
 * call checks the level and whether the current thread is ignored, then wraps the message with the
 * thread's context stack, an optional package prefix and the instance's message prefix before
 * passing it on. Per-thread context lives in weakly keyed stacks, ignored threads in a shared set,
 * and saved category levels in a map restored as a group. The shared category loggers such as auth
 * stay null until initialize runs.
 */
package com.belvenix.log;

import com.belvenix.base.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

/** Wrapper for log4j or slf4j logging. */

public class Logger
{
    /**
     * Null until initialize assigns them, along with the other shared category loggers below.
     */
    public static Logger auth;
    public static Logger timing;
    public static Logger validation;
    public static Logger fileSandbox;
    public static Logger resultData;
    public static Logger download;
    public static Logger global;


    /**
     * These constants are the keys of Log4jLogger's two translation maps, and isEnabledFor picks a
     * backend check by comparing against them with equals.
     */
    public static final Level OFF = new Level(0);
    public static final Level FATAL = new Level(0);
    public static final Level ERROR = new Level(3);
    public static final Level WARN = new Level(4);
    public static final Level INFO = new Level(6);
    public static final Level DEBUG = new Level(7);
    public static final Level ALL = new Level(7);

    /**
     * Cleared only when the iscLogEnabled property is exactly "false"; then isEnabledFor rejects
     * every level before consulting the backend.
     */
    protected static boolean logEnabled = true;
    private static boolean prefixWithPackage = false;
    /**
     * Context stacks are keyed by thread, weakly, so a thread's stack goes when the thread ends.
     */
    private static Map threadContext = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Also decides, in each constructor, whether the backend is an Slf4jLogger or a Log4jLogger.
     */
    private static boolean useSlf4j = false;
    /**
     * Can only become false when useSlf4j is true, because its property is read solely in that
     * branch; so when the repository is skipped, constructors build Slf4jLogger backends and never
     * touch it.
     */
    private static boolean useLog4jConfig = true;
    /**
     * Holds the Thread objects themselves, so an ignored thread stays referenced until
     * observeThread runs on it.
     */
    public static Set ignoreThreads = Collections.synchronizedSet(new HashSet());

    private static final String DEFAULT_SUBSYSTEM = "Undefined Subsystem";

    private ILogger log;

    private String packageName;
    private String packagePrefix;
    /**
     * Stored with " - " appended, or null when no prefix was given, in which case prefixMessage
     * adds nothing.
     */
    private String messagePrefix;

    /**
     * When set, isEnabledFor decides from this level alone and skips the backend's own checks.
     */
    public Level level;

    // Reads the logging system properties and sets up the log4j repository
    static {
        try {
                // Only the exact strings "false" and "true" change the defaults; a missing or
                // other value leaves them as they are.
                String sLogEnabled = System.getProperty("iscLogEnabled");
                if ("false".equals(sLogEnabled)) {
                        logEnabled = false;
                }
                String sUseSlf4j = System.getProperty("iscUseSlf4j");
                if ("true".equals(sUseSlf4j)) {
                        useSlf4j = true;
                }
                if (useSlf4j) {
                        String sUseLog4jConfig = System.getProperty("iscUseLog4jConfig");
                        if ("false".equals(sUseLog4jConfig)) {
                                useLog4jConfig = false;
                        }
                }
                if (useLog4jConfig) {
                        if (!logEnabled) {
                                // With logging disabled the root starts at OFF and readConfig is
                                // skipped, so no config file is read.
                                Log4jLogger.initRepository(useSlf4j, Logger.OFF);
                        } else {
                                // WARN is the root level until readConfig applies a file that may
                                // change it; readConfig needs the repository this call creates.
                                Log4jLogger.initRepository(useSlf4j, Logger.WARN);
                                Log4jLogger.readConfig();
                        }
                }
        } catch (Throwable t) {
                // Any failure, even an Error, is caught and printed with its stack trace to
                // standard output so the class still loads; loggers then depend on whatever state
                // Log4jLogger was left in.
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                try {
                        sw.close();
                } catch (Exception e) {
                        // shouldn't happen
                }
                System.out.println("ISC: ERROR: Unable to configure log4j - logging may not be available.\r\n" + sw.toString());
        }
    }

    /**
     * Maps category to level, where the level may be null for a category with no level of its own.
     */
    private static Map<String, Level> savedThresholds = Collections.synchronizedMap(new HashMap<String, Level>());

    @Deprecated
    public static Object getHierarchy() { return Log4jLogger.getHierarchy(); }

    public static Object getLoggerRepository() {
        return Log4jLogger.getLoggerRepository();
    }

    public static void setLoggerRepository(Object newRepos) {
            Log4jLogger.setLoggerRepository(newRepos);
    }

    /**
     * True unless slf4j is used with iscUseLog4jConfig set to false; in that case getLevel returns
     * null and setLevel and the threshold save and restore do nothing.
     */
    public static boolean useLog4j() {
        return useLog4jConfig;
    }

    /**
     * Unwraps nested InvocationTargetExceptions down to the first other throwable; a wrapper
     * around a wrapper around an IOException gives the IOException, and a wrapper with no target
     * gives null.
     */
    public static Throwable getRealTargetException(Throwable ite) {
        if (ite instanceof InvocationTargetException) {
            return getRealTargetException(((InvocationTargetException) ite).getTargetException());
        }
        return ite;
    }

    /**
     * Creates the shared category loggers only after the startup message, so fields such as timing
     * or global are null before this call.
     */
    public static void initialize() {

        // make sure the global config is loaded before logging starts
        Config.getGlobal();

        if (useLog4j()) {
                ANSIColorizedPatternLayout.initialize();
        }

        Logger log = new Logger(Logger.class.getName());
        log.info("Logging system started.");

        auth = new Logger("com.belvenix.auth.Auth");
        timing = new Logger("com.belvenix.timing.Timing");
        validation = new Logger("com.belvenix.validation.Validation");
        fileSandbox = new Logger("com.belvenix.fileSandbox.FileSandbox");
        resultData = new Logger("com.belvenix.resultData.ResultData");
        download = new Logger("com.belvenix.download.Download");
        global = new Logger("GLOBAL");
    }

    /**
     * Mark this thread as "ignored", meaning logging calls from this thread will be ignored.
     */
    public static void ignoreThread() {
        // ignoreThreads is public and could have been set to null, so it is recreated before use;
        // threadIgnored also tolerates null.
        if (ignoreThreads == null) {
            ignoreThreads = Collections.synchronizedSet(new HashSet());
        }
        // The membership check keeps repeated calls harmless; the set would ignore a duplicate
        // anyway.
        if (!threadIgnored()) {
            ignoreThreads.add(Thread.currentThread());
        }
    }

    /**
     * Un-ignore this thread, meaning logging calls from this thread will NOT be ignored.
     */
    public static void observeThread() {
        if (ignoreThreads != null) {
            ignoreThreads.remove(Thread.currentThread());
        }
    }

    /**
     * Whether the current thread is ignored. If this is true, logging calls from this thread will be ignored.
     * @return true if the current thread is ignored
     */
    public static boolean threadIgnored() {
        return ignoreThreads != null && ignoreThreads.contains(Thread.currentThread());
    }

    public static Level getLevelForCategory(String category) {
        return Log4jLogger.getLevelForCategory(category);
    }

    public static void setLevelForCategory(String category, Level level) {
        Log4jLogger.setLevelForCategory(category, level);
    }

    public static void setLevelForCategory(String category, String level) {
        Log4jLogger.setLevelForCategory(category, level);
    }

    public static List getCurrentLoggers() {
        return Log4jLogger.getCurrentLoggers();
    }

    /**
     * Stack.toString lists entries bottom first, so contexts "a" then "b" give "[a, b] msg"; an
     * empty stack leaves the message as is.
     */
    private static String prependContext(Object message) {
        Stack s = getStackForCurrentThread();
        if (s.empty()) {
            return message.toString();
        }

        return s.toString() + " " + message.toString();
    }

    /**
     * Layers are applied inside out: context first, then the package prefix, then the message
     * prefix, so with prefix "req" and context [a] the text "hi" becomes "req - AUTH - [a] hi"
     * when the package prefix is on; a null message becomes "null" with no context or prefixes.
     */
    private String prefixMessage(Object message) {
        if (message != null) {
            message = prependContext(message);

            if (prefixWithPackage) {
                message = packagePrefix + message.toString();
            }

            if (messagePrefix != null) {
                message = messagePrefix + message.toString();
            }
        } else {
            message = "null";
        }
        return message.toString();
    }

    public Logger(Class objClass) {
        this(objClass.getName());
    }

    public Logger(Object obj) {
        this(obj.getClass().getName());
    }

    public Logger(String subsystem) {
        this(subsystem, null);
    }

    public Logger(String subsystem, String messagePrefix) {

        int start = 0;
        int end = 0;

        // A null subsystem falls back to the default name, which has no dot and so becomes the
        // package name as is.
        if (subsystem == null) {
            subsystem = DEFAULT_SUBSYSTEM;
        }
        // The package part is the segment before the last dot. "com.belvenix.auth.Auth" gives
        // "AUTH".
        if (subsystem.indexOf(".") != -1) {
            end = subsystem.lastIndexOf(".");
            start = subsystem.lastIndexOf(".", end - 1);
        }

        // Names with only one dot fail this test: for "org.Foo" end is 3 and start is -1, so the
        // whole "org.Foo" is kept, not upper-cased; start must be above 0, so ".a.B" is kept whole
        // too.
        if (start > 0 && end > start) {
            packageName = subsystem.substring(start + 1, end).toUpperCase();
        }
        else {
            /* subsystem was not a fully qualified class name, so use it as the package name */
            packageName = subsystem;
        }

        packagePrefix = packageName + " - ";

        // useSlf4j is fixed by the static initializer, so every Logger in the process gets the
        // same backend type.
        if (useSlf4j) {
                log = new Slf4jLogger(subsystem);
        } else {
                log = new Log4jLogger(subsystem);
        }

        if (messagePrefix != null) {
            this.messagePrefix = messagePrefix + " - ";
        }
    }

    public Logger() {
        this(DEFAULT_SUBSYSTEM);
    }

    // Logging methods

    public void fatal(Object message) {
        if (isFatalEnabled() && !Logger.threadIgnored()) {
            log.fatal(prefixMessage(message));
        }
    }

    public void fatal(Object message, Throwable t) {
        if (isFatalEnabled() && !Logger.threadIgnored()) {
            log.fatal(prefixMessage(message), getRealTargetException(t));
        }
    }

    /**
     * message must be non-null here, unlike the single-argument form; the object is appended after
     * ": ", with a null object shown as "null", and the result goes through fatal(Object) for
     * prefixing.
     */
    public void fatal(Object message, Object o) {
        if (isFatalEnabled() && !Logger.threadIgnored()) {
            String ostring = "null";

            if (o != null) {
                ostring = o.toString();
            }

            fatal(message.toString() + ": " + ostring);
        }
    }


    public void error(Object message) {
        if (isErrorEnabled() && !Logger.threadIgnored()) {
            log.error(prefixMessage(message));
        }
    }

    public void error(Object message, Throwable t) {
        if (isErrorEnabled() && !Logger.threadIgnored()) {
            log.error(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void error(Object message, Object o) {
        if (isErrorEnabled() && !Logger.threadIgnored()) {
            String ostring = "null";

            if (o != null) {
                ostring = o.toString();
            }

            error(message.toString() + ": " + ostring);
        }
    }

    /** Logs message at WARNING level */
    public void warning(Object message) {
        warn(message);
    }

    /** Logs message and Exception at WARNING level */
    public void warning(Object message, Throwable t) {
        warn(message, t);
    }

    public void warning(Object message, Object o) {
        warn(message, o);
    }

    public void warn(Object message) {
        if (isWarnEnabled() && !Logger.threadIgnored()) {
            log.warn(prefixMessage(message));
        }
    }

    public void warn(Object message, Throwable t) {
        if (isWarnEnabled() && !Logger.threadIgnored()) {
            log.warn(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void warn(Object message, Object o) {
        if (isWarnEnabled() && !Logger.threadIgnored()) {
            String ostring = "null";

            if (o != null) {
                ostring = o.toString();
            }

            warn(message.toString() + ": " + ostring);
        }
    }

    public void info(Object message, Throwable t) {
        if (isInfoEnabled() && !Logger.threadIgnored()) {
            log.info(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void info(Object message) {
        if (isInfoEnabled() && !Logger.threadIgnored()) {
            log.info(prefixMessage(message));
        }
    }

    public void info(Object message, Object o) {
        if (isInfoEnabled() && !Logger.threadIgnored()) {
            String ostring = "null";

            if (o != null) {
                ostring = o.toString();
            }

            info(message.toString() + ": " + ostring);
        }
    }


    public void debug(Object message) {
        if (isDebugEnabled() && !Logger.threadIgnored()) {
            log.debug(prefixMessage(message));
        }
    }

    public void debug(Object message, Throwable t) {
        if (isDebugEnabled() && !Logger.threadIgnored()) {
            log.debug(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void debug(Object message, Object o) {
        if (isDebugEnabled() && !Logger.threadIgnored()) {
            String ostring = "null";

            if (o != null) {
                ostring = o.toString();
            }

            debug(message.toString() + ": " + ostring);
        }
    }

    // Check level

    public boolean isFatalEnabled() {
        return isEnabledFor(FATAL);
    }

    public boolean isDebugEnabled() {
        return isEnabledFor(DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabledFor(INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabledFor(WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(ERROR);
    }

    /**
     * The global switch wins first, then an instance level; only without one does the backend's
     * own check for that level decide, and any level not matching FATAL, ERROR, WARN or INFO is
     * treated as DEBUG.
     */
    public boolean isEnabledFor(Level level) {
        if (!logEnabled) {
            return false;
        }
        
        if (this.level != null) {
            return level.isGreaterOrEqual(this.level);
        }

        if (FATAL.equals(level) ) {
            return log.isFatalEnabled();
        } else if (ERROR.equals(level)) {
            return log.isErrorEnabled();
        } else if (WARN.equals(level)) {
            return log.isWarnEnabled();
        } else if (INFO.equals(level)) {
            return log.isInfoEnabled();
        }
        return log.isDebugEnabled();
    }

    // Threads and context

    private static Stack getStackForCurrentThread() {
        // A stack is created on first use and kept until removeContext or the thread's end, so
        // pooled threads keep old context unless it is removed.
        Stack s = (Stack) threadContext.get(Thread.currentThread());
        if (s == null) {
            s = new Stack();
            threadContext.put(Thread.currentThread(), s);
        }

        return s;
    }

    public static void pushContext(String message) {
        Stack s = getStackForCurrentThread();
        s.push(message);
    }

    public static boolean containsContext(String message) {
        Stack s = getStackForCurrentThread();
        return s.contains(message);
    }

    /**
     * Uses equals on the whole stack, so a message already present anywhere, not just on top, is
     * not pushed again.
     */
    public static void pushUniqueContext(String message) {
        Stack s = getStackForCurrentThread();
        if (containsContext(message) == false) {
            s.push(message);
        }
    }

    public static void popContext() {
        Stack s = getStackForCurrentThread();
        try {
            s.pop();
        } catch (Exception e) {
            // popping an empty stack is ignored
        }
    }

    /**
     * Returns the whole stack as text, bottom first like "[a, b]", not just the top entry; null
     * when the stack is empty.
     */
    public static String peekContext() {
        Stack s = getStackForCurrentThread();
        if (s.empty()) {
            return null;
        }
         return s.toString();
    }

    /**
     * Drops the thread's stack entirely; the next context call starts a fresh empty one.
     */
    public static void removeContext() {
        threadContext.remove(Thread.currentThread());
    }

    // Level
    
    public Level getLevel() {
        // Returns null when log4j config is off, even though an Slf4jLogger backend exists.
        if (useLog4j()) {
                return log.getLevel();
        }
        return null;
    }

    public void setLevel(Level level) {
        if (useLog4j()) {
                log.setLevel(level);
        }
    }

    /**
     * The instance level, if set, wins over the backend's, matching the order isEnabledFor uses.
     */
    public Level getInstanceLevel() {
        if (level != null) {
            return level;
        }
        return getLevel();
    }

    public void setInstanceLevel(Level level) {
        this.level = level;
    }

    /**
     * Saving again for a category overwrites the earlier entry, so restore puts back the most
     * recent save, not the first.
     */
    public static void saveCurrentThreshold(String category) {
        if (useLog4j()) {
                Level level = Log4jLogger.getLevelForCategory(category);
                savedThresholds.put(category, level);
        }
    }

    /**
     * Iterating a synchronized map needs its lock held by hand, hence the synchronized block; a
     * saved null level is passed on and clears the category's own level so it inherits again, and
     * the map is emptied so each save is restored once.
     */
    public static void restoreSavedThresholds() {
        if (useLog4j()) {
                synchronized (savedThresholds) {
                        for (Map.Entry<String, Level> entry : savedThresholds.entrySet()) {
                                Log4jLogger.setLevelForCategory(entry.getKey(), entry.getValue());
                        }
                        savedThresholds.clear();
                }
        }
    }
}
