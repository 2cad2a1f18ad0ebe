/* Replacement of the maker's search sort field (kd.scm.common). */
package kd.scm.common.es.storage;

public class EsSortField {
    private final String field;
    private final boolean asc;

    public EsSortField(String field, boolean asc) {
        this.field = field;
        this.asc = asc;
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return asc;
    }
}
