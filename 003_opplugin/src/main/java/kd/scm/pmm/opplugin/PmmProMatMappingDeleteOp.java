/*
 * Clears or reassigns the material mapping on product records (pmm_prodmanage) when goods or
 * category to material mappings (pmm_prodmatmapping) are deleted, then republishes affected
 * products that are on sale. beginOperationTransaction gathers the goods and category ids of the
 * deleted mappings, loads matching products by id and by category, and hands both arrays to
 * synGoodsManageMapping. That method fills a map of products to save, keyed by id, and a set of
 * product ids to republish. Category-linked products are handled before goods-linked ones because
 * the goods pass reads the map the category pass filled. After the update, products in the set
 * that sit in pmm_prodpool with mallstatus SOLD are passed to the soldpublish operation.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品物料映射--删除操作
 */
public class PmmProMatMappingDeleteOp extends AbstractOperationServicePlugIn {

    public static final String GOODS = "goods";
    public static final String CATEGORY = "category";
    public static final String MATERIAL = "material";
    public static final String PRODMATMAPPING = "prodmatmapping";
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";
    public static final String PMM_PRODMANAGE = "pmm_prodmanage";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds goods, category and material to the fields loaded for each deleted mapping so
        // getIdList can read goods and category.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keyed by product id, so a product loaded both by id and by category is saved once, as
        // whichever instance was put last.
        HashMap<Long, DynamicObject> saveDynHashMap = new HashMap<>();
        List<Long> goodsList = new ArrayList<>(dataEntities.length * 2);
        List<Long> categoryList = new ArrayList<>(dataEntities.length * 2);
        Set<Long> publishProdIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            // Each mapping contributes either its goods id or, when it has no goods, its category
            // id, never both.
            getIdList(goodsList, categoryList, dynamicObject);
        }
        String properties = "id,prodmatmapping,prodmatmappingstatus,category,prodmatmappingtype";
        // These are the products the deleted goods mappings pointed at; the next load gets every
        // product in a category whose mapping was deleted.
        DynamicObject[] goodsDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties,
                new QFilter[]{new QFilter("id", "in", goodsList)});
        DynamicObject[] categoriesDyn = BusinessDataServiceHelper.load(PMM_PRODMANAGE, properties,
                new QFilter[]{new QFilter(CATEGORY, "in", categoryList)});

        synGoodsManageMapping(goodsDyn, categoriesDyn, saveDynHashMap, publishProdIds);

        // Every product the sync touched, whether cleared, reassigned or kept as it was, goes out
        // in one update.
        DynamicObject[] saveDyn = saveDynHashMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.update(saveDyn);

        // Only products whose mapping changed are considered, and only pool entries currently sold
        // are republished.
        QFilter qFilterProdPool = new QFilter(GOODS, "in", publishProdIds);
        qFilterProdPool.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper
                .query("pmm_prodpool", "id", qFilterProdPool.toArray());
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(
                Collectors.toList());
        if (!prodPoolIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The operation runs with ishasright true and isStrict false, and its result is passed
            // to CommonUtil.check.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }

    private void getIdList(List<Long> goodsList, List<Long> categoryList, DynamicObject dynamicObject) {
        DynamicObject good = dynamicObject.getDynamicObject(GOODS);
        DynamicObject category = dynamicObject.getDynamicObject(CATEGORY);
        if (good != null) {
            // The goods id takes precedence; the category is used only when goods is empty.
            goodsList.add((Long) good.getPkValue());
        } else if (category != null) {
            categoryList.add((Long) category.getPkValue());
        }
    }

    /**
     * 商品物料同步 -- 因为进到埋点的一定是修改过的，所以只有一个值，例如：有商品== null ，类目 == null之间的值
     *
     * @param goodsDyn       商品
     * @param categoriesDyn  类目
     * @param saveDynHashMap 保存用对象
     */
    private void synGoodsManageMapping(DynamicObject[] goodsDyn, DynamicObject[] categoriesDyn,
                                       Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        // 先更新商品类目的商品销售表
        if (categoriesDyn != null && categoriesDyn.length > 0) {
            // For example, if product 7 in a deleted category has type "prod" it is stored
            // untouched here; if product 7 is also in goodsDyn, the goods loop then finds it in
            // the map and clears it.
            for (DynamicObject prodmanageDyn : categoriesDyn) {
                synGoodsSortManageMapping(prodmanageDyn, saveDynHashMap, publishProdIds);
            }
        }
        if (goodsDyn != null) {
            List<Long> categoryMappingList = new ArrayList<>(goodsDyn.length * 2);
            Map<Long, List<DynamicObject>> categoryGoodMap = new HashMap<>(goodsDyn.length * 2);
            for (DynamicObject good : goodsDyn) {
                // A hit means the category pass already touched this product, so its goods mapping
                // is cleared outright instead of falling back to a category mapping.
                if (saveDynHashMap.containsKey(good.getPkValue())) {
                    // 已经修改的
                    cleanProdMapping(good, saveDynHashMap, publishProdIds);
                } else {
                    // 没修改过的
                    Long categoryId = (Long) good.getDynamicObject(CATEGORY).getPkValue();
                    categoryMappingList.add(categoryId);
                    List<DynamicObject> goodsList = categoryGoodMap.computeIfAbsent(categoryId, k -> new ArrayList<>());
                    goodsList.add(good);
                }
            }
            DynamicObjectCollection categoryMapping = QueryServiceHelper.query(PMM_PRODMATMAPPING,
                    "id,category", new QFilter[]{new QFilter(CATEGORY, "in", categoryMappingList)});
            if (categoryMapping != null) {
                for (DynamicObject category : categoryMapping) {
                    List<DynamicObject> goodsList = categoryGoodMap.get(category.getLong(CATEGORY));
                    for (DynamicObject goods : goodsList) {
                        // The product now points at the category mapping with type category; its
                        // status field is left as loaded.
                        goods.set(PRODMATMAPPING, category.getLong("id"));
                        goods.set(PRODMATMAPPINGTYPE, CATEGORY);
                        saveDynHashMap.put(goods.getLong("id"), goods);
                        publishProdIds.add(goods.getLong("id"));
                    }
                    // Removing handled categories leaves in categoryGoodMap only categories
                    // without any mapping, which the next block clears.
                    categoryGoodMap.remove(category.getLong(CATEGORY));
                }
            }
            if (categoryGoodMap.size() > 0) {
                // 类目下没有物料映射的商品，清空映射
                for (Map.Entry<Long, List<DynamicObject>> dynMapping : categoryGoodMap.entrySet()) {
                    List<DynamicObject> dynamicObjectList = dynMapping.getValue();
                    for (DynamicObject dynamicObject : dynamicObjectList) {
                        cleanProdMapping(dynamicObject, saveDynHashMap, publishProdIds);
                    }
                }
            }
        }
    }


    private void synGoodsSortManageMapping(DynamicObject prodmanageDyn, Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        Long dynId = (Long) prodmanageDyn.getPkValue();
        String prodmatmappingtype = prodmanageDyn.getString(PRODMATMAPPINGTYPE);
        // Type "prod" means the product has its own goods mapping, so a deleted category mapping
        // leaves it unchanged and not queued for republishing; it is still put in the map so the
        // goods pass can recognise it.
        if ("prod".equals(prodmatmappingtype)) {
            // 如果是用产品维护的，就不处理
            saveDynHashMap.put(dynId, prodmanageDyn);
            return;
        }
        cleanProdMapping(prodmanageDyn, saveDynHashMap, publishProdIds);
    }


    private void cleanProdMapping(DynamicObject dynamicObject, Map<Long, DynamicObject> saveDynHashMap, Set<Long> publishProdIds) {
        // 将映射状态修改为“未匹配”，清空映射类型，清空映射
        dynamicObject.set(PRODMATMAPPING, 0L);
        dynamicObject.set(PRODMATMAPPINGSTATUS, "0");
        dynamicObject.set(PRODMATMAPPINGTYPE, "");
        saveDynHashMap.put((Long) dynamicObject.getPkValue(), dynamicObject);
        publishProdIds.add(dynamicObject.getLong("id"));
    }


}
