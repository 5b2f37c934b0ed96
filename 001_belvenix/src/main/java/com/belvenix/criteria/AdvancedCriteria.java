package com.belvenix.criteria;

/**
 * Parsed criterion tree; criteria is null when parsing met an unknown top-level operator.
 */
public class AdvancedCriteria {
    public Criterion criteria;
    public String _constructor;

    public AdvancedCriteria(Criterion criteria, String constructor){
        this.criteria = criteria;
        this._constructor = constructor;
    }
}
