/*
 * Checks and completes each row of an attribute import before it is written. beforeImportData
 * fills a missing createorg with the current organisation for new-mode imports. When
 * prodattributename is a JSON object, it resolves its number to an attribute class, copies that
 * class's name into the row, resolves the group number to a goods class, and uses validateData to
 * reject a row whose goods class already has an attribute of that class. Returning false rejects
 * the row, with the reason added to importlogs.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品属性导入插件
 */
public class PmmProdAttributeImportOp implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data,
                                    Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        boolean flag = true;
        // Only "new" imports get a default createorg; other modes keep the row as given.
        Object importtype = option.get("importtype"); //获取导入方式
        if ("new".equals(importtype)) {
            Object createorg = data.get("createorg");
            if (Objects.isNull(createorg)) {
                Map<String, Object> createOrg = new HashMap<>(1);
                // The default is a map holding just the id of the current request's organisation.
                createOrg.put("id", RequestContext.get().getOrgId());
                data.put("createorg", createOrg);
            }
        }
        Object group = data.get("group");
        Object prodattributename = data.get("prodattributename");
        //获取属性分类id
        if (prodattributename instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) prodattributename;
            //获取编码
            String attributeNumber = jsonObject.getString("number");
            QFilter filter = new QFilter("number", "=", attributeNumber);
            DynamicObjectCollection prodAttributeClassDyoCol = QueryServiceHelper.query("pmm_prodattributeclass",
                    "id,name",
                    new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(prodAttributeClassDyoCol)) {
                // If several classes share the number, the name of the last one returned is kept.
                for (DynamicObject obj : prodAttributeClassDyoCol) {
                    //重新设置分类名称
                    data.put("name", obj.getString("name"));
                }
            } else {
                // No attribute class has this number: the row is rejected.
                importlogs.add(new ImportLogger.ImportLog("id", ResManager.loadKDString("属性分类不存在",
                        "PmmProdAttributeImportOp_1", "scm-pmm-opplugin")));
                return false;
            }
            // The first returned class's id is the one used in the duplicate check.
            Long attributeClassId = (Long) prodAttributeClassDyoCol.get(0).get("id");

            // group is expected to be a JSON object with a number here; a row without one is rejected.
            if (group == null) {
                importlogs.add(new ImportLogger.ImportLog("id", ResManager.loadKDString("商品分类不能为空",
                        "PmmProdAttributeImportOp_2", "scm-pmm-opplugin")));
                return false;
            }
            JSONObject groupJson = (JSONObject) group;
            String number = groupJson.getString("number");
            QFilter goodsClassFilter = new QFilter("number", "=", number);
            DynamicObjectCollection goodsClassDyoCol = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[]{goodsClassFilter});
            // When the group number matches no goods class, the duplicate check is skipped and the
            // row passes.
            if (!CollectionUtils.isEmpty(goodsClassDyoCol)) {
                Long goodsClassId = (Long) goodsClassDyoCol.get(0).get("id");
                //校验同一商品分类下不可有同名属性
                boolean isUnique = validateData(attributeClassId, goodsClassId);
                if (!isUnique) {   //为false说明数据已存在
                    ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id", ResManager
                            .loadKDString("同一商品分类下属性名称存在重复", "PmmProdAttributeImportOp_0", "scm-pmm-opplugin"));
                    importlogs.add(importLog);
                    // The row is rejected, but the method still returns through flag.
                    flag = false;
                }
            }

        }
        return flag;
    }

    //校验数据
    private boolean validateData(Long attributeClassId, Long goodsClassId) {
        // Both filters apply together, so only an existing attribute with this goods class and
        // this attribute class counts as a duplicate; the method returns true only when none
        // exists.
        QFilter groupFilter = new QFilter("group", "=", goodsClassId);
        QFilter attributeFilter = new QFilter("prodattributename", "=", attributeClassId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattribute", "id",
                new QFilter[]{groupFilter, attributeFilter});
        if (!CollectionUtils.isEmpty(prodAttributeDyoCol)) {
            //数据已存在,返回false
            return false;
        }
        return true;
    }
}
