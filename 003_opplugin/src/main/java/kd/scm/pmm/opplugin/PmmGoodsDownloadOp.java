/*
 * During the download operation for mall goods, marks a goods as sold out when any of its
 * protocolentry rows has no protocol. Goods whose rows all reference a protocol, or that have no
 * rows, keep their mallstatus; this code never sets the status back from sold out.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * The three constants are the field keys shared by property preparation and the transaction step.
 */
public class PmmGoodsDownloadOp  extends AbstractOperationServicePlugIn {
    public static final String PROTOCOLENTRY = "protocolentry";
    public static final String PROTOCOL = "protocol";
    public static final String MALLSTATUS = "mallstatus";

    /**
     * Declares the status field, the protocol entry and each row's protocol, so the transaction
     * step can read and write them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(MALLSTATUS);
        fieldKeys.add(PROTOCOLENTRY);
        fieldKeys.add(PROTOCOLENTRY+"."+ PROTOCOL);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // 校验是否存在依据协议
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PROTOCOLENTRY);
            for (DynamicObject entry : dynamicObjectCollection) {
                    DynamicObject protocol = entry.getDynamicObject(PROTOCOL);
                    // Several rows without a protocol just set the same value again; one such row
                    // is enough to mark the goods.
                    if (protocol == null) {
                        dynamicObject.set(MALLSTATUS, MallStatusEnum.SOLDOUT.getVal());
                    }
                }
        }
    }

}
