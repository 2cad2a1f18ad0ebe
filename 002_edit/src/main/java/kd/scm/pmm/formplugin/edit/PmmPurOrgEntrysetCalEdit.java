/*
 * Applies to the "entryentity" entry the same edit-time logic that the protocol plugin applies to
 * its own entry. Each changed row is routed by field name to a handler that fills dependent fields
 * or validates discounts, and then the shared ICal recomputes discount amount, tax-inclusive
 * amount, tax and amount. There are no copy or import hooks here, so derived values are maintained
 * only through propertyChanged.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.pmm.common.util.PmmProtocolCalImpl;

/**
 * 采购组织分录计算编辑插件
 *
 */
public class PmmPurOrgEntrysetCalEdit extends AbstractBillPlugIn {
	
	/**
	 * One static calculator is shared across all instances, so it must stay free of per-form
	 * state.
	 */
	private static ICal cal = new PmmProtocolCalImpl();
	/**
	 * Every lookup, grid selection and recalculation in this class targets the entry under this
	 * key.
	 */
	private static final String ENTRY_PART = "entryentity";
	
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		ChangeData[] changeSet = e.getChangeSet();
		// 当前变化行
		int rowIndex = 0;
		// Each ChangeData is a separate row, so a multi-row change is handled one row at a time
		// with its own rowIndex.
		for (ChangeData changeData : changeSet) {
			// 当前变化行
			rowIndex = changeData.getRowIndex();
			//当前选择行
			int currentRowIndex= model.getEntryCurrentRowIndex(ENTRY_PART);
			//当前变化行，与选择行不一致，需切换为选择行
			if(rowIndex >= 0 && currentRowIndex != rowIndex) {
				// When the changed row differs from the current one and has a non-negative index,
				// the grid selection is moved to it.
				EntryGrid grid = (EntryGrid)this.getControl(ENTRY_PART);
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
				doQtyChange(model,rowIndex,ENTRY_PART);
				break;
			case "taxprice":
				// 含税单价改变事件
				doTaxpriceChange(model,ENTRY_PART,rowIndex,new PropertyChangedArgs(e.getProperty(), new ChangeData[] {changeData}));
				break;
			case "discounttype":
			case "dctrate":
				// name tells the handler whether the rate or the discount type should be rolled
				// back when validation fails.
				doDctrateChange(model,ENTRY_PART,rowIndex,new PropertyChangedArgs(e.getProperty(), new ChangeData[] {changeData}),name);
				break;
			default:
				break;
			}
		}
		
	}
	
	// 产品名称改变事件
	private void doCheckMaterialChange(IDataModel model, int rowIndex) {
		// 校验产品名称重复性
		if(null != model.getValue("material",rowIndex)) {
			// Rows that have a material are exempt from the duplicate-name check.
			return;
		}
		Object materialName = model.getValue("materialname",rowIndex);
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_PART);
		IFormView view = this.getView();
		for(DynamicObject row:entrys) {
			String srcMaterialName = row.getString("materialname");
			if(null != materialName && null == row.getDynamicObject("material")) {
				// Duplicates are searched among material-less rows only. seq is one-based, so
				// comparing it with rowIndex+1 skips the edited row itself.
				if(materialName.equals(srcMaterialName) && ((rowIndex+1) != row.getInt("seq"))) {
		            String msg = ResManager.loadKDString("在第{0}行存在相同的产品名称", "PmmProtocolEdit_1", "scm-pmm-formplugin", row.getInt("seq"));
		            view.showErrorNotification(msg);
		            // Only the first duplicate is reported, and the name just entered is cleared.
		            model.setValue("materialname", null, rowIndex);
		            break;
				}	
			}
		}
	}

	
	// 数量改变事件
	private void doQtyChange(IDataModel model, int rowIndex, String entryKey) {
		// An empty quantity skips the whole recalculation. Unit changes are also routed here, so
		// the base quantity is refreshed.
		if(null != model.getValue("qty",rowIndex)) {
			BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty",rowIndex)));
			DynamicObject material = (DynamicObject)model.getValue("material",rowIndex);
			DynamicObject unit = (DynamicObject)model.getValue("unit",rowIndex);
			DynamicObject basicunit = (DynamicObject)model.getValue("baseunit",rowIndex);
			BigDecimal baseQty = BigDecimal.ZERO;
			// 单位换算
			if(null != material && null != unit && null != basicunit) {
				// The quantity is converted from the chosen unit to the base unit. If any of
				// material, unit or base unit is missing, the base quantity stays zero.
				baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
			}
			model.setValue("baseqty", baseQty,rowIndex);
			cal.calEntryDiscountAmount(model, entryKey);
			// 计算含税金额、税额、不含税金额
			cal.calEntryTaxAmount(model, entryKey);
			cal.calEntryTax(model, entryKey);
			cal.calEntryAmount(model, entryKey);
		}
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
	        	model.setValue("taxprice", e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// The totals are recalculated even after a rolled-back price, so they reflect the restored
		// value.
		doTaxpriceCal(model,entryKey);
	}
	/**
	 * The net price is recomputed from the tax-inclusive price before the totals, and the discount
	 * amount is computed last.
	 */
	private void doTaxpriceCal(IDataModel model,String entryKey) {
		cal.calEntryPriceByTaxPrice(model,entryKey);
		cal.calEntryTaxAmount(model,entryKey);
		cal.calEntryTax(model,entryKey);
		cal.calEntryAmount(model,entryKey);
		cal.calEntryDiscountAmount(model, entryKey);
	}
	
	//折扣率
	private void doDctrateChange(IDataModel model,String entryKey,int rowIndex,PropertyChangedArgs e,String name) {
		// A discount type of "NULL" or empty removes both rate and amount.
		if("NULL".equals(model.getValue("discounttype",rowIndex)) ||"".equals(model.getValue("discounttype",rowIndex))) {
			model.setValue("dctrate", null, rowIndex);
			model.setValue("dctamount", null, rowIndex);
		}
		if("A".equals(model.getValue("discounttype",rowIndex))) {
			BigDecimal dctrate = PmmProtocolCalImpl.decimal(model,"dctrate",rowIndex);
			// Under type "A" the rate is a percentage, and any value above 100 is refused, for
			// example 150.
			if(dctrate.compareTo(new BigDecimal("100")) > 0) {
	        	String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。", "PmmProtocolEdit_3", "scm-pmm-formplugin");
	        	this.getView().showErrorNotification(msg);
	        	// The rollback restores the changed rate or discount type to its old value, and the
	        	// amounts are still recalculated afterwards.
	        	model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		if("B".equals(model.getValue("discounttype",rowIndex))) {
			BigDecimal taxprice = PmmProtocolCalImpl.decimal(model,"taxprice",rowIndex);
			BigDecimal dctrate = PmmProtocolCalImpl.decimal(model,"dctrate",rowIndex);
			// Under type "B" the per-unit discount may not exceed the tax-inclusive price. For
			// example, a discount of 8 against a price of 5 is refused.
			if(dctrate.compareTo(taxprice) > 0 ) {
	        	String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmProtocolEdit_4", "scm-pmm-formplugin");
	        	this.getView().showErrorNotification(msg);
	        	model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// The discount amount is recomputed before the tax-inclusive amount, tax and amount.
		cal.calEntryDiscountAmount(model, entryKey);
		cal.calEntryTaxAmount(model,entryKey);
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);
	}
	// 税率改变事件
	private void doTaxrateidChange(IDataModel model, int rowIndex) {
		if(null != model.getValue("taxrateid",rowIndex)) {
			DynamicObject taxrateid = (DynamicObject)model.getValue("taxrateid",rowIndex);
			BigDecimal taxrate = taxrateid.getBigDecimal("taxrate");
			// The rate value comes from the selected tax-rate object, and an empty selection
			// clears it.
			model.setValue("taxrate", taxrate, rowIndex);
		}else {
			model.setValue("taxrate", null, rowIndex);
		}
		
		// 计算单价、税额、金额
		cal.calEntryPriceByTaxPrice(model,ENTRY_PART);
		cal.calEntryTax(model,ENTRY_PART);
		cal.calEntryAmount(model,ENTRY_PART);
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
			// A chosen material supplies name, group, base unit and unit, and locks the name and
			// group cells of that row.
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "materialname", "materialgroup"});
		}else {
			// Removing the material unlocks name and group, and clears them along with the units
			// and auxpty.
			getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "materialname", "materialgroup"});
			model.setValue("materialname", null,rowIndex);// 产品名称
			model.setValue("materialgroup", null,rowIndex);// 产品分组
			model.setValue("baseunit", null,rowIndex);// 基本单位
			model.setValue("unit", null,rowIndex);// 计量单位
			model.setValue("auxpty", null,rowIndex);
		}
	}
}
