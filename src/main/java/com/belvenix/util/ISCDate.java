package com.belvenix.util;

import java.util.Date;

/**
 * A date without a time of day: the value of a "date" field, as opposed to a datetime.
 */
public class ISCDate extends Date {

    /**
     * Milliseconds since the epoch, as for Date; nothing here clears the time of day.
     */
    public ISCDate(long time) {
        super(time);
    }
}
