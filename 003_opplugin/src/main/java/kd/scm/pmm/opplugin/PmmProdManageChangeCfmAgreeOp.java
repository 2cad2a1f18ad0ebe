/*
 * Puts confirmed product change bills into effect on their products in one transaction. Bills are
 * grouped by product id, and each product is loaded once with its attribute and protocol entries.
 * chgEffect copies every bill's changes onto that loaded product and collects which products must
 * leave which SPU. The products are then saved and synced to search, the product pools holding
 * them are sold-published, and the bills are saved with their confirmation stamp. Last, the
 * collected products are removed from their SPUs' mapping entries.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;
import kd.scm.malcore.util.prodinfochange.factory.MalProdInfoChangeFactory;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;
import kd.scm.malcore.util.prodinfochange.handle.Impl.PicturePropChangeHandleImpl;
import kd.scm.malcore.util.prodinfochange.handle.Impl.ProdAttributeEntryChangeHandleImpl;

/**
 * @Description : 商品管理变更单确认生效服务端插件
 */
public class PmmProdManageChangeCfmAgreeOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Lists the bill fields chgEffect sets, plus the entry fields and the old/new picture
        // pairs it hands to the change handlers.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("prod");
        fieldKeys.add("srcdata");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmdate");
        fieldKeys.add("cfm");
        fieldKeys.add("entryentity.chgfield");
        fieldKeys.add("entryentity.oldvalue");
        fieldKeys.add("entryentity.newvalue");
        fieldKeys.add("entryentity.fieldname");
        fieldKeys.add("entryentity.infotype");
        fieldKeys.add("entryentity.basedataid");
        fieldKeys.add("entryentity.entryname");
        fieldKeys.add("entryentity.srcbillentryid");
        fieldKeys.add("entryentity.entryseq");
        fieldKeys.add("oldthumbnail");
        fieldKeys.add("thumbnail");
        fieldKeys.add("oldpicture1");
        fieldKeys.add("picture1");
        fieldKeys.add("oldpicture2");
        fieldKeys.add("picture2");
        fieldKeys.add("oldpicture3");
        fieldKeys.add("picture3");
        fieldKeys.add("oldpicture4");
        fieldKeys.add("picture4");
    }
    
    @Override
    public void beginOperationTransaction(
            BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // key：商品ID value：商品变更单动态对象
        Map<Long, List<DynamicObject>> prodIdAndDynMap = new HashMap<>(dynamicObjects.length);
        // 商品ID集合
        List<Long> prodIds = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // If two bills in the batch name the same product, both are kept and applied in batch
            // order. The id list then holds the product twice.
            prodIdAndDynMap.computeIfAbsent(dynamicObject.getLong("prod_id"), k -> new ArrayList<>()).add(dynamicObject);
            prodIds.add(dynamicObject.getLong("prod_id"));
        }
        // The key set holds each product once, so a product named by several bills is loaded only
        // once.
        QFilter qFilter = new QFilter("id", "in", prodIdAndDynMap.keySet());
        //商品会被整体保存，因此一并加载属性分录和协议分录
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage",false);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage",
                selectFields + ",prodattributeentry.seq,"
                        + "prodattributeentry.prodattribute,"
                        + "prodattributeentry.prodattributevalue,"
                        + "prodattributeentry.attributeremark,"
                        + "protocolentry.prodpool,"
                        + "protocolentry.protocol",
                qFilter.toArray());
        // Filled by chgEffect with each SPU number and the ids of products whose change touched
        // that SPU; used after all saves to trim the SPU mapping entries.
        Map<String, Set<Long>> spuAndProdMap = new HashMap<>(prods.length);
        for (DynamicObject prod : prods) {
            // Products are loaded by the map's keys, so every loaded product finds its bills here.
            for (DynamicObject chgDyn : prodIdAndDynMap.get(prod.getLong("id"))) {
                // All bills for a product write into the same loaded object, so where two bills
                // change one field the later bill in the batch wins.
                chgEffect(chgDyn, prod, spuAndProdMap);
            }
        }
        //保存商品
        SRMStoreDataTraceHelper.saveStoreData(prods);
        // 保存商品es
        if (!prodIds.isEmpty()) {
            PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", prodIds);
        }
        // 对商品所在商品池执行销售发布操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // Pools whose goods include any changed product get soldpublish, run with the
        // ignoreValidation and ishasright options set to true.
        QFilter prodPoolFilter = new QFilter("goods","in",prodIdAndDynMap.keySet());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", prodPoolFilter.toArray());
        Object[] prodPoolIds = prodPools.stream().map(prodPool->prodPool.getLong("id")).toArray();
        OperationResult soldPublishResult = OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds, option);
        CommonUtil.check(soldPublishResult);
        //保存变更单
        SaveServiceHelper.save(dynamicObjects);
        //变更影响了SPU时，将变更单商品从SPU映射分录中移除
        if (!spuAndProdMap.isEmpty()) {
            // Only SPUs named by a changed product's former spunumber are loaded, with just the
            // goods column of the mapping entry.
            QFilter spuFilter = new QFilter("number", "in", spuAndProdMap.keySet());
            DynamicObject[] spus = BusinessDataServiceHelper.load("pmm_spu",
                    "number,spuskumapentry.goods",
                    spuFilter.toArray());
            for (DynamicObject spu:spus) {
                Set<Long> spuProdIds = spuAndProdMap.get(spu.getString("number"));
                DynamicObjectCollection entry = spu.getDynamicObjectCollection("spuskumapentry");
                // Drops each mapping row whose goods is one of the products collected for this
                // SPU; other rows stay.
                entry.removeIf(next -> spuProdIds.contains(next.getLong("goods_id")) );
            }
            SRMStoreDataTraceHelper.saveStoreData(spus);
        }
    }

    /**
     * 将变更单的变更内容写入商品
     * @param chgDyn 变更单
     * @param prod  商品
     * @param spuAndProdMap key：SPU编码 value：需从该SPU移除的商品ID
     */
    private void chgEffect(DynamicObject chgDyn, DynamicObject prod, Map<String, Set<Long>> spuAndProdMap) {
        // Entries without an entryname are single-field changes, each applied by the handler the
        // factory picks from its infotype. Attribute entry changes are only flagged here and
        // applied once for the whole bill. Entries with any other entryname are not applied in
        // this loop.
        DynamicObjectCollection entryEntity = chgDyn.getDynamicObjectCollection("entryentity");
        boolean attributeChange = false;
        for (DynamicObject entry : entryEntity) {
            if (StringUtils.isBlank(entry.getString("entryname"))) {
                CommonFieldChangeHandle fieldChangeHandle =
                        MalProdInfoChangeFactory.getFieldChangeHandleByInfoType(entry.getString("infotype"));
                fieldChangeHandle.changeEffectUpdateProd(entry, prod);
            } else if ("prodattributeentry".equals(entry.getString("entryname"))) {
                attributeChange = true;
            }
        }
        // The attribute handler gets the whole bill rather than one entry, so it runs at most once
        // however many attribute rows the bill has.
        if (attributeChange) {
            CommonFieldChangeHandle fieldChangeHandle = new ProdAttributeEntryChangeHandleImpl();
            fieldChangeHandle.changeEffectUpdateProd(chgDyn, prod);
        }
        // 同步图片字段
        CommonFieldChangeHandle fieldChangeHandle = new PicturePropChangeHandleImpl();
        fieldChangeHandle.changeEffectUpdateProd(chgDyn, prod);
        //如果变更单影响了SPU的数据,需要将该商品在SPU实体中移除
        if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(chgDyn)) {
            // The SPU number must be read before it is cleared below; e.g. product 7 with
            // spunumber S1 adds 7 to S1's set, then the product's spunumber becomes null and is
            // saved that way.
            Set<Long> prodIds = spuAndProdMap.computeIfAbsent(prod.getString("spunumber"),s -> new HashSet<>());
            prodIds.add(prod.getLong("id"));
            prod.set("spunumber", null);
        }
        //设置变更单状态为生效
        chgDyn.set("cfmstatus", "B");
        // Stamped with the server time and the current user; these reach the database only when
        // beginOperationTransaction saves the bills.
        chgDyn.set("cfmdate", TimeServiceHelper.now());
        chgDyn.set("cfm", RequestContext.get().getCurrUserId());
    }
    
    
}
