package com.belvenix.criteria;

import java.util.Map;

/**
 * A search operator: decides whether a record matches a criterion carrying this operator's id.
 */
public interface Operator {

    /**
     * The id this operator is registered and looked up under.
     */
    String getID();

    boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception;

}
