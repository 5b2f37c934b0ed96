package com.belvenix.log;

/**
 * A logging level. Lower numbers are more severe. Levels compare by identity, so two levels with
 * the same number (OFF and FATAL, DEBUG and ALL) stay distinct.
 */
public class Level {

    private final int level;

    public Level(int level) {
        this.level = level;
    }

    /** Whether this level is at least as severe as other; nothing passes the threshold OFF. */
    public boolean isGreaterOrEqual(Level other) {
        // Checked by identity first: OFF shares FATAL's number, so without this FATAL would pass
        // an OFF threshold.
        if (other == Logger.OFF) return false;
        return level <= other.level;
    }
}
