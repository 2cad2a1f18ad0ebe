/*
 * Checks that each bill's protocol is audited and currently in force. All protocol ids of the
 * batch are gathered first, so that one query fetches the valid ones. A second pass then flags
 * each bill whose protocol is missing from that result, and bills with no protocol pass.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;

/**
 * 商品协议校验：申请单所选协议须已审核且在有效期内
 */
public class PmmProdProtocolValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A bill without a protocol adds whatever getLong returns for an empty reference; the
        // second pass skips such bills anyway.
        Set<Long> protocolIds = new HashSet<>();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            protocolIds.add(extendedDataEntity.getDataEntity().getLong("protocolid_id"));
        }
        Date now = TimeServiceHelper.now();
        // Effect date is compared with the current moment but invalid date with the start of
        // today, so a protocol whose invalid date is midnight today still passes at 14:30 today,
        // while one taking effect at 16:00 today fails until then.
        QFilter filter = new QFilter("id", "in", protocolIds).and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
                .and("effectdate", "<=", now).and("invaliddate", ">=", DateUtil.getDayStart(now));
        Set<Long> validIds = new HashSet<>();
        QueryServiceHelper.query("pmm_protocol", "id", filter.toArray()).forEach(row -> validIds.add(row.getLong("id")));
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject protocol = extendedDataEntity.getDataEntity().getDynamicObject("protocolid");
            // Only ids returned by the query count as valid, so a protocol that is unaudited, not
            // yet effective or expired gives one error on the bill.
            if (protocol != null && !validIds.contains(protocol.getLong("id"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协议{0}（{1}）未审核或不在有效期内，请重新选择协议。",
                        "PmmProdProtocolValidator_0", "scm-pmm-opplugin", protocol.getString("billno"), protocol.getString("name")));
            }
        }
    }
}
