/*
 * Replacement of the maker's search service (pbd): searches the documents held per search config id. Every search of
 * a config holding order lines (with "ordergoodsid") also gives the "salesagg" aggregation of the lines it matched: a
 * bucket per goods id, "entryQtyAgg.value" the summed "qty", largest first, as many buckets as the page size (none
 * when no line matched).
 */
package kd.scm.pbd.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import standin.Query;
import standin.Store;

public class PbdEsSearchService {
    public EsResultVo search(EsSearchParam param, Long configId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> doc : Store.searchDocuments(configId)) {
            if (param.getEsFilterFields().stream().allMatch(filter -> matches(doc, filter))) {
                found.add(new LinkedHashMap<>(doc));
            }
        }
        for (int i = param.getEsSortFields().length - 1; i >= 0; i--) {
            EsSortField sort = param.getEsSortFields()[i];
            found.sort((a, b) -> {
                Integer c = Query.compare(a.get(sort.getField()), b.get(sort.getField()));
                return c == null ? 0 : sort.isAsc() ? c : -c;
            });
        }
        EsResultVo result = new EsResultVo();
        int size = param.getPageSize() <= 0 ? found.size() : param.getPageSize();
        int from = Math.min(found.size(), param.getPageNum() * size);
        result.setResultData(new ArrayList<>(found.subList(from, Math.min(found.size(), from + size))));
        if (Store.searchDocuments(configId).stream().anyMatch(doc -> doc.containsKey("ordergoodsid"))) {
            result.getAggsData().put("salesagg", salesAggregation(found, size));
        }
        return result;
    }

    private static Map<String, Object> salesAggregation(List<Map<String, Object>> lines, int size) {
        Map<String, BigDecimal> qtyByGoods = new LinkedHashMap<>();
        for (Map<String, Object> line : lines) {
            Object qty = line.get("qty");
            qtyByGoods.merge(String.valueOf(line.get("ordergoodsid")),
                    qty == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(qty)), BigDecimal::add);
        }
        List<Map<String, Object>> buckets = new ArrayList<>();
        qtyByGoods.entrySet().stream().sorted((a, b) -> b.getValue().compareTo(a.getValue())).limit(size).forEach(e -> {
            Map<String, Object> qtyAgg = new HashMap<>();
            qtyAgg.put("value", e.getValue().doubleValue());
            Map<String, Object> bucket = new LinkedHashMap<>();
            bucket.put("key", e.getKey());
            bucket.put("entryQtyAgg", qtyAgg);
            buckets.add(bucket);
        });
        Map<String, Object> aggregation = new HashMap<>();
        aggregation.put("buckets", buckets);
        return aggregation;
    }

    private static boolean matches(Map<String, Object> doc, EsFilterField filter) {
        if (test(doc.get(filter.getField()), filter.getCompareType(), filter.getValues())) {
            return true;
        }
        return filter.getOrFilters().stream().anyMatch(or -> matches(doc, or));
    }

    /** A document value (an array for a many-valued field) against the condition's values. */
    private static boolean test(Object value, String compareType, Object[] values) {
        if ("!=".equals(compareType)) {
            return !test(value, "=", values);
        }
        Collection<?> docValues = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        for (Object docValue : docValues) {
            for (Object expected : values) {
                Integer c = Query.compare(docValue, expected);
                boolean hit;
                switch (compareType) {
                    case "=":
                    case "in":
                        hit = c != null && c == 0;
                        break;
                    case ">":
                        hit = c != null && c > 0;
                        break;
                    case ">=":
                        hit = c != null && c >= 0;
                        break;
                    case "<":
                        hit = c != null && c < 0;
                        break;
                    case "<=":
                        hit = c != null && c <= 0;
                        break;
                    default:
                        throw new IllegalArgumentException("unknown compare type: " + compareType);
                }
                if (hit) {
                    return true;
                }
            }
        }
        return false;
    }
}
