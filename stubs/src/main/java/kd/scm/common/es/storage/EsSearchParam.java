/* Replacement of the maker's search parameters (kd.scm.common): filters, sort and a page (numbered from 0). */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsSearchParam {
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private EsSortField[] esSortFields = new EsSortField[0];
    private int pageNum;
    private int pageSize;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public EsSortField[] getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(EsSortField[] esSortFields) {
        this.esSortFields = esSortFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
