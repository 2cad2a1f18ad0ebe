/*
 * Reads and writes product-to-material mapping records in the pmm_prodmatmapping entity, and finds
 * materials through a goods-category mapping. The query method turns the mapping rows found for
 * given product ids into ProdMatMapping values. Saving splits the input by product id. Products
 * that already have a row get the new material on that row; the rest are built as new records with
 * ids generated up front. Both batches then go through the platform "save" operation, and a failed
 * save becomes a KDBizException. The category lookup follows pmm_categorymatmapping to a material
 * group, then lists the materials in that group.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

public class ProdMatMappingServiceImpl implements ProdMatMappingService {
    private static Log log = LogFactory.getLog(ProdMatMappingServiceImpl.class);
    /**
     * Entity name used for every load, query, id generation and save of mapping records in this
     * class.
     */
    private static String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    private static String GOODS = "goods";
    private static String MATERIAL = "material";
    /**
     * 根据商品查找物料
     *
     * @param productIds
     * @return 商品物料映射
     */
    @Override
    public Set<ProdMatMapping> queryProdsByMatId(Set<Long> productIds) {
        // An empty id set returns at once, so no query is built with an empty "in" filter.
        if (productIds.isEmpty()) {
            return new HashSet<>();
        }
        // Only id, goods and material are selected; goods and material are read back as their long
        // ids.
        DynamicObjectCollection prodMatMappingDynColl = QueryServiceHelper.query(PMM_PRODMATMAPPING, "id,goods,material",
                new QFilter[]{new QFilter(GOODS, "in", productIds)});
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(prodMatMappingDynColl.size());
        prodMatMappingDynColl.forEach(prodMatMappingDyn->{
            prodMatMappings.add(new ProdMatMapping(prodMatMappingDyn.getLong(GOODS),prodMatMappingDyn.getLong(MATERIAL)));
        });
        // Builds each mapping a second time so it can be logged; the set keeps one of the two
        // equal adds only if ProdMatMapping's equality says they match.
        for (DynamicObject prodMatMappingDyn : prodMatMappingDynColl) {
            ProdMatMapping prodMatMapping = new ProdMatMapping(prodMatMappingDyn.getLong(GOODS), prodMatMappingDyn.getLong(MATERIAL));
            log.info("ProdMatMappingServiceImpl:queryProdsByMatId:" + prodMatMapping.toString());
            prodMatMappings.add(prodMatMapping);
        }
        return prodMatMappings;
    }
    /**
     * 保存商品物料映射
     *
     * @param prodMatMappings
     */
    @Override
    public void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings) {
        // Runs the full save and discards the product-to-record-id map it returns.
        saveProdMatMappingWithRes(prodMatMappings);
    }
    /**
     * 保存商品物料映射
     *
     * @param prodMatMappings
     */
    @Override
    public Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        // Empty input returns an empty map without loading or saving anything.
        if(prodMatMappings.isEmpty()){
            return new HashMap<>();
        }
        // Result maps each product id to the id of its mapping record, whether that record was
        // updated or newly created.
        Map<Long, Long> res = new HashMap<>(prodMatMappings.size());
        Map<Long , ProdMatMapping> prodIdAndMappingMap = new HashMap<>(prodMatMappings.size());
        // Keyed by product id, so if two input mappings share a product, only the one iterated
        // last is kept. The map then shrinks as existing rows are matched, and what remains is
        // what gets inserted.
        prodMatMappings.forEach(prodMatMapping->prodIdAndMappingMap.put(prodMatMapping.getProductId(),prodMatMapping));
        //修改
        List<DynamicObject> updateDynList = new ArrayList<>(prodMatMappings.size());
        //新增
        List<DynamicObject> addDynList = new ArrayList<>(prodMatMappings.size());
        //更新已经存在的映射
        DynamicObject[] mappingDynArray = BusinessDataServiceHelper.load(
                PMM_PRODMATMAPPING,
                DynamicObjectUtil.getSelectfields(PMM_PRODMATMAPPING,false),
                new QFilter[]{new QFilter(GOODS,"in",prodIdAndMappingMap.keySet())});
        // Loads whole mapping records, not just a few fields, because they are saved back as full
        // objects.
        log.info("@@@saveProdMatMappingWithRes:mappingDynArray.length:"+mappingDynArray.length);
        StringBuilder logSb = new StringBuilder("materialMapping:");
        for(DynamicObject mappingDyn:mappingDynArray) {
            // Each loaded row's goods id is a key of the map, because the load filtered on those
            // keys; the row takes that mapping's material id.
            mappingDyn.set(MATERIAL+ "_id", prodIdAndMappingMap.get(mappingDyn.getLong(GOODS + "_id")).getMaterialId());
            // Updated rows have category and purchasetype cleared, the same as new rows.
            mappingDyn.set("category",null);
            mappingDyn.set("purchasetype",null);
            // Removing the product here keeps it out of the insert loop below, so an existing row
            // is never duplicated.
            prodIdAndMappingMap.remove(mappingDyn.getLong(GOODS + "_id"));
            updateDynList.add(mappingDyn);
            res.put(mappingDyn.getLong(GOODS + "_id"),mappingDyn.getLong("id"));
            logSb.append("update:").append("goodsId:").append(mappingDyn.getLong(GOODS + "_id")).append("materialId:").append(mappingDyn.getLong("id"));
        }
        // Loads pmm_prodmanage records only for the products still left, so new rows can reference
        // the product object; an id with no such record maps to null.
        Map<Long,DynamicObject> prodDynMap = getProdDynMap(prodIdAndMappingMap);
        // 新建商品物料映射
        long[] pks = DBServiceHelper.genLongIds(PMM_PRODMATMAPPING, prodIdAndMappingMap.size());
        // Index into pks, advanced once per inserted record, so the nth new record gets the nth
        // generated id.
        int count = 0;
        for (Map.Entry<Long,ProdMatMapping> prodMatMappingEntry : prodIdAndMappingMap.entrySet()) {
            ProdMatMapping prodMatMapping = prodMatMappingEntry.getValue();
            log.info("ProdMatMappingServiceImpl:saveProdMatMapping:" + prodMatMapping.toString());
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
            newDynamicObject.set("id", pks[count]);
            newDynamicObject.set(GOODS, prodDynMap.get(prodMatMapping.getProductId()));
            newDynamicObject.set(MATERIAL + "_id", prodMatMapping.getMaterialId());
            // New rows are stored with radiogroupfield "1", a constant value for each insert.
            newDynamicObject.set("radiogroupfield","1");
            newDynamicObject.set("category",null);
            newDynamicObject.set("purchasetype",null);
            // Creator and modifier are both the current request user, and billdate, createtime and
            // modifytime all take the server's current time.
            newDynamicObject.set("creator", RequestContext.get().getCurrUserId());
            newDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            newDynamicObject.set("billdate", TimeServiceHelper.now());
            newDynamicObject.set("createtime", TimeServiceHelper.now());
            newDynamicObject.set("modifytime", TimeServiceHelper.now());
            addDynList.add(newDynamicObject);
            res.put(prodMatMappingEntry.getKey(),pks[count]);
            logSb.append("add:").append("goodsId:").append(prodMatMappingEntry.getKey()).append("materialId:").append(pks[count]);
            count ++;
        }
        log.info(logSb.toString());
        // The same option, with ignoreValidation and ishasright set to "true", is passed to both
        // save calls.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        // Both saves run before either result is checked; an update failure is reported ahead of
        // any insert failure.
        OperationResult updateResult = OperationServiceHelper.executeOperate("save", PMM_PRODMATMAPPING,updateDynList.toArray(new DynamicObject[0]), option);
        OperationResult addResult = OperationServiceHelper.executeOperate("save", PMM_PRODMATMAPPING, addDynList.toArray(new DynamicObject[0]), option);

        if (!updateResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(updateResult.getAllErrorOrValidateInfo());
            log.info("ProdMatMappingServiceImpl:商品物料映射失败：" + errorInfoDetails);
            // The exception message is the joined error and validation details from the failed
            // save.
            throw new KDBizException(errorInfoDetails);
        }
        log.info("ProdMatMappingServiceImpl:商品物料映射成功:" + SerializationUtils.toJsonString(updateResult.getSuccessPkIds()));
        if (!addResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(addResult.getAllErrorOrValidateInfo());
            log.info("ProdMatMappingServiceImpl:商品物料映射失败：" + errorInfoDetails);
            throw new KDBizException(errorInfoDetails);
        }
        log.info("ProdMatMappingServiceImpl:商品物料映射成功:" + SerializationUtils.toJsonString(addResult.getSuccessPkIds()));
        // Returned only when both saves succeed.
        return res;
    }

    /**
     * Returns the loaded product records keyed by id; ids with no pmm_prodmanage record are absent
     * from the map.
     */
    private Map<Long, DynamicObject> getProdDynMap(Map<Long , ProdMatMapping> prodIdAndMappingMap) {
        Map<Long, DynamicObject> prodDynMap = new HashMap<>(prodIdAndMappingMap.size());
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", "id,prodmatmapping,prodmatmappingstatus,prodmatmappingtype", new QFilter[]{new QFilter("id", "in", prodIdAndMappingMap.keySet())});
        for (DynamicObject prod : prodDynArray) {
            prodDynMap.put(prod.getLong("id"), prod);
        }
        return prodDynMap;
    }

    /**
     * 通过品类映射关系获取物料id
     * @param goodsCategoryId
     */
    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId) {
        Map<Long , List<Long>> goodsCategoryIdsAndMaterialIdsMap = new HashMap<>(8);
        // Takes one mapping row for the category; with no row, the caller gets an empty map
        // instead of a key with an empty list.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_categorymatmapping",
                "materialgroup",
                new QFilter[]{
                        new QFilter("goodscategory", "=", goodsCategoryId)
                });
        if (dynamicObject == null) {
            return goodsCategoryIdsAndMaterialIdsMap;
        }
        long materialCategoryId = dynamicObject.getLong("materialgroup");
        //过滤物料
        QFilter qFilter = new QFilter("group", "=", materialCategoryId);
        // Only group-detail rows under the material standard from BillAssistConstant count, so a
        // material listed under other standards is not matched here.
        qFilter.and("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID);
        List<Long> materials = new ArrayList<>();


        // try-with-resources closes the DataSet after iteration; the group and standard columns
        // are selected but only material is read.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material,group,standard", qFilter.toArray(), null)){
            for(Row row :dataSet){
                materials.add(row.getLong("material"));
            }
        }

        // The map always holds at most one entry, the requested category id, whose list may be
        // empty if the group has no matching materials.
        goodsCategoryIdsAndMaterialIdsMap.put(goodsCategoryId,materials);
        return goodsCategoryIdsAndMaterialIdsMap;
    }
}
