package com.belvenix.criteria;

/**
 * A parsed criterion; the Operator registered under its operator id evaluates it.
 */
public interface Criterion {

    /**
     * Must equal some Operator's getID(), because the default operator map is keyed by that id.
     */
    String getOperatorId();

}
