/*
 * Submit operation plugin that adds the fields its checks need, registers four validators for
 * protocol, material, protocol uniqueness and barcode, and sets cfmstatus to "E" on every
 * submitted record before the transaction runs.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditBarcodeValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

/**
*	
*	提交插件
*/
public class PmmProdAuditSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Base fields stay; these keys are added so the validators and the status update can read
		// them, including nested fields such as the protocol's billno and entry goods' number.
		super.onPreparePropertys(e);
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("billstatus");
		//协议
		e.getFieldKeys().add("protocolid");
		e.getFieldKeys().add("protocolid.billno");
		e.getFieldKeys().add("protocolid.name");
		//唯一性校验
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("entryentity.goods");
		e.getFieldKeys().add("entryentity.goods.name");
		e.getFieldKeys().add("entryentity.goods.number");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("protocolid.differentarea");
		//条形码校验
		e.getFieldKeys().add("entryentity.barcode");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("entryentity.protocolentry.purplanid.id");
	}
	
	/**
	 * 改变单据的状态，cfmstatus 设为 E
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		for(DynamicObject info:objs) {
			// Applies to every record in the batch, with no condition on its current status.
			info.set("cfmstatus", "E");
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//商品协议校验
		e.addValidator(new PmmProdProtocolValidator());
		//物料校验
		e.addValidator(new PmmMaterialValidator());
		//协议唯一性校验
		e.addValidator(new PmmProdAuditProtocolUniqueValidator());
		//库存条形码
		e.addValidator(new PmmProdAuditBarcodeValidator());
	}
	
}
