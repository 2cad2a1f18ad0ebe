package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.RichTextEditor;

/**
 * Goods form plug-in base: the goods info-change form's plug-in extends it for what the bill plug-in base offers.
 * The rich-text editors show the goods' stored description and specification.
 */
public class GoodsManageEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ((RichTextEditor) getControl("richtexteditorap")).setText(getModel().getDataEntity().getString("content_tag"));
        ((RichTextEditor) getControl("richtexteditorap1")).setText(getModel().getDataEntity().getString("specification_tag"));
    }
}
