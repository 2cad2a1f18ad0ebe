/* Stand-in of the host platform's validator base (kd.bos API); standin.Operations runs it. */
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String entityKey;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Hands the validator its bills; the host does this before validate(). */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new java.util.ArrayList<>()).add(message);
    }

    /** The messages per bill; read by the host after validate(). */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
