/*
 * Propagates saved goods or category to material mappings (pmm_prodmatmapping) onto product
 * records (pmm_prodmanage) and republishes affected sold products. beginOperationTransaction
 * stamps modifier and modify time on each mapping and compares it with its stored row via
 * getMappingChange. This builds two maps, goods id to mapping id and category id to mapping id,
 * where 0 marks a goods or category the save has dropped. Products matching either map are loaded;
 * a goods-level mapping wins over a category one, products of type "prod" keep their own mapping
 * when only their category changed, and products whose goods mapping was dropped are deferred
 * until their category's current mapping is queried. All loaded products are saved, and changed or
 * cleared ones trigger soldpublish on matching pool entries with mallstatus SOLD.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品物料映射--保存操作
 */
public class PmmProMatMappingSaveOp extends AbstractOperationServicePlugIn {

    public static final String GOODS = "goods";
    public static final String CATEGORY = "category";
    public static final String MATERIAL = "material";
    public static final String PRODMATMAPPING = "prodmatmapping";
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // modifier and modifytime are loaded so beginOperationTransaction can stamp them on each
        // mapping.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = TimeServiceHelper.now();
        //  key = 商品的id ， value = 商品物料映射id
        Map<Long, Long> prodAndMatMap = new HashMap<>(1024);

        // Key is a category id, value the mapping id that now covers it, or 0 when the category
        // was removed from a mapping.
        Map<Long, Long> categoryAndMatMap = new HashMap<>(1024);

        // Mappings of this save keyed by their id, used later to read the new material of a
        // mapping from its id.
        Map<Long, DynamicObject> idAndDynMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idAndDynMap.put(dynamicObject.getLong("id"), dynamicObject);
            dynamicObject.set("modifier", currentUserId);
            dynamicObject.set("modifytime", now);
        }

        //  查询数据库中原有的商品物料映射
        String properties = "id,goods,category,material";
        // Stored rows before this save; a new mapping has none, so getMappingChange receives null
        // and sees 0 for both old ids.
        DynamicObjectCollection oldDyns = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties,
                new QFilter[]{new QFilter("id", "in", idAndDynMap.keySet())});
        Map<Long, DynamicObject> dynamicObjectMap = oldDyns.stream()
                .collect(Collectors.toMap(oldDyn -> oldDyn.getLong("id"), oldDyn -> oldDyn));

        for (Map.Entry<Long, DynamicObject> entry : idAndDynMap.entrySet()) {
            getMappingChange(entry.getValue(), dynamicObjectMap.get(entry.getKey()), categoryAndMatMap, prodAndMatMap);
        }

        //  更新的商品管理，更新商品
        QFilter qFilter = new QFilter(CATEGORY, "in", categoryAndMatMap.keySet());
        qFilter.or("id", "in", prodAndMatMap.keySet());
        DynamicObject[] prods = BusinessDataServiceHelper.load(PMM_PRODMANAGE,
                "id,materiel,category,prodmatmapping,prodmatmappingstatus,prodmatmappingtype",
                qFilter.toArray());

        // Products whose goods mapping was dropped, grouped by category id, waiting for their
        // category's current mapping.
        Map<Long, List<DynamicObject>> categoryAndProdsMap = new HashMap<>(prods.length);
        Set<Long> publishProdIds = new HashSet<>(prods.length);

        for (DynamicObject prod : prods) {
            long prodId = prod.getLong("id");
            long categoryId = prod.getLong("category_id");
            // Material of the mapping the product points at before this save, or 0 when it has
            // none.
            long oldMatMaterialId = 0L;
            if (prod.getDynamicObject("prodmatmapping") != null) {
                oldMatMaterialId = prod.getDynamicObject("prodmatmapping").getLong("material_id");
            }
            // True when the product's goods or its category has a real mapping id in this save; 0
            // markers and missing entries go to the else branch.
            if (prodAndMatMap.get(prodId) != null && prodAndMatMap.get(prodId) != 0
                    || categoryAndMatMap.get(categoryId) != null && categoryAndMatMap.get(categoryId) != 0) {
                if (prodAndMatMap.get(prodId) != null && prodAndMatMap.get(prodId) != 0) {
                    DynamicObject mapping = idAndDynMap.get(prodAndMatMap.get(prodId));
                    long newMaterialId = mapping.getLong("material_id");
                    // Example: old mapping material 100 and new material 200 means republish; if
                    // both are 100 but the product's materiel is 150, it is republished as well.
                    if (oldMatMaterialId != newMaterialId || prod.getLong("materiel_id") != newMaterialId) {
                        publishProdIds.add(prod.getLong("id"));
                    }
                    //  如果映射的是商品，则映射为按商品映射
                    prod.set("prodmatmapping", prodAndMatMap.get(prodId));
                    prod.set("prodmatmappingstatus", "1");
                    prod.set("prodmatmappingtype", "prod");
                    // Only this goods-level path sets materiel; the category path below leaves it
                    // as loaded.
                    prod.set("materiel", mapping.get("material_id"));
                } else if (!"prod".equals(prod.getString(PRODMATMAPPINGTYPE))) {
                    //如果修改前不是按商品映射的才维护按商品类目映射
                    DynamicObject mapping = idAndDynMap.get(categoryAndMatMap.get(categoryId));
                    long newMaterialId = mapping.getLong("material_id");
                    // A product with no mapping before this save is changed here but not queued
                    // for republishing.
                    if (prod.getDynamicObject("prodmatmapping") != null
                            && prod.getDynamicObject("prodmatmapping").getLong("material_id") != newMaterialId) {
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set("prodmatmapping", categoryAndMatMap.get(categoryId));
                    prod.set("prodmatmappingstatus", "1");
                    prod.set("prodmatmappingtype", "category");
                }
            } else {
                // Neither goods nor category has a real mapping in this save: a "prod" product
                // keeps its mapping for now, any other is reset.
                if (!"prod".equals(prod.getString(PRODMATMAPPINGTYPE))) {
                    cleanProdMapping(prod, publishProdIds);
                }
                // Example: mapping 500 moved from goods 10 to category 20 leaves goods 10 marked
                // 0; product 10 in category 30, with 30 untouched, is deferred to pick up category
                // 30's mapping.
                if (prodAndMatMap.get(prodId) != null && prodAndMatMap.get(prodId) == 0
                        && categoryAndMatMap.get(categoryId) == null) {
                    //  改的是商品的，延迟一下
                    List<DynamicObject> updateProds = categoryAndProdsMap.computeIfAbsent(prod.getLong("category_id"), k -> new ArrayList<>());
                    updateProds.add(prod);
                }
            }
        }

        if (!categoryAndProdsMap.isEmpty()) {
            QFilter categoryQFilter = new QFilter(CATEGORY, "in", categoryAndProdsMap.keySet());
            // The properties string reused here includes material, read below as the new material
            // id.
            DynamicObjectCollection categoryMappings = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties, categoryQFilter.toArray());
            for (DynamicObject categoryMapping : categoryMappings) {
                List<DynamicObject> updateProds = categoryAndProdsMap.get(categoryMapping.getLong(CATEGORY));
                for (DynamicObject prod : updateProds) {
                    long newMaterialId = categoryMapping.getLong(MATERIAL);
                    if (prod.getDynamicObject("prodmatmapping") != null
                            && prod.getDynamicObject("prodmatmapping").getLong("material_id") != newMaterialId) {
                        publishProdIds.add(prod.getLong("id"));
                    }
                    // Taking the category mapping also sets the type to category, which keeps the
                    // product out of the reset loop that follows.
                    prod.set("prodmatmapping", categoryMapping.getPkValue());
                    prod.set("prodmatmappingstatus", "1");
                    prod.set("prodmatmappingtype", CATEGORY);
                }
            }
            // 类目下没有物料映射的商品，清空映射
            for (List<DynamicObject> updateProds : categoryAndProdsMap.values()) {
                for (DynamicObject prod : updateProds) {
                    if ("prod".equals(prod.getString(PRODMATMAPPINGTYPE))) {
                        cleanProdMapping(prod, publishProdIds);
                    }
                }
            }
        }
        // Saves every loaded product, including ones the loop left unchanged.
        SaveServiceHelper.save(prods);

        // Only products recorded in publishProdIds are looked up, and only pool entries currently
        // SOLD are republished via soldpublish with ishasright true and isStrict false.
        QFilter qFilterProdPool = new QFilter(GOODS, "in", publishProdIds);
        qFilterProdPool.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.
                query("pmm_prodpool", "id", qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(
                Collectors.toList());
        if (!prodPoolIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }


    /**
     * 通过前后对比商品物料映射，获取商品物料映射的改变项
     *
     * @param dynamicObject 本次保存的
     * @param oldDyn        数据库中保存前的
     * @param categoryAndMatMap 输出结果，需要修改映射的商品类目
     * @param prodAndMatMap 输出结果，需要修改映射的物料所有的商品
     */
    private void getMappingChange(DynamicObject dynamicObject, DynamicObject oldDyn, Map<Long, Long> categoryAndMatMap, Map<Long, Long> prodAndMatMap) {

        // Zero old ids stand for a mapping without a stored row, so nothing is marked as dropped.
        long oldGoodId = 0;
        long oldCategoryId = 0;
        if (null != oldDyn) {
            oldGoodId = oldDyn.getLong(GOODS);
            oldCategoryId = oldDyn.getLong(CATEGORY);
        }
        DynamicObject good = dynamicObject.getDynamicObject(GOODS);
        DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);

        // A goods or category dropped from the mapping, or replaced by another one, gets a 0
        // marker so its products are re-evaluated, unless another mapping of this save already
        // claims it. If the mapping now points at the other kind, both entries are written.
        if (oldGoodId != 0 && (good == null || good.getLong("id") != oldGoodId)) {
            // A later put for the same id replaces this marker, so a real mapping id wins whatever
            // order the mappings are processed in.
            prodAndMatMap.putIfAbsent(oldGoodId, 0L);
        }
        if (oldCategoryId != 0 && (category == null || category.getLong("id") != oldCategoryId)) {
            categoryAndMatMap.putIfAbsent(oldCategoryId, 0L);
        }
        // A mapping is recorded under its goods when it has one, otherwise under its category.
        if (good != null) {
            prodAndMatMap.put(good.getLong("id"), dynamicObject.getLong("id"));
        } else if (category != null) {
            categoryAndMatMap.put(category.getLong("id"), dynamicObject.getLong("id"));
        }
    }

    /**
     * Resets a product to unmatched: mapping 0, status "0" and an empty type, and marks it for republishing.
     */
    private void cleanProdMapping(DynamicObject prod, Set<Long> publishProdIds) {
        prod.set("prodmatmapping", 0L);
        prod.set("prodmatmappingstatus", "0");
        prod.set(PRODMATMAPPINGTYPE, "");
        publishProdIds.add(prod.getLong("id"));
    }

}
