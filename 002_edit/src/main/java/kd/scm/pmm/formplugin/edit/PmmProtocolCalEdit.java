/*
 * Keeps the rows of the "entryentity1" entry consistent while they are edited. propertyChanged
 * sends each changed row to a handler chosen by field name. The handler fills dependent fields or
 * validates discount and price input. It then asks the shared ICal instance to recompute the
 * discount amount, tax-inclusive amount, tax and amount. After a copy or an import, the same
 * handlers are replayed so that derived values are rebuilt from stored fields. Handlers address
 * rows by zero-based index, while each row's seq field is one-based.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.pmm.common.util.PmmProtocolCalImpl;

/**
 * 价格协议计算编辑插件
 *
 */
public class PmmProtocolCalEdit extends AbstractBillPlugIn {
	
	/**
	 * One static calculator is shared by every instance of this plugin, so it must not hold
	 * per-form state.
	 */
	private static ICal cal = new PmmProtocolCalImpl();

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		ChangeData[] changeSet = e.getChangeSet();
		// 当前变化行
		int rowIndex = 0;
		// A change set can hold several rows, for example after a multi-row paste, so each row is
		// handled on its own and rowIndex is taken from its ChangeData.
		for (ChangeData changeData : changeSet) {
			// 当前变化行
			rowIndex = changeData.getRowIndex();
			//当前选择行
			int currentRowIndex= model.getEntryCurrentRowIndex("entryentity1");
			//当前变化行，与选择行不一致，需切换为选择行
			if(rowIndex >= 0 && currentRowIndex != rowIndex) {
				// A negative row index is not selected. Otherwise the grid selection is moved onto
				// the changed row.
				EntryGrid grid = (EntryGrid)this.getControl("entryentity1");
				grid.selectRows(rowIndex, true);
			}
			switch (name) {
			case "material":
				// 物料改变事件
				doMaterialChange(model,rowIndex);
				break;
			case "materialname":
				// 产品名称改变事件
				doCheckMaterialChange(model,rowIndex);
				break;
			case "taxrateid":
				doTaxrateidChange(model,rowIndex);
				break;
			case "unit":
			case "qty":
				// 数量改变事件
				doQtyChange(model,rowIndex,"entryentity1");
				break;
			case "taxprice":
				// 含税单价改变事件
				doTaxpriceChange(model,"entryentity1",rowIndex,new PropertyChangedArgs(e.getProperty(), new ChangeData[] {changeData}));
				break;
			case "discounttype":
			case "dctrate":
				// Both the discount type and the rate share one handler, and name tells it which
				// field to roll back when validation fails.
				doDctrateChange(model,"entryentity1",rowIndex,new PropertyChangedArgs(e.getProperty(), new ChangeData[] {changeData}),name);
				break;
			default:
				break;
			}
		}
		
	}
	//折扣率
	private void doDctrateChange(IDataModel model,String entryKey,int rowIndex,PropertyChangedArgs e,String name) {
		// Without a discount type, both rate and amount are emptied before the recalculation
		// below.
		if("NULL".equals(model.getValue("discounttype",rowIndex)) ||"".equals(model.getValue("discounttype",rowIndex))) {
			model.setValue("dctrate", null, rowIndex);
			model.setValue("dctamount", null, rowIndex);
		}
		// Type "A" treats dctrate as a percentage, so any value above 100 is rejected. For
		// example, 120 is rejected, while 100 and 0 pass.
		if("A".equals(model.getValue("discounttype",rowIndex))) {
			BigDecimal dctrate = PmmProtocolCalImpl.decimal(model,"dctrate",rowIndex);
			if(dctrate.compareTo(new BigDecimal("100")) > 0) {
	        	String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。", "PmmProtocolEdit_3", "scm-pmm-formplugin");
	        	this.getView().showErrorNotification(msg);
	        	// The rejected change, of the rate or of the discount type, is rolled back to its
	        	// old value, and the recalculation below still runs.
	        	model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// Type "B" treats dctrate as an amount per unit, so it may not exceed the tax-inclusive
		// price. For example, 12 against a price of 10 is rejected.
		if("B".equals(model.getValue("discounttype",rowIndex))) {
			BigDecimal taxprice = PmmProtocolCalImpl.decimal(model,"taxprice",rowIndex);
			BigDecimal dctrate = PmmProtocolCalImpl.decimal(model,"dctrate",rowIndex);
			if(dctrate.compareTo(taxprice) > 0 ) {
	        	String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmProtocolEdit_4", "scm-pmm-formplugin");
	        	this.getView().showErrorNotification(msg);
	        	model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// In this handler the discount amount is computed first, ahead of the tax-inclusive
		// amount, tax and amount.
		cal.calEntryDiscountAmount(model, entryKey);
		cal.calEntryTaxAmount(model,entryKey);
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);
	}

	// 含税单价改变事件
	private void doTaxpriceChange(IDataModel model, String entryKey, int rowIndex, PropertyChangedArgs e) {
		//折扣方式选择的是单位折扣额
		if("B".equals(model.getValue("discounttype",rowIndex))) {
			BigDecimal taxprice = PmmProtocolCalImpl.decimal(model,"taxprice",rowIndex);
			BigDecimal dctrate = PmmProtocolCalImpl.decimal(model,"dctrate",rowIndex);
			//折扣方式选择的是单位折扣额时，单位折扣(率)不能大于含税单价
			if(dctrate.compareTo(taxprice) > 0 ) {
	        	String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmProtocolEdit_4", "scm-pmm-formplugin");
	        	this.getView().showErrorNotification(msg);
	        	// Only the price is restored here, to the old value of this single change, and the
	        	// recalculation in doTaxpriceCal still follows.
	        	model.setValue("taxprice", e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		doTaxpriceCal(model,entryKey);
	}
	/**
	 * The net price is derived from the tax-inclusive price first, then the totals, and the
	 * discount amount comes last. This order differs from that in doDctrateChange.
	 */
	private void doTaxpriceCal(IDataModel model,String entryKey) {
		cal.calEntryPriceByTaxPrice(model,entryKey);
		cal.calEntryTaxAmount(model,entryKey);
		cal.calEntryTax(model,entryKey);
		cal.calEntryAmount(model,entryKey);
		cal.calEntryDiscountAmount(model, entryKey);
	}
	// 数量改变事件
	private void doQtyChange(IDataModel model, int rowIndex, String entryKey) {
		// An empty quantity leaves every amount untouched. A change of unit also lands here, so
		// the base quantity follows the unit.
		if(null != model.getValue("qty",rowIndex)) {
			// Going through String.valueOf lets any numeric type held in the model become a
			// BigDecimal.
			BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty",rowIndex)));
			DynamicObject material = (DynamicObject)model.getValue("material",rowIndex);
			DynamicObject unit = (DynamicObject)model.getValue("unit",rowIndex);
			DynamicObject basicunit = (DynamicObject)model.getValue("baseunit",rowIndex);
			BigDecimal baseQty = BigDecimal.ZERO;
			// 单位换算
			if(null != material && null != unit && null != basicunit) {
				baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
			}
			// The base quantity is stored as zero whenever material, unit or base unit is missing,
			// because then no conversion is done.
			model.setValue("baseqty", baseQty,rowIndex);
			cal.calEntryDiscountAmount(model, entryKey);
			// 计算含税金额、税额、不含税金额
			cal.calEntryTaxAmount(model, entryKey);
			cal.calEntryTax(model, entryKey);
			cal.calEntryAmount(model, entryKey);
		}
	}
	// 税率改变事件
	private void doTaxrateidChange(IDataModel model, int rowIndex) {
		if(null != model.getValue("taxrateid",rowIndex)) {
			DynamicObject taxrateid = (DynamicObject)model.getValue("taxrateid",rowIndex);
			// The numeric rate is copied from the selected tax-rate object. Clearing the selection
			// clears the rate.
			BigDecimal taxrate = taxrateid.getBigDecimal("taxrate");
			model.setValue("taxrate", taxrate, rowIndex);
		}else {
			model.setValue("taxrate", null, rowIndex);
		}
		
		String entryKey = "entryentity1";
		// 计算单价、税额、金额
		cal.calEntryPriceByTaxPrice(model,entryKey);
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);
	}
	
	
	// 单据产品名称改变事件
	private void doCheckMaterialChange(IDataModel model, int rowIndex) {
		// 校验产品名称重复性
		if(null != model.getValue("material",rowIndex)) {
			// The duplicate-name check applies only to rows without a material, so a row that has
			// a material skips it.
			return;
		}
		Object materialName = model.getValue("materialname",rowIndex);
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
		IFormView view = this.getView();
		for(DynamicObject row:entrys) {
			String srcMaterialName = row.getString("materialname");
			if(null != materialName && null == row.getDynamicObject("material")) {
				// A duplicate is another material-less row whose name is equal. It is found by
				// comparing seq against rowIndex+1: row index 0 has seq 1, so the row never
				// matches itself.
				if(materialName.equals(srcMaterialName) && ((rowIndex+1) != row.getInt("seq"))) {
		            String msg = ResManager.loadKDString("在第{0}行存在相同的产品名称", "PmmProtocolEdit_1", "scm-pmm-formplugin", row.getInt("seq"));
		            view.showErrorNotification(msg);
		            // Only the first duplicate found is reported, and the new name is cleared.
		            model.setValue("materialname", null, rowIndex);
		            break;
				}	
			}
		}
	}

	// 物料改变事件
	private void doMaterialChange(IDataModel model, int rowIndex) {
		//修改物料时，取物料主计量单位
		if(null != model.getValue("material",rowIndex)) {
			DynamicObject material = (DynamicObject) model.getValue("material",rowIndex);
			DynamicObject group = material.getDynamicObject("group");
			DynamicObject baseunit = material.getDynamicObject("baseunit");
			String name = material.getString("name");
			model.setValue("materialname", name,rowIndex);// 产品名称
			model.setValue("materialgroup", group,rowIndex);// 产品分组
			model.setValue("baseunit", baseunit,rowIndex);// 基本单位
			model.setValue("unit", baseunit,rowIndex);// 计量单位
			// Once a material is chosen, name and group come from it and are locked. The unit
			// defaults to the material's base unit.
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname", "materialgroup"});
		}else {
			// Clearing the material unlocks name and group, and empties them together with the
			// units and auxpty.
			getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "materialname", "materialgroup"});
			model.setValue("materialname", null,rowIndex);// 产品名称
			model.setValue("materialgroup", null,rowIndex);// 产品分组
			model.setValue("baseunit", null,rowIndex);// 基本单位
			model.setValue("unit", null,rowIndex);// 计量单位
			model.setValue("auxpty", null,rowIndex);
		}
	}
    public void afterCopyData(EventObject e) {
        String proSource = (String)this.getModel().getValue("prosource");
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
        // Recalculation runs only when prosource is "1" and there is at least one entry row.
        // taxtype is set to "1" before the amounts are recomputed from the tax-inclusive price.
        if("1".equals(proSource) && entry.size()>0) {
        	this.getModel().setValue("taxtype", "1"); 
        	doTaxpriceCal(this.getModel(), "entryentity1");
        }
        
    }
	/**
	 * Each imported row is replayed through the edit handlers, so that derived fields match what
	 * manual entry would give.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = this.getModel();
		DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("entryentity1");
		for (DynamicObject row : billentrys) {
			int seq = row.getInt("seq");
			// seq is one-based, so seq 3 becomes row index 2.
			seq = seq-1;
			// The row is made current before the handlers run. The cal calls receive only the
			// entry key and no row index.
			model.setEntryCurrentRowIndex("entryentity1", seq);
			//如果折扣方式是空则折扣率折扣额清空
			if("NULL".equals(model.getValue("discounttype",seq))) {
				model.setValue("dctrate", null, seq);
				model.setValue("dctamount", null, seq);
			}
			
			// doMaterialChange runs only for rows with a material, because its other branch would
			// wipe an imported name and group.
			if(null != row.get("material")) {
				doMaterialChange(model,seq);
			}
			doTaxrateidChange(model,seq);
			doQtyChange(model,seq,"entryentity1");
			// The tax-price calculation runs last, after the tax rate and base quantity for the
			// row have been set.
			doTaxpriceCal(model,"entryentity1");
		}
	}
	
}
