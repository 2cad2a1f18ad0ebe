/*
 * Confirms price-adjustment bills after the operation's transaction. It reloads the bills by id
 * and rejects them when goods are tied to a protocol. It then stamps confirmer, date and status,
 * and indexes each entry by product-pool id and by goods id. After the duplicate goods-number
 * check, it copies the adjusted prices, tax rate and unit onto the pool rows, and onto goods
 * records whose pool has no protocol. Goods are saved first, then the pool rows go through
 * soldpublish, and finally the adjustment bills are saved; each result is passed to
 * CommonUtil.check.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;
import kd.scm.pmm.business.service.impl.PmmAuditCfmValidatorServiceImpl;

/**
 * 调价审核同意
 */
public class PmmPriceAuditAcceptOp extends AbstractOperationServicePlugIn
{
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        // A single timestamp is taken, so every bill's cfmdate and every goods record's adjustdate
        // receive the same value.
        Date currDate = TimeServiceHelper.now();
        // Only agree is passed from here, so updatePrice takes its agree branch on this path.
        String confirm = "agree";
        List<Long> allBillid = new ArrayList<Long>(16);
        for (DynamicObject item : e.getDataEntities())
        {
            allBillid.add(item.getLong("id"));
        }
        updatePrice(confirm, allBillid, currDate);
    }

    /**
     * 回写修改商品信息
     * 
     * @param confirm
     * @param allBillid
     * @param currDate
     */
    private void updatePrice(String confirm, List<Long> allBillid, Date currDate)
    {
        Map<String, DynamicObject> prodAuditMap = new HashMap<>();
        Map<Long, DynamicObject> prodIdAndEntryMap = new HashMap<Long, DynamicObject>(16);
        List<Object> prodPoolList = new ArrayList<Object>();
        
        QFilter billidFilter = new QFilter("id", "in", allBillid);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_priceaudit",
                "id,billno,billstatus,suggestion,cfmstatus,cfmdate,cfm,"
                + "entryentity.goods,entryentity.class,entryentity.shopprice,entryentity.taxprice,entryentity.price,entryentity.taxrate,entryentity.taxrateid,entryentity.prodpool,entryentity.unit",
                new QFilter[] { billidFilter });
        //检查如果关联了协议就不允许进行下一步操作验证
        PmmAuditCfmValidatorService pmmAuditCfmValidatorService = new PmmAuditCfmValidatorServiceImpl();
        // Any text that checkGoodsProtocol returns aborts the whole call with a fixed message,
        // before anything is changed or saved.
        StringBuilder msg = pmmAuditCfmValidatorService.checkGoodsProtocol(bills);
        if(msg.length() > 0){
        	throw new KDBizException(ResManager.loadKDString("部分商品已关联协议，数据已改变，请重新发起调价申请。", "PmmAuditCfmValidatorServiceImpl_3", "scm-pmm-business"));
        }
        Set<String> prodNumbers = new HashSet<>(bills.length);
        for (DynamicObject bill : bills)
        {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRYENTITY);
            bill.set("cfm", RequestContext.get().getUserId());
            bill.set("cfmdate", currDate);

            // cfmstatus is preset to B, and then confirm decides. agree keeps B; back sets D and
            // returns billstatus to A; disagree sets D; any other value leaves B.
            bill.set("cfmstatus", "B");
            if (confirm.equals("agree"))
            {
                bill.set("cfmstatus", "B");
            } else if (confirm.equals("back"))
            {
                bill.set("cfmstatus", "D");
                bill.set("billstatus", "A");
            } else if (confirm.equals("disagree"))
            {
                bill.set("cfmstatus", "D");
            }
            // Pool ids are collected to load the pool rows. Goods id maps to its entry for the
            // goods records, and the pool id string maps to its entry for the pool rows. A later
            // entry with the same goods or pool replaces the earlier one, and every entry must
            // have both goods and prodpool set.
            for (DynamicObject entry : entries)
            {
            	prodPoolList.add(entry.getDynamicObject("prodpool").getLong("id"));
            	
            	prodIdAndEntryMap.put(entry.getDynamicObject("goods").getLong("id"), entry);
            	
            	prodAuditMap.put(entry.getDynamicObject("prodpool").getString("id"),entry);
            	
            	prodNumbers.add(entry.getDynamicObject("goods").getString("number"));
            }
        }
        // checkHasSameNumber either returns false or throws, so a duplicate number ends the call
        // with an exception before any save.
        if(checkHasSameNumber(prodNumbers)){
            return;
        }
        // These options apply to the goods save and to soldpublish; the final bill save uses a
        // fresh default option.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        

        
        //更新商品池
        String selectFields ="id,taxprice,taxrateid,taxrate,price,unit,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol";
        QFilter filter = new QFilter("id", "in", prodPoolList);
        QFilter[] filters = {filter};
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool", selectFields, filters);
        //更新商品
        String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields, new QFilter[]{new QFilter("id", "in", prodIdAndEntryMap.keySet())});
        
        // When no pool rows load, the method returns here, so neither goods, pool rows nor
        // adjustment bills are saved.
        if (prodPoolDynArray.length < 1)
            return;

        for(DynamicObject prodPool : prodPoolDynArray){
        	String prodPoolId = prodPool.getString("id");
	        // Pool rows look up their entry by the string form of their id, matching the keys
	        // built from prodpool above.
	        prodPool.set("taxprice", prodAuditMap.get(prodPoolId).get("taxprice"));
	        prodPool.set("price", prodAuditMap.get(prodPoolId).get("price"));
	        prodPool.set("taxrate",prodAuditMap.get(prodPoolId).get("taxrate"));
	        prodPool.set("taxrateid",prodAuditMap.get(prodPoolId).get("taxrateid"));

	        prodPool.set("unit", prodAuditMap.get(prodPoolId).get("unit"));
        }
        
        for(DynamicObject prod : prodDynArray){
        	prod.set("adjustdate", currDate);
        	DynamicObject entry = prodIdAndEntryMap.get(prod.getLong("id"));
        	// Goods whose pool row carries a protocol keep their prices, tax and unit, and only
        	// adjustdate changes. shopprice takes the tax-inclusive price.
        	if(entry.getDynamicObject("prodpool").getDynamicObject("protocol") == null){
        		prod.set("taxprice", entry.get("taxprice"));
        		prod.set("shopprice", entry.get("taxprice"));
        		prod.set("price", entry.get("price"));
        		prod.set("taxrate",entry.get("taxrate"));
        		prod.set("taxrateid",entry.get("taxrateid"));
        		prod.set("unit", entry.get("unit"));
        	}
        }
        
        // Goods are saved before the pool rows are published, and the adjustment bills are saved
        // last.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prodDynArray, option));
        CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolDynArray, option));
        
        //保存调价审核单
        CommonUtil.check(SaveServiceHelper.saveOperate("save", "pmm_priceaudit", bills, OperateOption.create()));
    }
    
    /**
	 * 判断商品是否存在重复的编码
	 * 
	 * @param numbers
	 * @return
	 */
	private boolean checkHasSameNumber(Set<String> numbers) {

		// Queries every goods record that has one of the numbers. Each record after the first with
		// the same number adds one formatted message; for example, numbers A, A, A, B give two
		// messages for A. The wording depends on MalOrderUtil.getDefaultMalVersion. If any message
		// exists, all of them are thrown together; otherwise the method returns false.
		QFilter qFilter = new QFilter("number", "in", numbers);
		DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,number", qFilter.toArray());

		Set<String> seenNumbers = new HashSet<>(prods.size());
		StringBuilder sb = new StringBuilder();
		for (DynamicObject prod : prods) {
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
}
