/*
 * Runs after the operation's transaction on inbound stock bills. It first audits the same bills
 * through the pmm_instock audit operation. Only when that audit succeeds does it add each entry's
 * quantity into the pmm_inventory row for that goods. Entries are gathered into maps keyed by
 * goods id, and existing inventory rows are loaded by supplier and goods. Each goods id then
 * either updates its loaded row or fills a newly created one through assembleColl, and every row
 * is stored in a single save call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方入库单审核后更新可用库存信息
 */
public class PmmInstackSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds the header and entry fields that afterExecuteOperationTransaction and assembleColl
     * read, so they are loaded on the entities the operation hands over.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplier");
        fieldKeys.add("bizpartner");
        fieldKeys.add("biztype");
        fieldKeys.add("entryentity.goods");
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.availableqty");
        fieldKeys.add("entryentity.unit");
        fieldKeys.add("entryentity.goodsclass");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        OperateOption option = OperateOption.create();
		// isStrict goes to the nested audit call as the string false; the whole stock update below
		// depends on the success flag of that audit result.
		option.setVariableValue("isStrict", "false");
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit","pmm_instock",e.getDataEntities(),option);
        if(auditResult.isSuccess()){
            DynamicObject[] dataEntities = e.getDataEntities();
            // 进行更新可用库存的操作，查询入库信息（供应商）和数量（物料，单位）
            List<Long> malCols = new ArrayList<>(dataEntities.length);
            List<Long> supCols = new ArrayList<>(dataEntities.length);
            Map<Long, DynamicObject> billMap = new HashMap<>(dataEntities.length);
            Map<Long, DynamicObject> malMap = new HashMap<>(dataEntities.length);
            // Every key in billMap and malMap is a goods id. When the same goods appears in
            // several entries or bills, the later entry replaces the earlier one and only its
            // quantity is added. Entries without goods are skipped.
            for(DynamicObject dyn : dataEntities){
                DynamicObjectCollection materialColl = dyn.getDynamicObjectCollection("entryentity");
                for(DynamicObject mal : materialColl){
                    DynamicObject goods = mal.getDynamicObject("goods");
                    if(null != goods){
                        long id = goods.getLong("id");
                        malCols.add(id);
                        billMap.put(id, dyn);
                        malMap.put(id, mal);
                    }
                    
                }
                // The supplier is read without a null check, so each bill is expected to carry
                // one.
                supCols.add(dyn.getDynamicObject("supplier").getLong("id"));
            }
            // 代表一个入库单；父数据，entrycol保存多个物料ID 查询计划对有对应的物料库存计划(供应商和物料与父单据上供应商一致)
            DynamicObject[] checkColls = BusinessDataServiceHelper.load("pmm_inventory", "id,supplier,lockedqty,bizpartner,availableqty,qty,unit,goods,goodsclass", 
                                        new QFilter[]{new QFilter("supplier", "in",supCols).and(new QFilter("goods", "in", malCols))});
            List<DynamicObject> saveList = new ArrayList<>(checkColls.length);
            // 与不存在的待创建的判断分开
            DynamicObjectType dynamicObjectType = checkColls.length == 0?null:checkColls[0].getDynamicObjectType();
            Map<Long, DynamicObject> saveMap = new HashMap<>(checkColls.length);
            for(DynamicObject checkBill : checkColls){
                // Loaded rows are indexed by goods id alone, so if several loaded rows share a
                // goods id, the last one is kept.
                saveMap.put(checkBill.getDynamicObject("goods").getLong("id"), checkBill);
            }
            // 更新或创建信息
            for(Map.Entry<Long, DynamicObject> entry: billMap.entrySet()){
                // A goods id with a loaded row is updated in place; any other goods id gets a new
                // row that is filled from scratch.
                if(saveMap.containsKey(entry.getKey())){
                    // 直接更新
                    assembleColl(entry.getValue(), malMap.get(entry.getKey()), saveMap.get(entry.getKey()));
                    saveList.add(saveMap.get(entry.getKey()));
                }else{
                    // 创建
                    DynamicObject newDynamicObject = null;
                    if(dynamicObjectType != null){
                        newDynamicObject = dynamicObjectType.createInstance();
                    }else{
                        newDynamicObject = BusinessDataServiceHelper.newDynamicObject("pmm_inventory");
                    }
                    assembleColl(entry.getValue(), malMap.get(entry.getKey()), newDynamicObject);
                    saveList.add(newDynamicObject);
                }
            }
            // Updated and new rows go to the database together in one call.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
    /**
     * Writes one entry into an inventory row in place. availableqty is computed after qty has been
     * increased. Example: a row with qty 10 and lockedqty 3 that receives an entry qty of 5 ends
     * with qty 15 and availableqty 12.
     */
    private void assembleColl(DynamicObject tempBill, DynamicObject tempMal, DynamicObject newDynamicObject){
        DataEntityPropertyCollection properties = newDynamicObject.getDataEntityType().getProperties();
        properties.get("supplier").setValue(newDynamicObject, tempBill.get("supplier"));
        properties.get("bizpartner").setValue(newDynamicObject, tempBill.get("bizpartner"));
        // 累加
        properties.get("qty").setValue(newDynamicObject, newDynamicObject.getBigDecimal("qty").add(tempMal.getBigDecimal("qty")));
        // 可用库存
        properties.get("availableqty").setValue(newDynamicObject, newDynamicObject.getBigDecimal("qty").subtract(newDynamicObject.getBigDecimal("lockedqty")));
        properties.get("goods").setValue(newDynamicObject, tempMal.get("goods"));
        properties.get("unit").setValue(newDynamicObject, tempMal.get("unit"));
        // The category is taken from the goods object that the entry references, not from the
        // entry's own goodsclass field.
        properties.get("goodsclass").setValue(newDynamicObject, tempMal.getDynamicObject("goods").get("category"));
    }
}
