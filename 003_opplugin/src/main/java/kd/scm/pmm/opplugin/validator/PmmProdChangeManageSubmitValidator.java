/*
 * Blocks submission of product change bills that conflict with other data. Bills with a blank
 * cfmstatus are grouped by product, and several bills for one product in the same batch are
 * rejected. The remaining products then go through a fixed sequence of database checks: pending
 * change bills, linked mall orders, unfinished listing requests, mall status and SPU selection.
 * prodIdAndDyns is shared by all these checks, and each check removes the products it rejects so
 * that later checks skip them. checkMalOrderDyns holds only the products whose changed fields
 * MalProdInfoChangeUtil reports as affecting mall orders.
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
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

public class PmmProdChangeManageSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Maps each product to the first bill whose changed fields affect mall orders; only these
        // products are searched for in mal_order.
        Map<Long, ExtendedDataEntity> checkMalOrderDyns = new HashMap<>(dataEntities.length);
        //需要校验是否是未完结变更单的商品
        Map<Long, ExtendedDataEntity> prodIdAndDyns = new HashMap<>(dataEntities.length);
        //已弹出过重复提交提示的商品
        Set<Long> hasMessageProdIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            //已有确认状态的变更单不做校验
            if (StringUtils.isNotBlank(dynamicObject.getString("cfmstatus"))) {
                continue;
            }
            long prodId = dynamicObject.getLong("prod_id");
            String prodNumber = dynamicObject.getDynamicObject("prod").getString("number");
            //校验是否存在不能一起提交的异常数据
            if (prodIdAndDyns.containsKey(prodId)) {
                String prodReqSubmitMsg = String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。",
                        "EntProdChangeManageSubmitValidator_1", "scm-ent-opplugin"), prodNumber);
                this.addErrorMessage(extendedDataEntity, prodReqSubmitMsg);
                //保存为提交失败报错的商品
                if (hasMessageProdIds.add(prodId)) {
                    //只在首次发现重复时给先出现的变更单也加上提示
                    checkMalOrderDyns.remove(prodId);
                    // The first bill stays in prodIdAndDyns, so the database checks below can
                    // still add messages to it, but it no longer takes part in the mall order
                    // check.
                    this.addErrorMessage(prodIdAndDyns.get(prodId), String.format(
                            ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。",
                                    "EntProdChangeManageSubmitValidator_1", "scm-ent-opplugin"), prodNumber));
                }
            } else {
                prodIdAndDyns.put(prodId, extendedDataEntity);
                // Only the first bill seen for a product decides whether that product enters the
                // mall order check.
                if (MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(extendedDataEntity.getDataEntity())) {
                    checkMalOrderDyns.put(prodId, extendedDataEntity);
                }
            }
        }
        //判断当前商品是否存在未完结的变更单
        QFilter qFilterChangeOrder = new QFilter("prod", "in", prodIdAndDyns.keySet());
        qFilterChangeOrder.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        // The alias "prod" lets the loop read the product id with getLong("prod"), and the loop
        // uses prodnumber for the message text.
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage", "prod.id prod,prod.number prodnumber", qFilterChangeOrder.toArray());
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("该商品%s存在未完结的变更单，无法发起新的信息变更。", "EntProdChangeManageSubmitValidator_4",
                    "scm-ent-opplugin");
            // Removing the product keeps the later checks from adding more messages to this bill,
            // and a product with several unfinished bills gets the message once.
            ExtendedDataEntity changeEntity = prodIdAndDyns.remove(prodChangeManage.getLong("prod"));
            if (changeEntity != null) {
                this.addErrorMessage(changeEntity, String.format(msg, prodChangeManage.getString("prodnumber")));
            }
        }

        //判断商品是否存在关联的订单
        QFilter qFilter = new QFilter("entryentity.goods", "in", checkMalOrderDyns.keySet());
        // This query filters on checkMalOrderDyns, not prodIdAndDyns, so it also includes products
        // already rejected by the pending-change check; those, and a product's further order
        // rows, are skipped.
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            ExtendedDataEntity orderEntity = prodIdAndDyns.remove(malOrder.getLong("goods"));
            if (orderEntity != null) {
                this.addErrorMessage(orderEntity,
                        ResManager.loadKDString("商品已关联订单，部分信息不能修改，无法提交。",
                                "EntProdChangeManageSubmitValidator_0", "scm-ent-opplugin"));
            }
        }

        //判断当前商品是否存在未完结的上架申请单
        QFilter qFilterProdRequest = new QFilter("entryentity.goods", "in", prodIdAndDyns.keySet());
        // Only listing requests with cfmstatus A or E count, and the products are matched through
        // the request's entry rows.
        qFilterProdRequest.and("cfmstatus", "in", Arrays.asList("A", "E"));
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "entryentity.goods goods", qFilterProdRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            // A product in several request rows gets the message once.
            ExtendedDataEntity requestEntity = prodIdAndDyns.remove(prodRequest.getLong("goods"));
            if (requestEntity != null) {
                this.addErrorMessage(requestEntity,
                        ResManager.loadKDString("存在未完结的上架申请，不允许提交。",
                                "EntProdChangeManageSubmitValidator_2", "scm-ent-opplugin"));
            }
        }

        //判断当前商品是否已上架
        QFilter qFilterProd = new QFilter("id", "in", prodIdAndDyns.keySet());
        // The query selects products that have no linked protocol and whose mallstatus is neither
        // SOLD nor UNSOLD.
        qFilterProd.and("protocolentry.protocol", "is null", 0L);
        qFilterProd.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,spunumber", qFilterProd.toArray());
        for (DynamicObject prod : prods) {
            // A product that has an SPU number is exempt from this mall status rule and stays in
            // the map for the SPU check.
            if (StringUtils.isNotBlank(prod.getString("spunumber"))) {
                continue;
            }
            // The bill is read with get before remove so that the message attaches to it.
            this.addErrorMessage(prodIdAndDyns.get(prod.getLong("id")),
                    ResManager.loadKDString("商品上架状态不是已上架/待上架，不允许提交。",
                            "EntProdChangeManageSubmitValidator_3", "scm-ent-opplugin"));
            prodIdAndDyns.remove(prod.getLong("id"));
        }

        //判断当前商品是否被SPU选中
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", prodIdAndDyns.keySet());
        // SPUs with status E and mapping rows with confirmstatus B are excluded and do not block
        // the change.
        spuQFilter.and("status", "!=", "E");
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        // Try-with-resources closes the DataSet. Rows come ordered by SPU id, so a product in
        // several SPUs is named after the first SPU reached and then removed.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(),"id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity spuEntity = prodIdAndDyns.remove(row.getLong("goods"));
                if (spuEntity != null) {
                    String spuMsg = ResManager.loadKDString("商品已被SPU【%s】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。",
                            "EntProdChangeManageSubmitValidator_5", "scm-ent-opplugin");
                    this.addErrorMessage(spuEntity, String.format(spuMsg, number));
                }
            });
        }
    }
}
