/*
 * A LogicalCriterion that Evaluator.parseCriterion builds for the "or" operator id.
 */
package com.belvenix.criteria.criterion;

import java.util.List;

public class OrCriterion extends LogicalCriterion {

    public OrCriterion(String operatorId, List criteria) {
        super(operatorId, criteria);
    }

}
