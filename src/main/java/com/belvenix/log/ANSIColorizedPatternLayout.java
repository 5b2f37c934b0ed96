package com.belvenix.log;

import com.belvenix.base.Config;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A PatternLayout that colors each message by its level with ANSI escape codes, when the
 * configuration sets log.ansiColors to true.
 */
public class ANSIColorizedPatternLayout extends PatternLayout {

    private static final String RESET = "\u001b[0m";

    /**
     * Static, so initialize affects every instance; coloring stays off until it runs.
     */
    private static boolean colorize = false;

    /** Reads log.ansiColors from the global configuration. */
    public static void initialize() {
        Config config = Config.getGlobal();
        // Without a global configuration coloring stays off.
        colorize = config != null && config.getBoolean("log.ansiColors", false);
    }

    public String format(LoggingEvent event) {
        String text = super.format(event);
        if (!colorize) return text;
        // RESET follows the whole formatted text, so the color does not carry into later output.
        return colorFor(event.getLevel()) + text + RESET;
    }

    /**
     * ERROR and above red, WARN yellow, INFO green, anything lower cyan.
     */
    private static String colorFor(org.apache.log4j.Level level) {
        if (level.isGreaterOrEqual(org.apache.log4j.Level.ERROR)) return "\u001b[31m";
        if (level.isGreaterOrEqual(org.apache.log4j.Level.WARN)) return "\u001b[33m";
        if (level.isGreaterOrEqual(org.apache.log4j.Level.INFO)) return "\u001b[32m";
        return "\u001b[36m";
    }
}
