package com.belvenix.criteria.criterion;

/**
 * A range criterion whose bounds are Longs.
 */
public class LongRangeCriterion extends RangeCriterion {

    /**
     * Either Long bound may be null, leaving that end open.
     */
    public LongRangeCriterion(String fieldName, String operatorId, Long min, Long max) {
        super(fieldName, operatorId, min, max);
    }

}
