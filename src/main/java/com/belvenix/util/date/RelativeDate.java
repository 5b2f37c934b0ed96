package com.belvenix.util.date;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date given relative to a base date (now by default), written as an optional named date
 * followed by any number of offsets:
 * <ul>
 * <li>named dates: <code>$now</code>, <code>$today</code>, <code>$yesterday</code>,
 * <code>$tomorrow</code>, and <code>$startOf</code>/<code>$endOf</code> followed by one of
 * those days or a period (<code>$startOfWeek</code>, <code>$endOfMonth</code>,
 * <code>$endOfToday</code>);</li>
 * <li>offsets: a sign, a number and a unit as Period.parse reads it, e.g. <code>+1d</code>,
 * <code>-2w</code>, <code>+1y-3m</code>. A short upper-case unit (<code>+1M</code>) also moves
 * to the end (forward) or start (backward) of that period, as DateUtil.dateAdd does.</li>
 * </ul>
 */
public class RelativeDate {

    /**
     * Both parts are optional, so the empty string matches; the constructor rejects it separately.
     */
    private static final Pattern SYNTAX = Pattern.compile("(\\$[A-Za-z]+)?((?:[+-]\\d+[A-Za-z]+)*)");
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d+)([A-Za-z]+)");

    private String value;

    public RelativeDate(String value) {
        // Null is tested first, so trim() is never called on null.
        if (value == null || !SYNTAX.matcher(value.trim()).matches() || value.trim().length() == 0) {
            throw new IllegalArgumentException("Not a relative date: " + value);
        }
        this.value = value.trim();
    }

    /**
     * Resolves this relative date against baseDate (now when null).
     */
    public GregorianCalendar getAbsoluteDate(Date baseDate, boolean isLogicalDate) {
        GregorianCalendar date = new GregorianCalendar();
        if (baseDate != null) date.setTime(baseDate);

        Matcher m = SYNTAX.matcher(value);
        // matches() must run before group() can be used. The constructor already checked the
        // syntax, so it succeeds.
        m.matches();
        if (m.group(1) != null) date = resolveName(m.group(1).substring(1), date, isLogicalDate);

        Matcher offset = OFFSET.matcher(m.group(2));
        // Offsets apply left to right, each to the previous result. So "+1M-1d" (last day of next
        // month, minus a day) differs from "-1d+1M".
        while (offset.find()) {
            int multiplier = "-".equals(offset.group(1)) ? -1 : 1;
            // A number too large for an int makes parseInt throw NumberFormatException.
            date = DateUtil.dateAdd(date, offset.group(3), Integer.parseInt(offset.group(2)), multiplier, isLogicalDate);
        }
        return date;
    }

    private static GregorianCalendar resolveName(String name, GregorianCalendar date, boolean isLogicalDate) {
        // Only the exact lower-case "now" is the base date. "startOf" and "endOf" are
        // case-sensitive, but the rest of the name is not.
        if (name.equals("now")) return date;
        boolean start = true;
        if (name.startsWith("startOf")) {
            name = name.substring("startOf".length());
        } else if (name.startsWith("endOf")) {
            name = name.substring("endOf".length());
            start = false;
        }
        Period period;
        String day = name.toLowerCase();
        // A bare $today, $yesterday or $tomorrow resolves to the start of that day.
        if (day.equals("today") || day.equals("yesterday") || day.equals("tomorrow")) {
            if (day.equals("yesterday")) date.add(java.util.Calendar.DATE, -1);
            if (day.equals("tomorrow")) date.add(java.util.Calendar.DATE, 1);
            period = Period.DAY;
        } else {
            // Unlike offsets, an unknown name has no DAY fallback.
            period = Period.parse(name, null);
            if (period == null) throw new IllegalArgumentException("Unknown relative date: $" + name);
        }
        return start ? DateUtil.getStartOf(date, period, isLogicalDate) : DateUtil.getEndOf(date, period, isLogicalDate);
    }
}
