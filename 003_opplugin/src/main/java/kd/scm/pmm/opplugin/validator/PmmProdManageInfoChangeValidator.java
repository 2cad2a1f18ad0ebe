/*
 * Decides whether product records may start an info change. Only audited records take part in the
 * checks. An unfinished request in pmm_prodaudit or a selection by an SPU rejects a product and
 * removes it from idAndDynMap, and hasCheckedProdIds records each product rejected this way. A
 * final pass over every record skips those products and products with a linked protocol. It then
 * rejects an audited product with no SPU number if a protocol row has a pool mall status that is
 * neither SOLD nor UNSOLD.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProdManageInfoChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        //保存为需要校验的商品
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            //判断状态是否为已审核
            String status = dynamicObject.getString("status");
            // A record that is not audited gets this message and is left out of the map, so no
            // query covers it; the final pass skips it as well because of its own audit check.
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未审核的数据无需走变更，请直接修改。",
                        "EntProdManageInfoChangeValidator_0", "scm-ent-opplugin"));
            } else {
                idAndDynMap.put(dynamicObject.getLong("id"), extendedDataEntity);
            }
        }
        //查询上架申请单是否存在未完结的
        QFilter qFilter = new QFilter("entryentity.goods","in",idAndDynMap.keySet());
        qFilter.and(new QFilter("cfmstatus","in", Arrays.asList("A", "E")));
        // Only requests with cfmstatus A or E count. A product in several unfinished requests gets
        // one message, naming the first billno reached, because it is removed on the first match.
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit", "billno,entryentity.goods goods", qFilter.toArray());
        //校验过的商品
        Set<Long> hasCheckedProdIds = new HashSet<>(prodRequests.size());
        for (DynamicObject prodRequest : prodRequests) {
            String billno = prodRequest.getString("billno");
            ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(prodRequest.getLong("goods"));
            if (extendedDataEntity == null){
                continue;
            }
            String msg = ResManager.loadKDString("存在未完结的上架申请单:%s，不允许发起变更。",
                    "EntProdManageInfoChangeValidator_2", "scm-ent-opplugin");
            this.addErrorMessage(extendedDataEntity, String.format(msg, billno));
            hasCheckedProdIds.add(prodRequest.getLong("goods"));
        }

        //判断商品是否存在关联的SPU
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
        spuQFilter.and("status", "!=", "E");
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        // Uses the same SPU filter as the change bill submission check: SPU status E and mapping
        // confirmstatus B do not block.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(),"id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity spuEntity = idAndDynMap.remove(row.getLong("goods"));
                if (spuEntity != null) {
                    String spuMsg = ResManager.loadKDString("商品已被SPU【%s】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。",
                            "EntProdChangeManageSubmitValidator_5", "scm-ent-opplugin");
                    this.addErrorMessage(spuEntity, String.format(spuMsg, number));
                    hasCheckedProdIds.add(row.getLong("goods"));
                }
            });
        }
        // This pass walks every data entity, not only the map, so hasCheckedProdIds is what keeps
        // products already rejected from getting a second message.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (hasCheckedProdIds.contains(dynamicObject.getLong("id"))) {
                continue;
            }
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            boolean relateProtocol = false;
            // Any row with a non-null protocol exempts the product from the rest of this pass.
            for (DynamicObject entry : protocolEntry) {
                if (entry.getDynamicObject("protocol") != null) {
                    relateProtocol = true;
                    break;
                }
            }
            //已关联协议的商品不再校验
            if (relateProtocol) {
                continue;
            }
            String spunumber = dynamicObject.getString("spunumber");
            String status = dynamicObject.getString("status");
            if (BillStatusEnum.AUDIT.getVal().equals(status)) {
                // If protocolentry is empty, no message is added. Otherwise the first row whose
                // mall status is neither UNSOLD nor SOLD, with a blank spunumber, adds one message
                // and ends the loop.
                for (DynamicObject entry : protocolEntry) {
                    String mallstatus = entry.getDynamicObject("prodpool").getString("mallstatus");
                    if (!MallStatusEnum.UNSOLD.getVal().equals(mallstatus) && !MallStatusEnum.SOLD.getVal().equals(mallstatus) && StringUtils.isBlank(spunumber)) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请反审核后进行修改。", "EntProdManageInfoChangeValidator_1",
                                "scm-ent-opplugin"));
                        break;
                    }
                }
            }

        }
    }
}
