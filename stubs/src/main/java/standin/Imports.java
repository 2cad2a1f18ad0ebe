/* Stand-in machinery (no host API): the import of rows into an entity (its import plug-ins, then its save operation). */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class Imports {
    private Imports() {
    }

    /**
     * Imports rows (row numbers from 1): each row goes through the entity's IImportPlugins (a false rejects it),
     * the rows left through its BatchImportPlugins (beforeSave), then references given by number are resolved to
     * the stored record's id and the rows saved through the entity's save operation. Gives the saved ids, every
     * log with its row, and the save's result (null when no row was left).
     */
    public static Map<String, Object> run(String entity, List<JSONObject> rows, String importType) {
        List<Object> plugins = new ArrayList<>();
        for (String className : Meta.importPlugins(entity)) {
            plugins.add(Reflect.create(className));
        }
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        List<Map<String, Object>> logs = new ArrayList<>();
        List<ImportBillData> left = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            boolean accepted = true;
            for (Object plugin : plugins) {
                if (accepted && plugin instanceof IImportPlugin) {
                    List<ImportLogger.ImportLog> rowLogs = new ArrayList<>();
                    accepted = ((IImportPlugin) plugin).beforeImportData(rows.get(i), option, rowLogs);
                    for (ImportLogger.ImportLog log : rowLogs) {
                        logs.add(log(i + 1, log.getMessage()));
                    }
                }
            }
            if (accepted) {
                left.add(new ImportBillData(rows.get(i), i + 1));
            }
        }
        ImportLogger logger = new ImportLogger();
        for (Object plugin : plugins) {
            if (plugin instanceof BatchImportPlugin) {
                beforeSave((BatchImportPlugin) plugin, left, logger);
            }
        }
        for (ImportLogger.ImportLog log : logger.getLogs()) {
            logs.add(log(Integer.parseInt(log.getKey()), log.getMessage()));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : left) {
            String missing = resolve(entity, row.getData());
            if (missing == null) {
                bills.add(Store.create(entity, row.getData()));
            } else {
                logs.add(log(row.getStartIndex(), missing));
            }
        }
        OperationResult saved = bills.isEmpty() ? null
                : Operations.execute("save", entity, bills.toArray(new DynamicObject[0]), null);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("saved", saved == null ? Collections.emptyList() : saved.getSuccessPkIds());
        result.put("logs", logs);
        result.put("save", saved);
        return result;
    }

    private static Map<String, Object> log(int row, String message) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("row", row);
        log.put("message", message);
        return log;
    }

    /** The host calls the protected beforeSave of a batch import plug-in. */
    private static void beforeSave(BatchImportPlugin plugin, List<ImportBillData> rows, ImportLogger logger) {
        try {
            Method method = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            method.setAccessible(true);
            method.invoke(plugin, rows, logger);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the id into each reference given as {"number": ...}; the message of one that no record has, else null. */
    @SuppressWarnings("unchecked")
    private static String resolve(String entity, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            Field field = Meta.type(entity).field(value.getKey());
            if (field == null || field.ref() == null || !(value.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> ref = (Map<String, Object>) value.getValue();
            if (ref.get("id") == null && ref.get("number") != null) {
                List<DynamicObject> found = Query.find(field.ref(),
                        new QFilter[] {new QFilter("number", "=", ref.get("number"))}, null);
                if (found.isEmpty()) {
                    return value.getKey() + ": no " + field.ref() + " numbered " + ref.get("number");
                }
                ref.put("id", found.get(0).getPkValue());
            }
        }
        return null;
    }
}
