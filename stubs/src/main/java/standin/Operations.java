/* Stand-in machinery (no host API): the operation runtime (plug-ins, validators, the key's own action, one transaction). */
package standin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        option = option == null ? OperateOption.create() : option;
        try {
            run(opKey, entity, objs, option, result);
        } catch (RuntimeException e) {
            fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
            result.getSuccessPkIds().clear();
        }
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("entity", entity);
        log.put("operation", opKey);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getPkValue());
        }
        log.put("ids", ids);
        log.put("success", result.isSuccess());
        Store.operations().add(log);
        return result;
    }

    private static void run(String opKey, String entity, DynamicObject[] objs, OperateOption option, OperationResult result) {
        // the records as the operation found them: its own write stores only what its bills changed against these
        Map<DynamicObject, Map<String, Object>> found = new IdentityHashMap<>();
        for (DynamicObject obj : objs) {
            found.put(obj, Store.stored(entity, obj.getPkValue()));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Meta.operationPlugins(entity, opKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Reflect.create(className);
            plugin.setOption(option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(validators);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject obj : objs) {
            valid.add(new ExtendedDataEntity(obj));
        }
        if (!"true".equals(option.getVariableValue("ignoreValidation"))) {
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                validator.getErrors().forEach((bill, messages) -> {
                    valid.remove(bill);
                    // a validator may give a message for no bill (null): it is kept too
                    messages.forEach(message -> fail(result, message));
                });
            }
        }
        if (valid.isEmpty() && objs.length > 0) {
            return;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(valid.toArray(new ExtendedDataEntity[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                fail(result, before.getCancelMessage());
                return;
            }
        }
        DynamicObject[] bills = before.getDataEntities();
        if ("save".equals(Meta.operationAction(entity, opKey))) {
            // a save gives new bills their ids before the transaction, so its plug-ins can refer to them
            for (DynamicObject bill : bills) {
                if (Store.toId(bill.getPkValue()) == null) {
                    bill.set("id", Store.newId());
                }
            }
        }
        Map<String, Map<Long, Map<String, Object>>> snapshot = Store.snapshot();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
            }
            act(Meta.operationAction(entity, opKey), entity, bills, found);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(bills));
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            throw e;
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        }
    }

    private static void act(String action, String entity, DynamicObject[] bills, Map<DynamicObject, Map<String, Object>> found) {
        // a bill's status is billstatus; base data (declaring status and no billstatus) has status
        DynamicObjectType type = Meta.type(entity);
        String status = type.field("status") != null && type.field("billstatus") == null ? "status" : "billstatus";
        for (DynamicObject bill : bills) {
            switch (action) {
                case "submit":
                    bill.set(status, "B");
                    Store.save(bill, found.get(bill));
                    break;
                case "audit":
                    bill.set(status, "C");
                    Store.save(bill, found.get(bill));
                    break;
                case "save":
                    Store.save(bill, found.get(bill));
                    break;
                case "delete":
                    Store.delete(entity, bill.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(message));
    }
}
