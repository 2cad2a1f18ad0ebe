/*
 * Collects the product pool id of every entry on the given bills, then queries pmm_prodpool for
 * those of these pools that have a protocol, and joins their goods numbers with commas.
 */
package kd.scm.pmm.business.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;

public class PmmAuditCfmValidatorServiceImpl implements PmmAuditCfmValidatorService {

    /**
     * The pools are read as stored now, not as the bills carry them.
     */
    @Override
    public StringBuilder checkGoodsProtocol(DynamicObject[] bills) {
        Set<Long> prodPoolIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                prodPoolIds.add(entry.getLong("prodpool_id"));
            }
        }
        // Duplicate pool ids collapse in the set, so a pool named by several entries is queried
        // only once.
        QFilter filter = new QFilter("id", "in", prodPoolIds).and("protocol", "is not null", null);
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods.number", filter.toArray());
        StringBuilder msg = new StringBuilder();
        for (DynamicObject prodPool : prodPools) {
            // A comma goes before every number except the first, so A01 and B02 give "A01,B02".
            // When no pool matches, the builder comes back empty.
            msg.append(msg.length() == 0 ? "" : ",").append(prodPool.getString("goods.number"));
        }
        return msg;
    }
}
