/* Replacement of the maker's search result (kd.scm.common): the page of documents and aggregations. */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EsResultVo {
    private List<Map<String, Object>> resultData = new ArrayList<>();
    private Map<String, Map<String, Object>> aggsData = new HashMap<>();

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }
}
