/*
 * Checks product-to-material mapping rows in an import batch before saving and drops every row
 * that breaks a rule, logging a failure against its start index. beforeSave rejects rows filling
 * more than one of goods, category and purchase type, and groups the rest by those numbers. It
 * then rejects numbers shared by several rows and numbers already present in pmm_prodmatmapping,
 * each step pruning both the row list and the groups. Surviving goods rows are folded into their
 * product's category group. Last, rows whose material is outside the material group mapped to that
 * category are rejected.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * @Description : 商品物料对应表引入插件
 */
public class PmmProdMatMappingImportOp extends BatchImportPlugin {

    @Override
    protected boolean isForceBatch() {
        // Forces batch import, so beforeSave is handed a list of rows and the duplicate checks can
        // compare rows against each other.
        return true;
    }

    @Override
    protected void beforeSave(final List<ImportBillData> billdatas, final ImportLogger logger) {
        // Each of these maps keys a code number to the rows using it; a list longer than one marks
        // a duplicate.
        Map<String, List<ImportBillData>> goodsNumbers = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> categoryNumbers = new HashMap<>(billdatas.size());
        Map<String, List<ImportBillData>> purchaseTypeNumbers = new HashMap<>(billdatas.size());
        // Material numbers start with null values and are filled with their material group id in
        // checkCategoryMappingValid.
        Map<String, Long> materialNumbers = new HashMap<>(billdatas.size());
        final Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            final ImportBillData billdata = iterator.next();
            Map<String, Object> goods = (Map<String, Object>)billdata.getData()
                    .get("goods");
            Map<String, Object> category = (Map<String, Object>)billdata.getData()
                    .get("category");
            Map<String, Object> purchasetype = (Map<String, Object>)billdata.getData()
                    .get("purchasetype");
            Map<String, Object> material = (Map<String, Object>)billdata.getData()
                    .get("material");
            // True when two or more of the three are filled; a row with none of them passes and
            // lands in no group, so the later checks skip it.
            if (goods != null && category != null ||
                    goods != null && purchasetype != null ||
                    category != null && purchasetype != null) {
                String msg = ResManager.loadKDString("引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。", "PmmProdMatMappingImportOp_0", "scm-pmm-opplugin");
                logger.log(billdata.getStartIndex(), msg)
                        .fail();
                // Removing through the iterator keeps the loop valid while the row is dropped from
                // billdatas.
                iterator.remove();
            } else {
                //按编码归集数据，用于重复数据校验
                if (goods != null) {
                    List<ImportBillData> importBillData =
                            goodsNumbers.computeIfAbsent((String)goods.get("number"), k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (category != null) {
                    List<ImportBillData> importBillData =
                            categoryNumbers.computeIfAbsent((String)category.get("number"), k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (purchasetype != null) {
                    List<ImportBillData> importBillData =
                            purchaseTypeNumbers.computeIfAbsent((String)purchasetype.get("number"), k -> new ArrayList<>());
                    importBillData.add(billdata);
                }
                if (material != null) {
                    // Collected from every kept row, including rows rejected later, so the group
                    // lookup may query a few extra materials.
                    materialNumbers.put((String)material.get("number"), null);
                }
            }
        }
        //如果商品，商品分类，采购类型，有重复则校验不通过
        removeRepetitionData(billdatas,
                goodsNumbers,
                logger,
                ResManager.loadKDString("引入失败：商品.商品编码[%s]存在多条数据重复关联，请调整一个商品只能关联一个物料。",
                        "PmmProdMatMappingImportOp_1", "scm-pmm-opplugin"));
        // Duplicate checks run before the existing-mapping checks, so a number used twice is
        // reported as a duplicate and removed from its map before the database is queried.
        removeRepetitionData(billdatas,
                categoryNumbers,
                logger,
                ResManager.loadKDString("引入失败：商品分类.分类编码编码[%s]存在多条数据重复关联，请调整一个商品分类只能关联一个物料。",
                        "PmmProdMatMappingImportOp_2", "scm-pmm-opplugin"));
        removeRepetitionData(billdatas,
                purchaseTypeNumbers,
                logger,
                ResManager.loadKDString("引入失败：采购类型[%s]存在多条数据重复关联，请调整一个采购类型只能关联一个物料。",
                        "PmmProdMatMappingImportOp_3", "scm-pmm-opplugin"));
        //商品映射，商品分类映射，采购类型映射是否已存在
        removeHasMappingData(billdatas,
                goodsNumbers,
                logger,
                "goods.number",
                ResManager.loadKDString("引入失败：商品.商品编码[%s]已存在对应表。",
                        "PmmProdMatMappingImportOp_4", "scm-pmm-opplugin"));
        removeHasMappingData(billdatas,
                categoryNumbers,
                logger,
                "category.number",
                ResManager.loadKDString("引入失败：商品分类.分类编码[%s]已存在对应表。",
                        "PmmProdMatMappingImportOp_5", "scm-pmm-opplugin"));
        removeHasMappingData(billdatas,
                purchaseTypeNumbers,
                logger,
                "purchasetype.number",
                ResManager.loadKDString("引入失败：采购类型.编码[%s]已存在对应表。",
                        "PmmProdMatMappingImportOp_6", "scm-pmm-opplugin"));
        //将商品映射的商品分类添加进分类映射中
        translateCategoryMappingByGoodsMapping(goodsNumbers, categoryNumbers);
        //检测分类映射所选择的物料是否正确
        checkCategoryMappingValid(categoryNumbers, materialNumbers, billdatas, logger);
    }

    /**
     * 从数据包中移除编码重复的数据
     *
     * @param billdatas     数据包
     * @param numbersMap    映射表编码集合
     * @param logger        日志
     * @param errorMsg      错误提示信息
     */
    private void removeRepetitionData(List<ImportBillData> billdatas, Map<String, List<ImportBillData>> numbersMap,
                                      ImportLogger logger, String errorMsg) {
        // Every row sharing a repeated number is rejected, not just the extra ones; e.g. two rows
        // with goods G1 both fail and neither is imported.
        Iterator<Map.Entry<String, List<ImportBillData>>> iterator = numbersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ImportBillData>> entry = iterator.next();
            List<ImportBillData> importBillDataList = entry.getValue();
            if (importBillDataList.size() > 1) {
                for (ImportBillData importBillData : importBillDataList) {
                    billdatas.remove(importBillData);
                    logger.log(importBillData.getStartIndex(),String.format(errorMsg, entry.getKey()))
                            .fail();
                }
                // Removing the key keeps the rejected rows out of the later database checks and
                // category mapping.
                iterator.remove();
            }
        }
    }

    /**
     * 从批量引入数据包移除已经存在对应表中的数据
     *
     * @param billdatas  数据包
     * @param numbersMap 对应表编码集合
     * @param logger 日志服务
     * @param property 属性
     * @param errorMsg 错误提示信息
     */
    private void removeHasMappingData(List<ImportBillData> billdatas,
                                      Map<String, List<ImportBillData>> numbersMap,
                                      ImportLogger logger,
                                      String property,
                                      String errorMsg) {
        // Looks up the given property in existing mapping rows, aliased to number so the same
        // column name works for goods, category and purchase type.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "pmm_prodmatmapping", property + " number",
                new QFilter[]{new QFilter(property, "in", numbersMap.keySet())}, null);
        try {
            dataSet.forEach(row -> {
                // remove returns the rows only the first time a number is seen, so a number found
                // in several existing mappings logs its rows once; the null check covers the
                // repeats.
                List<ImportBillData> importBillDataList = numbersMap.remove(row.getString("number"));
                if(importBillDataList!=null){
                    for (ImportBillData importBillData : importBillDataList) {
                        billdatas.remove(importBillData);
                        logger.log(importBillData.getStartIndex(), String.format(errorMsg, row.getString("number"))).fail();
                    }
                }
            });

        } finally {
            // Closed in finally so the dataset is released even if logging or removal throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 通过商品查询其商品分类，将商品映射数据加入分类集合
     *
     * @param goodsNumbers  商品映射集合
     * @param categoryNumbers   分类映射集合
     */
    private void translateCategoryMappingByGoodsMapping(Map<String, List<ImportBillData>> goodsNumbers,
                                                 Map<String, List<ImportBillData>> categoryNumbers) {
        if (goodsNumbers.isEmpty()) {
            return;
        }
        //通过商品编码查询出商品分类
        QFilter qFilter = new QFilter("number","in",goodsNumbers.keySet());
        // Reads each imported product's category number from pmm_prodmanage; goods numbers with no
        // product record are not folded in and so skip the material group check.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "pmm_prodmanage", "number,category.number categoryNumber",
                qFilter.toArray(), null);
        try {
            dataSet.forEach(row -> {
                List<ImportBillData> importBillData =
                        categoryNumbers.computeIfAbsent(row.getString("categoryNumber"), k -> new ArrayList<>());
                // Goods rows join their category's list, so a category can gather rows from
                // several goods and from its own category row; e.g. goods G1 and G2 in category C1
                // put both rows under C1, and both are then checked against C1's material group.
                // This happens after the duplicate check, so these merged lists are not rejected
                // for size.
                importBillData.addAll(goodsNumbers.get(row.getString("number")));
            });

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 检测分类映射所选择的物料是否正确
     *
     * @param categoryNumbers   分类映射集合
     * @param materialNumbers   物料映射集合
     * @param billdatas 批量引入数据包
     * @param logger    日志信息
     */
    private void checkCategoryMappingValid(Map<String, List<ImportBillData>> categoryNumbers,
                                           Map<String, Long> materialNumbers,
                                           List<ImportBillData> billdatas,
                                           ImportLogger logger) {
        if (categoryNumbers.isEmpty()) {
            return;
        }

        // Maps each category number to the material group it is mapped to in
        // pmm_categorymatmapping.
        Map<String, Long> categoryMapping = new HashMap<>(categoryNumbers.size());

        //查找需要的物料分类
        QFilter mappingQFilter = new QFilter("goodscategory.number", "in", categoryNumbers.keySet());
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "pmm_categorymatmapping",
                "materialgroup,goodscategory.number goodscategory",
                mappingQFilter.toArray(),
                null);
        try {
            dataSet.forEach(row -> {
                // If a category has several mapping rows, the last one read wins.
                categoryMapping.put(row.getString("goodscategory"), row.getLong("materialgroup"));
            });

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // Rows are only checked for categories that have a group mapping, so with none there is
        // nothing to reject.
        if (categoryMapping.isEmpty()) {
            return;
        }

        //获取物料的物料分类
        QFilter qFilter = new QFilter("material.number", "in", materialNumbers.keySet());
        // Only group assignments under the standard named by MATERIAL_STANDARD_ID count; a
        // material with no such assignment keeps its null value and fails the match below.
        qFilter.and(new QFilter("standard", "=", BillAssistConstant.MATERIAL_STANDARD_ID));
        DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialgroupdetail",
                "material.number material,group.id group",
                qFilter.toArray(),
                null);
        try {
            materialGroupDataSet.forEach(row -> {
                // A material listed under several groups of that standard keeps the last one read.
                materialNumbers.put(row.getString("material"), row.getLong("group"));
            });

        } finally {
            if (materialGroupDataSet != null) {
                materialGroupDataSet.close();
            }
        }

        //映射物料分类与ERP物料所属分类
        for (Map.Entry<String, List<ImportBillData>> entry : categoryNumbers.entrySet()) {
            String categoryNumber = entry.getKey();
            Long materialGroupId = categoryMapping.get(categoryNumber);
            //判断映射的物料分类跟ERP物料所属分类是否一致
            if (materialGroupId == null || materialGroupId == 0) {
                continue;
            }
            List<ImportBillData> importBillDataList = entry.getValue();
            for (ImportBillData importBillData : importBillDataList) {
                Map<String, Object> material =
                        (Map<String, Object>)importBillData.getData().get("material");
                // Rows are rejected when the material's group differs from the category's mapped
                // group, or when the material has no group or the row no material.
                if (material == null || !materialGroupId.equals(materialNumbers.get(material.get("number")))) {
                    // Example: with category C1 mapped to group 100, a row whose material is in
                    // group 200 is dropped and logged; the same row with a material in group 100
                    // is kept.
                    billdatas.remove(importBillData);
                    Map<String, Object> goods = (Map<String, Object>)importBillData.getData().get("goods");
                    Map<String, Object> category = (Map<String, Object>)importBillData.getData().get("category");
                    // Goods rows are named by their goods number first, since they were merged
                    // into category lists; category rows are named by their category number.
                    String msg = "";
                    if (goods != null) {
                        msg = ResManager.loadKDString("商品.商品编码[{0}]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                                "PmmProdMatMappingImportOp_7", "scm-pmm-opplugin", goods.get("number"));
                    } else if (category != null) {
                        msg = ResManager.loadKDString("商品分类.分类编码[{0}]已映射物料分类，ERP物料不属于对应分类，请修改。",
                                "PmmProdMatMappingImportOp_8", "scm-pmm-opplugin", category.get("number"));
                    }
                    logger.log(importBillData.getStartIndex(), msg).fail();
                }
            }
        }
    }
}
