/*
 * Shared test helpers: load fills Store from a JSON scenario on the classpath, op runs a named
 * operation on stored bills by id, and stored reads one record back by id.
 */
package kd.scm.pmm.opplugin;

import java.io.InputStream;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

/** Loads a test data file (settings and records, as a scenario holds them) and runs operations on stored bills. */
public final class OpData {
    private OpData() {
    }

    public static void load(String resource) {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource; a missing resource makes the Scanner constructor throw NullPointerException.
        try (InputStream in = OpData.class.getResourceAsStream(resource); Scanner scanner = new Scanner(in, "UTF-8")) {
            Store.loadScenario(JSON.parseObject(scanner.useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static OperationResult op(String entity, String operation, Object... ids) {
        // Bills are loaded by id first, so the operation runs on stored state, and each call gets
        // fresh options.
        return OperationServiceHelper.executeOperate(operation, entity,
                BusinessDataServiceHelper.loadFromCache(ids, entity).values().toArray(new DynamicObject[0]), OperateOption.create());
    }

    public static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
