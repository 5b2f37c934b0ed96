/*
 * Checks DateUtil's period starts and ends, logical dates, date addition and relative dates
 * against calendars built in the default time zone. Each result is formatted to the millisecond
 * for exact comparison. Most cases start from base(), a Wednesday in February of the leap year
 * 2024, so month ends and leap days come into play.
 */
package com.belvenix.util.date;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

    private static String format(Calendar calendar) {
        // The formatter uses the default time zone, as the GregorianCalendar constructors do, so
        // the text shows the wall-clock fields that were set.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(calendar.getTime());
    }

    /** Wednesday 2024-02-28 10:30:15.250, the day before a leap day. */
    private static GregorianCalendar base() {
        // Calendar months count from 0 here, so Calendar.FEBRUARY is 1; this constructor leaves
        // milliseconds at 0, hence the set below.
        GregorianCalendar calendar = new GregorianCalendar(2024, Calendar.FEBRUARY, 28, 10, 30, 15);
        calendar.set(Calendar.MILLISECOND, 250);
        return calendar;
    }

    @Test
    public void givesStartAndEndOfEachPeriod() {
        // With weeks starting on Monday, Wednesday 28 February lies in the week from Monday 26
        // February to Sunday 3 March; February ends on the 29th because 2024 is a leap year.
        String[][] expected = {
            {"SECOND", "2024-02-28 10:30:15.000", "2024-02-28 10:30:15.999"},
            {"MINUTE", "2024-02-28 10:30:00.000", "2024-02-28 10:30:59.999"},
            {"HOUR", "2024-02-28 10:00:00.000", "2024-02-28 10:59:59.999"},
            {"DAY", "2024-02-28 00:00:00.000", "2024-02-28 23:59:59.999"},
            {"WEEK", "2024-02-26 00:00:00.000", "2024-03-03 23:59:59.999"},
            {"MONTH", "2024-02-01 00:00:00.000", "2024-02-29 23:59:59.999"},
            {"QUARTER", "2024-01-01 00:00:00.000", "2024-03-31 23:59:59.999"},
            {"YEAR", "2024-01-01 00:00:00.000", "2024-12-31 23:59:59.999"},
            {"DECADE", "2020-01-01 00:00:00.000", "2029-12-31 23:59:59.999"},
            {"CENTURY", "2000-01-01 00:00:00.000", "2099-12-31 23:59:59.999"},
        };
        for (String[] e : expected) {
            Period period = Period.valueOf(e[0]);
            // Each call takes a new calendar from base(), so the expected text holds whether or
            // not DateUtil changes the calendar it is given.
            assertEquals(e[0], e[1], format(DateUtil.getStartOf(base(), period, false, Calendar.MONDAY)));
            assertEquals(e[0], e[2], format(DateUtil.getEndOf(base(), period, false, Calendar.MONDAY)));
        }
        // a Sunday belongs to the week that started the Monday before it
        GregorianCalendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 3, 8, 0, 0);
        assertEquals("2024-02-26 00:00:00.000", format(DateUtil.getStartOf(sunday, Period.WEEK, false, Calendar.MONDAY)));
        assertEquals("2024-03-03 23:59:59.999", format(DateUtil.getEndOf(sunday, Period.WEEK, false, Calendar.MONDAY)));
        // a logical date has no time: periods within a day leave it as it is, the others give a day
        assertEquals("2024-02-28 10:30:15.250", format(DateUtil.getStartOf(base(), Period.HOUR, true)));
        // For a logical date, the end of the month is the day itself, 29 February, at midnight
        // rather than at its last millisecond.
        assertEquals("2024-02-29 00:00:00.000", format(DateUtil.getEndOf(base(), Period.MONTH, true)));
        assertEquals("2024-03-31 00:00:00.000", format(DateUtil.getEndOf(base(), Period.QUARTER, true)));
        // a logical date made from year, month and day is noon of that day
        assertEquals("2024-02-28 12:00:00.000", format(DateUtil.createLogicalDate(2024, 2, 28)));
    }

    @Test
    public void startOfWeekMovesByCalendarDaysAcrossClockChanges() {
        // The default zone is global to the JVM, so it is saved here and put back in the finally
        // block.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // In New York, 10 March 2024 has 23 hours and 3 November 25; going back 48 hours from
            // the following Tuesday midnight would give 9 March 23:00 or 3 November 01:00, so
            // midnight shows the move is by calendar days.
            assertEquals("2024-03-10 00:00:00.000", format(DateUtil.getStartOf(
                    new GregorianCalendar(2024, Calendar.MARCH, 12, 9, 0, 0), Period.WEEK, false, Calendar.SUNDAY)));
            assertEquals("2024-11-03 00:00:00.000", format(DateUtil.getStartOf(
                    new GregorianCalendar(2024, Calendar.NOVEMBER, 5, 9, 0, 0), Period.WEEK, false, Calendar.SUNDAY)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateAddCrossesMonthAndYearEnds() {
        // 31 January plus one month is clamped to 29 February in the leap year, and 29 February
        // plus a year becomes 28 February 2025.
        assertEquals("2024-02-29 00:00:00.000", format(DateUtil.dateAdd(new GregorianCalendar(2024, 0, 31), "m", 1, 1, false)));
        assertEquals("2025-01-01 00:00:00.000", format(DateUtil.dateAdd(new GregorianCalendar(2024, 11, 31), "d", 1, 1, false)));
        assertEquals("2025-02-28 00:00:00.000", format(DateUtil.dateAdd(new GregorianCalendar(2024, 1, 29), "year", 1, 1, false)));
        assertEquals("2023-12-31 00:00:00.000", format(DateUtil.dateAdd(new GregorianCalendar(2024, 0, 1), "d", 1, -1, false)));
        // a short upper-case unit moves to the end (forward) or the start (backward) of the period reached
        assertEquals("2025-01-31 23:59:59.999", format(DateUtil.dateAdd(new GregorianCalendar(2024, 11, 15), "M", 1, 1, false)));
        assertEquals("2024-02-01 00:00:00.000", format(DateUtil.dateAdd(new GregorianCalendar(2024, 2, 15), "M", 1, -1, false)));
    }

    @Test
    public void relativeDatesResolveAgainstABaseDate() {
        java.util.Date base = base().getTime();
        assertEquals("2024-02-28 00:00:00.000", format(DateUtil.getAbsoluteDate(new RelativeDate("$today"), base, false)));
        assertEquals("2024-02-29 23:59:59.999", format(DateUtil.getAbsoluteDate(new RelativeDate("$endOfMonth"), base, false)));
        // $tomorrow is 29 February and +1d moves it to 1 March; "+1y-3m" goes to 28 February 2025,
        // then back three months to 28 November 2024, with the time of day unchanged.
        assertEquals("2024-03-01 00:00:00.000", format(DateUtil.getAbsoluteDate(new RelativeDate("$tomorrow+1d"), base, false)));
        assertEquals("2024-11-28 10:30:15.250", format(DateUtil.getAbsoluteDate(new RelativeDate("+1y-3m"), base, false)));
    }
}
