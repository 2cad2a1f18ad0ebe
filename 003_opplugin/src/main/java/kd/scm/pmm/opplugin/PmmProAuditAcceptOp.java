/*
 * Confirms product-audit bills after the operation's transaction. It reloads the bills, sets every
 * entry result to 1, stamps confirmer, date and status B, and gathers the goods ids of entries
 * that have goods. If none of those goods exist, only the bills are saved. Otherwise it runs the
 * duplicate-number check and saves the bills. It then records goods-to-material mappings, updates
 * each goods record's category and material, and finally passes the bill ids to
 * ProdPoolCommandService.prodAuditCfm.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * 商品审核同意，同时回写修改商品信息
 */
public class PmmProAuditAcceptOp extends AbstractOperationServicePlugIn
{
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        // One timestamp serves as cfmdate for every bill in the batch.
        Date currDate = TimeServiceHelper.now();
        List<Object> prodList = new ArrayList<Object>(16);
        List<Long> allBillid = new ArrayList<Long>(16);
        for (DynamicObject item : e.getDataEntities())
        {
            allBillid.add(item.getLong("id"));
        }
        QFilter billidFilter = new QFilter("id", "in", allBillid);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_prodaudit",
                "id,billno,biztype,billstatus,cfmstatus,cfm,cfmdate,suggestion,"
                + "entryentity.goods,entryentity.material,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.entryresult,entryentity.note",
                new QFilter[] { billidFilter });

        for (DynamicObject bill : bills)
        {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
            
            for (DynamicObject entry : entries)
            {
                // Every entry is marked with result 1, whether or not it references goods.
                entry.set("entryresult", 1);
                if (entry.getDynamicObject("goods") != null)
                {
                    Object goodid = entry.getDynamicObject("goods").getPkValue();
                    prodList.add(goodid);
                }
                
            }
            bill.set("cfm", RequestContext.get().getUserId());
            bill.set("cfmdate", currDate);
            bill.set("cfmstatus", "B");
        }
        QFilter filter = new QFilter("id", "in", prodList);
        QFilter[] filters = {filter};
        // Only goods that still exist in pmm_prodmanage come back; their numbers feed the
        // duplicate check.
        DynamicObjectCollection goodObjs = QueryServiceHelper.query("pmm_prodmanage", "id,number", filters);
        // When none of the goods exist in pmm_prodmanage, only the confirmation fields set above
        // are stored.
        if (goodObjs.size() < 1)
        {
            SaveServiceHelper.save(bills);
            return;
        }
        // checkHasSameNumber either returns false or throws, so a duplicate number stops the call
        // with an exception before the bills are saved.
        if(checkHasSameNumber(goodObjs)){
            return;
        }
        // Bills are saved before goods are updated, and the pool command runs last, after the
        // goods save.
        SaveServiceHelper.save(bills);
        //更新完成后在后台调用商品操作服务，批量保存商品
        updateProdInfo(bills, prodList);
        
        //更新商品池
        ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
        // The pool command receives the bill ids, not the goods ids.
        prodPoolCommandService.prodAuditCfm(allBillid);
    }

	/**
	 * 判断商品是否存在重复的编码
	 * 
	 * @param goodObjs
	 * @return
	 */
	private boolean checkHasSameNumber(DynamicObjectCollection goodObjs) {

		// The numbers come from the goods found above. Querying by number then returns every goods
		// record that shares those numbers, including records outside this audit.
		Set<String> numbers = goodObjs.stream().map(goodObj -> goodObj.getString("number"))
				.collect(Collectors.toSet());
		QFilter qFilter = new QFilter("number", "in", numbers);
		DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());

		Set<String> seenNumbers = new HashSet<>(prods.size());
		StringBuilder sb = new StringBuilder();
		for (DynamicObject prod : prods) {
			// A number seen once before adds one message per extra record; the first record with
			// each number only registers it.
			if (seenNumbers.contains(prod.getString("number"))) {
				String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。", "PmmProdAuditcfm_3",
						"scm-pmm-formplugin");
				if (MalOrderUtil.getDefaultMalVersion()) {
					message = ResManager.loadKDString("商品编码“%s”在商品池存在重复，请联系管理员处理。", "PmmProdAuditcfm_4",
							"scm-pmm-formplugin");
				}
				sb.append(String.format(message, prod.getString("number")));
			} else {
				seenNumbers.add(prod.getString("number"));
			}
		}

		if (sb.length() > 0) {
			throw new KDBizException(sb.toString());
		}

		return false;
	}   
	

	/**
	 * 更新品类信息
	 * @param bills
	 * @param prodList
	 */
	private void updateProdInfo(DynamicObject[] bills,List<Object> prodList){
		
		// 将商品与物料组对应关系，物料与商品物料对应关系存入映射关系表
		Map<Long, Long> prodIdAndCategoryIdMap = new HashMap<>();
		Map<Long,Long> prodIdAndMaterialIdMap = new HashMap<>();
		Set<ProdMatMapping> newProdMatMappingSet = new HashSet<>();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				DynamicObject goods = entry.getDynamicObject("goods");
				if (goods == null) {
					continue;
				}
				prodIdAndCategoryIdMap.put(goods.getLong("id"), entry.getDynamicObject("class").getLong("id"));
				if (entry.getDynamicObject("material") != null) {
					prodIdAndMaterialIdMap.put(goods.getLong("id"), entry.getDynamicObject("material").getLong("id"));
					
					newProdMatMappingSet.add(new ProdMatMapping(goods.getLong("id"), entry.getDynamicObject("material").getLong("id")));
				}
			}
		}
		ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
		// Mappings that come back for these goods ids are removed from the new set, so
		// saveProdMatMapping receives only the ones that were not returned.
		Set<ProdMatMapping> prodMatMappings = prodMatMappingService.queryProdsByMatId(prodIdAndCategoryIdMap.keySet());
		newProdMatMappingSet.removeAll(prodMatMappings);
		prodMatMappingService.saveProdMatMapping(newProdMatMappingSet);
		
		updateProdCategory(prodIdAndCategoryIdMap, prodList,prodIdAndMaterialIdMap);
	}

	/**
	 * 更新品类
	 * @param prodIdAndCategoryIdMap
	 * @param prodList
	 * @param prodIdAndMaterialIdMap
	 */
	private void updateProdCategory(Map<Long, Long> prodIdAndCategoryIdMap,List<Object> prodList,Map<Long,Long> prodIdAndMaterialIdMap) {
		String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
		QFilter filter = new QFilter("id", "in", prodList);
		QFilter[] filters = {filter};
		DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields, filters);
		for (DynamicObject prod : goodObjs) {
			prod.set("category", prodIdAndCategoryIdMap.get(prod.getLong("id")));
			if(prodIdAndMaterialIdMap.get(prod.getLong("id")) != null){
				prod.set("materiel", prodIdAndMaterialIdMap.get(prod.getLong("id")));
			}
		}
		OperateOption option = OperateOption.create();
		// The save skips validation and runs with rights granted. Any failure throws with the
		// joined error and validation details.
		option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
		option.setVariableValue("ishasright",String.valueOf(Boolean.TRUE));
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", goodObjs, option);
		if(!operationResult.isSuccess()){
			String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
			throw new KDBizException(errorInfoDetails);
		}
	}
}
