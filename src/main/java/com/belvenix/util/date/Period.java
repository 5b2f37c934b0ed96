package com.belvenix.util.date;

import java.util.Calendar;

/**
 * A span of calendar time, with the Calendar field and the count of that field that make one
 * step of it (a quarter is 3 months, a decade 10 years).
 */
public enum Period {

    SECOND(Calendar.SECOND, 1, "s", true),
    MINUTE(Calendar.MINUTE, 1, "mn", true),
    HOUR(Calendar.HOUR_OF_DAY, 1, "h", true),
    DAY(Calendar.DATE, 1, "d", false),
    WEEK(Calendar.DATE, 7, "w", false),
    MONTH(Calendar.MONTH, 1, "m", false),
    QUARTER(Calendar.MONTH, 3, "q", false),
    YEAR(Calendar.YEAR, 1, "y", false),
    DECADE(Calendar.YEAR, 10, "dc", false),
    /**
     * The modifier is the count of calendarField per step, as used by DateUtil.dateAdd.
     */
    CENTURY(Calendar.YEAR, 100, "c", false);

    private final int calendarField;
    private final int modifier;
    private final String shortName;
    private final boolean dateTimePeriod;

    Period(int calendarField, int modifier, String shortName, boolean dateTimePeriod) {
        this.calendarField = calendarField;
        this.modifier = modifier;
        this.shortName = shortName;
        this.dateTimePeriod = dateTimePeriod;
    }

    /**
     * Reads a unit in any case: the short name (s, mn, h, d, w, m, q, y, dc, c) or the period's
     * name, singular or plural ("day", "Days"). An unknown or null unit gives defaultPeriod.
     */
    public static Period parse(String unit, Period defaultPeriod) {
        // Only null is handled here; an empty string falls through to defaultPeriod.
        if (unit == null) return defaultPeriod;
        String u = unit.trim().toLowerCase();
        // Short names are matched first. "m" is MONTH and "mn" is MINUTE, and "s" always means
        // SECOND, never a plural.
        for (Period period : values()) {
            String name = period.name().toLowerCase();
            if (u.equals(period.shortName) || u.equals(name) || u.equals(name + "s")) return period;
        }
        // These two are extra spellings that the plural rule cannot produce ("decades" already
        // matches; "centurys" is what the rule would give).
        if (u.equals("dec")) return DECADE;
        if (u.equals("centuries")) return CENTURY;
        return defaultPeriod;
    }

    public int getCalendarField() {
        return calendarField;
    }

    public int getModifier() {
        return modifier;
    }

    /** True for the periods shorter than a day, which a logical date (no time) ignores. */
    public boolean isDateTimePeriod() {
        return dateTimePeriod;
    }
}
