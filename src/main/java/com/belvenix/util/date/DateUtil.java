/*
 * Computes calendar arithmetic and period boundaries on GregorianCalendar values. dateAdd shifts a
 * calendar by a parsed Period and, for short upper-case units, hands the result to getEndOf or
 * getStartOf to snap it to a period edge. Those two read the date's fields and build a new
 * calendar at the boundary for the given Period, using the date-only constructors when the date is
 * logical. The overloads without a first-day-of-week argument take it from the default Calendar
 * instance. The remaining helpers delegate relative-date resolution to RelativeDate, detect
 * serialized RelativeDate maps, and build logical dates.
 */
package com.belvenix.util.date;

import com.belvenix.log.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A collection of miscellaneous and helpful date related utilities
 * @see RelativeDate
 */
public class DateUtil {
	private static final Logger log = new Logger(DateUtil.class);

	/**
	 * Only static members are used; the constructor throws, so no instance can be made, even
	 * through reflection.
	 */
	private DateUtil() { throw new UnsupportedOperationException(); }

    // Date-functions
    // --------------------------------------

	public static GregorianCalendar dateAdd(GregorianCalendar date, String unit, int amount, int multiplier, boolean isLogicalDate) {
		// The unit text is parsed into a Period that supplies the Calendar field and a per-unit
		// modifier; the shift is modifier × amount × multiplier, so a negative multiplier moves
		// the date backward.
		Period period = Period.parse(unit, Period.DAY);
		// The caller's calendar is changed in place here, before any copy is made.
		date.add(period.getCalendarField(), period.getModifier() * amount * multiplier);
		// short upper-case units snap the result to the end (forward) or start (backward) of the period
		boolean boundary = unit.length() < 3 && StringUtils.isAllUpperCase(unit); 
		// isAllUpperCase is false for an empty unit, so only one- or two-letter all-capital units
		// take this path; the same letters in lower case keep the exact shifted time.
		if (boundary) {
			// The sign of multiplier alone picks the edge: positive goes to the end, zero or
			// negative to the start.
			if (multiplier > 0) {
				return getEndOf(date, period, isLogicalDate);
			} else {
				return getStartOf(date, period, isLogicalDate);
			}
		} else {
			// Other units return a fresh calendar holding the shifted instant in the default zone
			// and locale, not the mutated argument.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(date.getTimeInMillis());
			return calendar;
		}
	}

	/**
	 * Reads the default locale's first day of week from Calendar.getInstance() on each call.
	 */
	public static GregorianCalendar getStartOf(GregorianCalendar date, Period period, boolean logicalDate) {
	    return getStartOf(date, period, logicalDate, Calendar.getInstance().getFirstDayOfWeek());
	}
	
	public static GregorianCalendar getStartOf(GregorianCalendar date, Period period, 
	                                           boolean logicalDate, int firstDayOfWeek) 
    {
        // A period that Period reports as date-time is not applied to a logical date; a copy of
        // the input instant is returned unchanged.
        if (logicalDate && period.isDateTimePeriod()) {
            log.info("DateUtil.getStartOf() passed period:" + period + " for logical date. Ignoring");
            GregorianCalendar newDate = new GregorianCalendar();
            newDate.setTime(date.getTime());
            return newDate;
        }

        // Fields are read once up front and every case builds a new calendar from them, so the
        // argument itself is never modified.
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        int year = date.get(Calendar.YEAR);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);

        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        
		switch (period) {
			case SECOND:
				// Building from fields drops the milliseconds, giving the start of the current
				// second.
				return new GregorianCalendar(year, month, day, hour, minute, second);
			case MINUTE:
				return new GregorianCalendar(year, month, day, hour, minute, 0);
			case HOUR:
				return new GregorianCalendar(year, month, day, hour, 0, 0);
			case DAY:
				if (logicalDate)
					return new GregorianCalendar(year, month, day);
				return new GregorianCalendar(year, month, day, 0, 0, 0);
			case WEEK:
				if (logicalDate) {
				    // logical dates are not moved to the start of the week
				    return new GregorianCalendar(year, month, day);
				}
				
                /*
                 * There are seven calendar days in a week. Sunday has the constant value 1
                 * and Saturday the value 7.
                 * This code adjusts the date to the 1st day of the week per first day of week setting for the application
                 */
			    int daysDiff = (firstDayOfWeek - dayOfWeek);
			    // the start of the week never lies after the given date
			    if (daysDiff > 0) {
			        // Example with Monday first (2) and a Sunday date (1): 2 − 1 = 1 is positive,
			        // so 7 is taken off and the date moves back 6 days to the previous Monday; on
			        // a Wednesday (4) the difference is −2.
			        daysDiff -= 7;
			    }

			    // Starting at midnight and adding a negative day count lets the calendar roll
			    // across month and year borders.
			    final GregorianCalendar newDate = new GregorianCalendar(year, month, day, 0, 0, 0);
			    newDate.add(Calendar.DATE, daysDiff);
			    return newDate;
			case MONTH:
				if (logicalDate)
					return new GregorianCalendar(year, month, 1);
				return new GregorianCalendar(year, month, 1, 0, 0, 0);
			case QUARTER:
				// Months are 0-based, so month 7 (August) gives 7 − 1 = 6, the July start of the
				// third quarter.
				int quarterStart = month - (month % 3);
				if (logicalDate)
					return new GregorianCalendar(year, quarterStart, 1);
				return new GregorianCalendar(year, quarterStart, 1, 0, 0, 0);
			case YEAR:
				if (logicalDate)
					return new GregorianCalendar(year, 0, 1);
				return new GregorianCalendar(year, 0, 1, 0, 0, 0);
			case DECADE:
				// 2024 gives 2020; 2000 gives 2000, so a year ending in 0 opens its own decade.
				int decade = year - (year % 10);
				if (logicalDate)
					return new GregorianCalendar(decade, 0, 1);
				return new GregorianCalendar(decade, 0, 1, 0, 0, 0);
			case CENTURY:
				// 1999 gives 1900; 2000 gives 2000.
				int century = year - (year % 100);
				if (logicalDate)
					return new GregorianCalendar(century, 0, 1);
				return new GregorianCalendar(century, 0, 1, 0, 0, 0);
                default:
                    // Periods without a case here fall back to a copy of the input instant.
                    GregorianCalendar theDate = new GregorianCalendar();
                    theDate.setTime(date.getTime());
                    return theDate;
            }
	}
	
    public static GregorianCalendar getEndOf(GregorianCalendar date, Period period, boolean logicalDate) {
        return getEndOf(date, period, logicalDate, Calendar.getInstance().getFirstDayOfWeek());
    }
	
	public static GregorianCalendar getEndOf(GregorianCalendar date, Period period, boolean logicalDate, int firstDayOfWeek) {
        // Same early return as getStartOf for date-time periods on logical dates.
        if (logicalDate && period.isDateTimePeriod()) {
            log.info("DateUtil.getEndOf() passed period:" + period + " for logical date. Ignoring");
            GregorianCalendar newDate = new GregorianCalendar();
            newDate.setTime(date.getTime());
            return newDate;
        }


        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        int year = date.get(Calendar.YEAR);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);

        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        
		switch (period) {
			case SECOND:
				GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
				// End-of-period values carry millisecond 999 so they sit on the last instant of
				// the period.
				calendar.set(Calendar.MILLISECOND, 999);
				return calendar;
			case MINUTE:
				calendar = new GregorianCalendar(year, month, day, hour, minute, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				return calendar;
			case HOUR:
				calendar = new GregorianCalendar(year, month, day, hour, 59, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				return calendar;
			case DAY:
				if (logicalDate)
					return new GregorianCalendar(year, month, day);

				calendar = new GregorianCalendar(year, month, day, 23, 59, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				return calendar;
			case WEEK:
				// days from the given date to the last day of the week
				int daysDiff = 6 - (dayOfWeek - firstDayOfWeek);
		        // keep the offset within the current week
		        if (daysDiff >= 7) {
		            // Example with Monday first (2): a Wednesday (4) gives 6 − 2 = 4 days to
		            // Sunday; a Sunday (1) gives 6 + 1 = 7, cut to 0 because Sunday already ends
		            // that week.
		            daysDiff = daysDiff - 7;
		        }
				// This day number can pass the month's length; the lenient constructor below rolls
				// it over, so day 30 + 4 in a 30-day month becomes the 4th of the next month.
				int weekEndDate = day + daysDiff;
	            if (logicalDate)
	                return new GregorianCalendar(year, month, weekEndDate);

	            calendar = new GregorianCalendar(year, month, weekEndDate, 23, 59, 59);
	            calendar.set(Calendar.MILLISECOND, 999);
	            return calendar;
			case MONTH:
				if (logicalDate) {
					// month + 1 is 12 for December, which the calendar rolls into January of the
					// next year; stepping back one day then gives the month's last date.
					calendar = new GregorianCalendar(year, month + 1, 1);
					calendar.add(Calendar.DATE, -1);
					return calendar;
				} else {
					calendar = new GregorianCalendar(year, month + 1, 1, 0, 0, 0);
					// One millisecond before the next month's midnight is 23:59:59.999 on the last
					// day.
					calendar.add(Calendar.MILLISECOND, -1);
					return calendar;
				}
			case QUARTER:
				// Example: month 10 (November) gives 10 + (3 − 1) = 12, January of the next year,
				// so the step back lands on 31 December; month 0 gives 3, April.
				int nextQ = month + (3 - (month % 3));
				if (logicalDate) {
					calendar = new GregorianCalendar(year, nextQ, 1);
					calendar.add(Calendar.DATE, -1);
					return calendar;
				} else {
					// The 3-argument constructor sets midnight, so subtracting one millisecond
					// yields 23:59:59.999 on the quarter's last day.
					calendar = new GregorianCalendar(year, nextQ, 1);
					calendar.add(Calendar.MILLISECOND, -1);
					return calendar;
				}
			case YEAR:
				if (logicalDate)
					return new GregorianCalendar(year, 11, 31);

				calendar = new GregorianCalendar(year, 11, 31, 23, 59, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				return calendar;
			case DECADE:
				// 2024 gives 2024 + 9 − 4 = 2029.
				int decade = year + 9 - (year % 10);
                if (logicalDate)
                    return new GregorianCalendar(decade, 11, 31);

                calendar = new GregorianCalendar(decade, 11, 31, 23, 59, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                return calendar;
			case CENTURY:
				// 1950 gives 1950 + 99 − 50 = 1999; 2000 gives 2099.
				int century = year + 99 - (year % 100);
                if (logicalDate)
                    return new GregorianCalendar(century, 11, 31);

                calendar = new GregorianCalendar(century, 11, 31, 23, 59, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                return calendar;
            default:
                GregorianCalendar newDate = new GregorianCalendar();
                newDate.setTime(date.getTime());
                return newDate;
        }
	}
	
    public static GregorianCalendar getAbsoluteDate(RelativeDate relativeDate, boolean isLogicalDate) {
        // Passes a null base date; how null is resolved is left to RelativeDate.
        return getAbsoluteDate(relativeDate, null, isLogicalDate);
    }

    public static GregorianCalendar getAbsoluteDate(RelativeDate relativeDate, Date baseDate, boolean isLogicalDate) {
        return relativeDate.getAbsoluteDate(baseDate, isLogicalDate);
    }

    /**
     * @param fieldValue a value for a field which might be serialized form of RelativeDate object
     * @return true if the field value represents a serialized RelativeDate instance
     */
    public static boolean isRelativeDate(Object fieldValue) {
        // The serialized form is recognised only as a Map whose "_constructor" entry equals
        // "RelativeDate"; null and non-map values give false.
        if (fieldValue instanceof Map) {
            Map<String, Object> fieldMap = (Map<String, Object>) fieldValue;
            return "RelativeDate".equals(fieldMap.get("_constructor"));
        }
        return false;
    }
	
	public static GregorianCalendar createLogicalDate(int year, int month, int day) {
	    // Uses the JVM default locale, which sets locale-dependent fields such as the first day of
	    // the week.
	    return createLogicalDate(year, month, day, Locale.getDefault());
	}
	
    public static GregorianCalendar createLogicalDate(int year, int month, int day, Locale locale) {
        GregorianCalendar cal = new GregorianCalendar(locale);
        // clear() resets every field first, so minutes, seconds and milliseconds stay 0 and only
        // the fields set below carry values.
        cal.clear();

        cal.set(GregorianCalendar.YEAR, year);
        // Callers pass a 1-based month while Calendar months are 0-based, so 3 becomes 2 (March).
        cal.set(GregorianCalendar.MONTH, month - 1);
        cal.set(GregorianCalendar.DATE, day);
        // The time is fixed at 12:00:00.000 in the default time zone, unlike the boundary methods,
        // which build logical dates at midnight.
        cal.set(GregorianCalendar.HOUR_OF_DAY, 12);
        
        return cal;
    }
    
    public static GregorianCalendar createLogicalDate(long millisecondsTimeStamp) {
        return createLogicalDate(millisecondsTimeStamp, Locale.getDefault());
    }
    
    public static GregorianCalendar createLogicalDate(long millisecondsTimeStamp, Locale locale) {
        GregorianCalendar calendar = new GregorianCalendar(locale);
        // Unlike the field-based overload, the timestamp is kept as given, with no move to noon.
        calendar.setTimeInMillis(millisecondsTimeStamp);
        return calendar;
    }
}
