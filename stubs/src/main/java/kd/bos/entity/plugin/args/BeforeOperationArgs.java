/* Stand-in of the host platform's event argument (kd.bos API). */
package kd.bos.entity.plugin.args;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
    private final ExtendedDataEntity[] validExtDataEntities;
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(ExtendedDataEntity[] validExtDataEntities) {
        this.validExtDataEntities = validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        DynamicObject[] objs = new DynamicObject[validExtDataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = validExtDataEntities[i].getDataEntity();
        }
        return objs;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return Arrays.asList(validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
