package com.belvenix.criteria.criterion;

import java.util.Date;

/**
 * A range criterion whose bounds are Dates.
 */
public class DateRangeCriterion extends RangeCriterion {

    /**
     * Either Date bound may be null, leaving that end open.
     */
    public DateRangeCriterion(String fieldName, String operatorId, Date min, Date max) {
        super(fieldName, operatorId, min, max);
    }

}
