/*
 * Holds a parsed Criterion tree with the raw map's "_constructor" tag. Raw maps are recognised
 * here and parsed through Evaluator.
 */
package com.belvenix.criteria;

import java.util.Map;

public class AdvancedCriteria {
    public Criterion criteria;
    public String _constructor;

    public AdvancedCriteria(Criterion criteria, String constructor){
        this.criteria = criteria;
        this._constructor = constructor;
    }

    /**
     * A null map, or a map without the "_constructor" key, gives false.
     */
    public static boolean isAdvancedCriteria(Map criteria) {
        return criteria != null && "AdvancedCriteria".equals(criteria.get("_constructor"));
    }

    public static AdvancedCriteria fromCollections(Map criteria) {
        return Evaluator.parseAdvancedCriteria(criteria);
    }
}
