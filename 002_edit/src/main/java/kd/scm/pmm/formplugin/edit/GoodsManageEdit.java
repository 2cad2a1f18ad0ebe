package kd.scm.pmm.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Goods form plug-in base: the goods info-change form's plug-in extends it for what the bill plug-in base offers.
 */
public class GoodsManageEdit extends AbstractBillPlugIn {
}
