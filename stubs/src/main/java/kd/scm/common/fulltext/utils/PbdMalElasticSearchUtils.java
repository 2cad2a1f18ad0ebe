/*
 * Replacement of the maker's goods search sync (kd.scm.common): writes the goods documents of stored products into
 * the goods search config (setting "goodsEsConfigId", by default the product obtain's default config), over the
 * document of the same goods id or as a new one.
 */
package kd.scm.common.fulltext.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class PbdMalElasticSearchUtils {
    public static void MalGoodsBatchSync(String entity, List<Long> ids) {
        Long configId = Long.valueOf(String.valueOf(Store.setting("goodsEsConfigId", 1560871593289408512L)));
        List<Map<String, Object>> docs = Store.searchDocuments(configId);
        for (Long id : ids) {
            DynamicObject prod = Store.load(entity, id);
            if (prod == null) {
                continue;
            }
            Map<String, Object> doc = docs.stream().filter(d -> String.valueOf(id).equals(String.valueOf(d.get("goodsid"))))
                    .findFirst().orElse(null);
            if (doc == null) {
                doc = new LinkedHashMap<>();
                docs.add(doc);
            }
            doc.put("goodsid", id);
            doc.put("number", prod.getString("number"));
            doc.put("name", prod.getString("name"));
            doc.put("price", prod.get("shopprice"));
            doc.put("thumbnail", prod.getString("thumbnail"));
            doc.put("classid", prod.get("category_id"));
            doc.put("supplierid", prod.get("supplier_id"));
            doc.put("mallstatus", prod.getString("mallstatus"));
        }
    }
}
