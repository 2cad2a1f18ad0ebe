/*
 * Audit operation for mall goods that keeps two links in step. Inside the transaction it builds a
 * goods-to-material mapping for each audited goods that has a material and hands the set to
 * ProdMatMappingServiceImpl to save. At the end of the transaction it writes each goods id back
 * onto the product pool records named in that goods' protocolentry rows, then saves those pools
 * through SRMStoreDataTraceHelper.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * @Description: 商品审核
 */
public class PmmGoodsAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Loads each protocol row's pool reference and the material, the fields the later steps read
     * besides id.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("materiel");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        //创建Set集合
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            //未关联物料则不需要新增映射数据
            if (dynamicObject.getDynamicObject("materiel") == null) {
                continue;
            }
            long goodsId = dynamicObject.getLong("id");
            // materiel_id is the id of the referenced material; for example, goods 10 with
            // material 77 yields ProdMatMapping(10, 77).
            long materialId = dynamicObject.getLong("materiel_id");
            //调用ProdMatMapping的带参构造函数，将goodsId、materialId作为参数传过去
            prodMatMappings.add(new ProdMatMapping(goodsId, materialId));
        }

        ProdMatMappingServiceImpl prodMatMappingService = new ProdMatMappingServiceImpl();
        // The set is passed even when it is empty, for instance when no audited goods has a
        // material.
        prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
    }

    /**
     * Runs after beginOperationTransaction, so the pool write-back follows the mapping save.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        this.addProdPoolRelate(dataEntities);
    }

    /**
     * 为依据协议表中商品池字段回写商品id
     */
    private void addProdPoolRelate(DynamicObject[] dataEntities) {
        //商品池ID与商品ID的映射,商品池ID唯一，防止数据重复
        Map<Long, Long> prodPoolAndProdMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            // 获取依据协议
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                // If two goods in the batch list the same pool, put overwrites, so the goods
                // handled last wins: goods 10 and 11 both listing pool 501 leave 501 mapped to 11.
                // Every protocol row needs a pool, or getLong is called on null.
                prodPoolAndProdMap.put(entry.getDynamicObject("prodpool").getLong("id"), dynamicObject.getLong("id"));
            }
        }

        // Only id and goods are loaded for the matching pools; ids with no pool record simply
        // yield nothing.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods",
                new QFilter[]{new QFilter("id", "in", prodPoolAndProdMap.keySet())});
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("goods_id", prodPoolAndProdMap.get(prodPool.getLong("id")));
        }

        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }
}
