/*
 * Delete operation for mall goods. Before the transaction it refuses the whole batch when any
 * selected goods is still referenced by a mall order, a stock adjustment or an audited listing
 * request, and it reports the goods involved. Reference checks from the two product pool entities
 * are switched off, because inside the transaction the pool records named in each goods'
 * protocolentry rows are deleted along with the goods.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * @Description: 企业寻源商品删除校验
 */
public class PmmGoodsDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Loads each protocol row's pool reference, which beginOperationTransaction reads to find the
     * pools to delete.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("protocolentry.prodpool");
    }

    /**
     * Both entity numbers go in one comma-separated option value, so references held by these
     * pools do not stop the delete; those pool rows are removed later in
     * beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 去除引用校验
        getOption().setVariableValue("ignorerefentityids", "pmm_prodpool,ent_prodpool");
    }

    /**
     * 商城商品删除
     *
     * @param e 校验参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 商城商品引用校验
        // Runs three checks in order: mall orders, stock adjustments, audited listing requests.
        // The first one with any hit cancels the whole batch, not just the referencing goods, and
        // only its message is shown.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // Only entities that passed validation are checked; the list is sized at size / 0.75, so 3
        // entities give a capacity of 4.
        List<Object> idList = new ArrayList<>((int) (validExtDataEntities.size() / 0.75));

        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            idList.add(dataEntity.getDataEntity().getPkValue());
        }

        // 1.校验是否被商城订单引用
        QFilter entrygoodsIdFilter = new QFilter("entryentity.goods.id", "in", idList);
        // This one filter object serves all three queries; the third check adds a status condition
        // to it once the first two have run.
        QFilter[] filters = new QFilter[]{entrygoodsIdFilter};
        // 所有商城订单
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mal_order", "id,billno,entryentity.goods.number", filters, "entryentity.goods.number")) {
            // The DataSet is closed by try-with-resources; the Set drops repeats when one goods
            // appears in several orders or rows.
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            if (goodNumberSet.size() > 0) {
                // The message is the prefix text, then each goods number on its own line, then the
                // reason; the numbers come out in HashSet order.
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "EntProdManageDeleteOp_0",
                        "scm-ent-opplugin"));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }

                msgSb.append(ResManager.loadKDString("有关联商城订单，不允许删除", "EntProdManageDeleteOp_1",
                        "scm-ent-opplugin"));
                e.setCancel(true);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }

        // 2.校验是否被库存调整引用
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ent_instock", "id,entryentity.goods.number", filters, "entryentity.goods.number")) {
            // Same pattern as the order check, run against stock adjustment rows.
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            if (goodNumberSet.size() > 0) {
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "EntProdManageDeleteOp_0",
                        "scm-ent-opplugin"));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联库存调整，不允许删除", "EntProdManageDeleteOp_3",
                        "scm-ent-opplugin"));
                e.setCancel(true);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }

        // 3.校验是否被上架申请引用
        entrygoodsIdFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // 所有上架申请单
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ent_prodrequest", "id,entryentity.goods.id", entrygoodsIdFilter.toArray(), "entryentity.goods.id")) {
            // By now the filter also requires billstatus to equal the audited value, so listing
            // requests in other states do not block deletion. This set is filled from
            // entryentity.goods.id, so the message lists goods ids rather than numbers.
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.id")));
            if (goodNumberSet.size() > 0) {
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "EntProdManageDeleteOp_0",
                        "scm-ent-opplugin"));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }

                msgSb.append(ResManager.loadKDString("已关联上架申请单，不允许删除。", "EntProdManageDeleteOp_2",
                        "scm-ent-opplugin"));
                // As the last check it needs no return; setting cancel here is enough to stop the
                // operation.
                e.setCancel(true);
                e.setCancelMessage(msgSb.toString());
            }
        }
    }


    /**
     * 依据协议表中商品池字段删除商品池数据，达到同步删除效果
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Collects pools from every goods in the batch; each protocol row must reference a pool,
        // or getLong is called on null. Repeated ids are harmless in an in filter.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                prodPoolIdList.add(entry.getDynamicObject("prodpool").getLong("id"));
            }
        }

        // Runs inside the operation transaction, alongside the deletion of the goods themselves.
        DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", prodPoolIdList)});
    }
}
