/*
 * Refuses a listing request when one of its goods already sits in another request of the same
 * protocol whose confirm status is A or E. Bills without a protocol, or whose protocol has
 * differentarea set, are skipped. Each goods row runs its own lookup against pmm_prodaudit, so one
 * bill can collect one error per repeated goods.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协议唯一性校验：同一协议下的商品只能存在于一张未完结的上架申请单中（异地协议除外）
 */
public class PmmProdAuditProtocolUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject protocol = bill.getDynamicObject("protocolid");
            // The flag is read through the reference path on the bill, so it comes from the
            // selected protocol rather than from the bill itself.
            if (protocol == null || bill.getBoolean("protocolid.differentarea")) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                // Excluding the bill's own id keeps a saved request from clashing with itself when
                // it is validated again.
                QFilter filter = new QFilter("protocolid", "=", protocol.getPkValue())
                        .and("entryentity.goods", "=", goods.getPkValue())
                        .and("cfmstatus", "in", Arrays.asList("A", "E"))
                        .and("id", "!=", bill.getPkValue());
                // Only one matching bill is fetched, so the message names a single other request
                // even if several hold the goods.
                DynamicObject other = QueryServiceHelper.queryOne("pmm_prodaudit", "billno", filter.toArray());
                if (other != null) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}（{1}）已在协议{2}的上架申请单{3}中，不允许重复申请。",
                            "PmmProdAuditProtocolUniqueValidator_0", "scm-pmm-opplugin", goods.getString("number"),
                            goods.getString("name"), protocol.getString("billno"), other.getString("billno")));
                }
            }
        }
    }
}
