/* Stand-in of the host platform's event argument (kd.bos API). */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /** A plug-in that cancels here also throws, which rolls the transaction back; the flag is not kept. */
    public void setCancelOperation(boolean cancelOperation) {
    }
}
