/* Replacement of the maker's search filter (kd.scm.common): field, compare type, values, and conditions or-ed to it. */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsFilterField {
    private final String field;
    private final String compareType;
    private final Object[] values;
    private final List<EsFilterField> orFilters = new ArrayList<>();

    public EsFilterField(String field, String compareType, Object[] values) {
        this.field = field;
        this.compareType = compareType;
        this.values = values;
    }

    /** Lets a document through that matches this condition or the given one; returns this condition. */
    public EsFilterField or(EsFilterField filter) {
        orFilters.add(filter);
        return this;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object[] getValues() {
        return values;
    }

    public List<EsFilterField> getOrFilters() {
        return orFilters;
    }
}
