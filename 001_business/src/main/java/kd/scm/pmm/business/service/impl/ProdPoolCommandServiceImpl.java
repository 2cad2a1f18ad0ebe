/*
 * Loads the given listing request bills that are in confirm status B and maps the goods id of each
 * of their entries to that entry. It then loads every product pool that holds one of those goods,
 * copies the entry's tax price and price onto the pool, and saves all the pools in one call.
 */
package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.service.ProdPoolCommandService;

public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    /**
     * The entries of the accepted listing requests (cfmstatus B) give their goods' pools the tax price and price.
     */
    @Override
    public void prodAuditCfm(List<Long> billIds) {
        // Ids that are not in status B are filtered out here rather than rejected.
        QFilter billFilter = new QFilter("id", "in", billIds).and("cfmstatus", "=", "B");
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit",
                "id,entryentity.goods,entryentity.taxprice,entryentity.price", billFilter.toArray());
        Map<Long, DynamicObject> goodsIdAndEntryMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries without goods are skipped, so they never reach the pool lookup.
                if (entry.getDynamicObject("goods") != null) {
                    // put overwrites earlier values. When two entries carry the same goods, the
                    // one read last supplies the prices; for example, 5.00 followed by 4.80 leaves
                    // 4.80.
                    goodsIdAndEntryMap.put(entry.getLong("goods_id"), entry);
                }
            }
        }
        // Returning early skips the pool load and the save when no bill qualifies.
        if (goodsIdAndEntryMap.isEmpty()) {
            return;
        }
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods,taxprice,price",
                new QFilter("goods", "in", goodsIdAndEntryMap.keySet()).toArray());
        for (DynamicObject prodPool : prodPools) {
            // Every loaded pool has its goods in the map, because the filter used the map's keys,
            // so an entry is always found here.
            DynamicObject entry = goodsIdAndEntryMap.get(prodPool.getLong("goods_id"));
            prodPool.set("taxprice", entry.get("taxprice"));
            prodPool.set("price", entry.get("price"));
        }
        SaveServiceHelper.save(prodPools);
    }
}
