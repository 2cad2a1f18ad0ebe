/*
 * Reads the scenario named by the first argument into Store and runs its steps in order. Each step
 * goes through run, which picks op, imports, call or form by the step's kind. The report of each
 * step holds only the operation log entries and snapshot differences that step produced, with
 * results turned into maps and lists by plain before fastjson prints them. The call kind reaches
 * public constructors and methods by reflection, choosing an overload by argument count and
 * converting JSON arguments.
 */
package example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Forms;
import standin.Imports;
import standin.Store;

/**
 * The start: does the host's part for a scenario file (settings, data, steps) and prints what each
 * step gave back, the operations it ran and the stored records it changed. See stubs/README.md.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) {
        // Only warnings and worse from java.util.logging reach the console while the steps run.
        Logger.getLogger("").setLevel(Level.WARNING);
        JSONObject scenario;
        try {
            // A missing argument, an unreadable file or bad JSON all end in the catch below, which
            // prints the message and exits with status 1.
            scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            Store.loadScenario(scenario);
        } catch (Exception e) {
            System.out.println("error: cannot load the scenario: " + e.getMessage());
            System.exit(1);
            // System.exit does not return, but the compiler needs this return to treat scenario as
            // assigned below.
            return;
        }
        JSONArray steps = scenario.getJSONArray("steps");
        // A scenario without steps prints nothing, and step numbers start at 1.
        for (int i = 0; steps != null && i < steps.size(); i++) {
            // Null fields are kept, repeated objects are written out in full rather than as
            // references, and non-string map keys are printed as strings.
            System.out.println(JSON.toJSONString(run(i + 1, steps.getJSONObject(i)), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString));
        }
    }


    static Map<String, Object> run(int number, JSONObject step) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("step", number);
        out.put("kind", step.getString("kind"));
        // The snapshot and the log length are taken before the step, so the report covers only
        // what this step did, including what it changed before failing.
        Map<String, Map<Long, Map<String, Object>>> before = Store.snapshot();
        int logged = Store.operations().size();
        try {
            // String.valueOf turns a missing kind into "null", which reaches the default case and
            // is reported as "unknown step kind: null".
            switch (String.valueOf(step.getString("kind"))) {
                case "op":
                    out.put("result", plain(op(step)));
                    break;
                case "import":
                    out.put("result", plain(imports(step)));
                    break;
                case "call":
                    out.put("result", plain(call(step)));
                    break;
                case "form":
                    out.put("result", form(step));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step kind: " + step.getString("kind"));
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside a reflected call arrives wrapped, so the report names its
            // cause, which is the exception the called code threw.
            Throwable cause = e.getCause();
            out.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException carries the runner's own step and argument errors, so only
            // its message is printed.
            out.put("error", e.getMessage());
        } catch (Exception e) {
            out.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // The list is copied because subList is only a view of the live log.
        out.put("operations", new ArrayList<>(Store.operations().subList(logged, Store.operations().size())));
        out.put("changed", changes(before, Store.snapshot()));
        return out;
    }

    private static OperationResult op(JSONObject step) {
        String entity = step.getString("entity");
        // Entity and operation are both required; ids and records may both be absent, which gives
        // an operation on no objects.
        if (entity == null || step.getString("operation") == null) {
            throw new IllegalArgumentException("an op step needs entity and operation");
        }
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            // Every option value is stored as text: true, for example, becomes "true".
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        List<DynamicObject> objs = new ArrayList<>();
        JSONArray ids = step.getJSONArray("ids");
        if (ids != null) {
            // Stored bills named by ids come first in the array, followed by the new ones built
            // from records.
            objs.addAll(BusinessDataServiceHelper.loadFromCache(ids.toArray(), entity).values());
        }
        JSONArray records = step.getJSONArray("records");
        for (int i = 0; records != null && i < records.size(); i++) {
            objs.add(Store.create(entity, records.getJSONObject(i)));
        }
        return OperationServiceHelper.executeOperate(step.getString("operation"), entity, objs.toArray(new DynamicObject[0]), option);
    }

    /**
     * Opens a form ("form" or "entity"; "id" a stored bill, "copy" a copy of one, else new; "params" its custom
     * parameters) and plays the user's "actions" in order; gives what each action showed and the form's end state.
     */
    private static Map<String, Object> form(JSONObject step) {
        String form = step.getString("form") != null ? step.getString("form") : step.getString("entity");
        if (form == null) {
            throw new IllegalArgumentException("a form step needs form (or entity)");
        }
        JSONObject params = step.getJSONObject("params");
        // Copy counts whenever the key is present, even with a null value, and its value is then
        // passed in place of id.
        Forms.View view = Forms.open(form, step.containsKey("copy") ? step.get("copy") : step.get("id"),
                step.containsKey("copy"), params == null ? new JSONObject() : params);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("shownOnOpen", new ArrayList<>(view.shown));
        List<Object> played = new ArrayList<>();
        JSONArray actions = step.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            Map<String, Object> result = new LinkedHashMap<>(action);
            // Counting before the action lets the shown list below hold only what this action
            // added.
            int shown = view.shown.size();
            try {
                // The first matching key in this order decides the action, so an action with both
                // set and press only sets.
                if (action.containsKey("set")) {
                    // Set passes a null row when none is given, while pick and delete use
                    // getIntValue, which gives 0 for a missing row.
                    view.set(action.getString("set"), action.get("value"), action.getInteger("row"));
                } else if (action.containsKey("type")) {
                    view.type(action.getString("type"), action.getString("text"));
                } else if (action.containsKey("pick")) {
                    view.pick(action.getString("pick"), action.getIntValue("row"));
                } else if (action.containsKey("delete")) {
                    view.deleteRow(action.getString("delete"), action.getIntValue("row"));
                } else if (action.containsKey("press")) {
                    OperationResult operation = view.press(action.getString("press"));
                    result.put("operation", operation == null ? "cancelled" : plain(operation));
                } else if (action.containsKey("answer")) {
                    view.answer(action.getString("answer"));
                } else if (action.containsKey("select")) {
                    List<DynamicObject> list = view.select(action.getString("select"));
                    result.put("list", list == null ? "not shown" : plain(list));
                } else if (action.containsKey("import")) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    JSONArray given = action.getJSONArray("rows");
                    for (int r = 0; given != null && r < given.size(); r++) {
                        rows.add(given.getJSONObject(r));
                    }
                    view.importRows(action.getString("import"), rows);
                } else if (action.containsKey("close")) {
                    view.close();
                } else {
                    throw new IllegalArgumentException("unknown form action: " + action);
                }
            } catch (IllegalArgumentException e) {
                result.put("error", e.getMessage());
                // An IllegalArgumentException ends the loop once this action is recorded with its
                // error. Any other exception leaves form altogether, and run then reports only the
                // error.
                i = actions.size();
            }
            result.put("shown", new ArrayList<>(view.shown.subList(shown, view.shown.size())));
            played.add(result);
        }
        out.put("actions", played);
        out.put("visible", view.visible);
        out.put("enabled", view.enabled);
        out.put("closed", view.closed);
        out.put("model", plain(view.getModel().getDataEntity()));
        return out;
    }

    /** Imports rows into an entity ("importtype": new by default). */
    private static Map<String, Object> imports(JSONObject step) {
        String entity = step.getString("entity");
        JSONArray rows = step.getJSONArray("rows");
        if (entity == null || rows == null) {
            throw new IllegalArgumentException("an import step needs entity and rows");
        }
        List<JSONObject> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(rows.getJSONObject(i));
        }
        String importType = step.getString("importtype");
        // A missing importtype imports as new.
        return Imports.run(entity, data, importType == null ? "new" : importType);
    }

    /** Calls a method: static, or on a new instance ("new": constructor arguments); "then" calls on the result. */
    private static Object call(JSONObject step) throws Exception {
        // Class must be a fully qualified name; an unknown one throws ClassNotFoundException,
        // which run reports with its class name.
        Class<?> type = Class.forName(step.getString("class"));
        Object target = null;
        if (step.containsKey("new")) {
            // When new is present, the instance comes from a public constructor taking its
            // arguments; a null or empty new picks a no-argument one.
            target = invoke(type, null, null, step.getJSONArray("new"));
        }
        Object result = invoke(type, target, step.getString("method"), step.getJSONArray("args"));
        JSONArray then = step.getJSONArray("then");
        for (int i = 0; then != null && i < then.size(); i++) {
            JSONObject next = then.getJSONObject(i);
            // Each then call runs on the previous result and its runtime class, and a null result
            // ends the step with a NullPointerException.
            result = invoke(result.getClass(), result, next.getString("method"), next.getJSONArray("args"));
        }
        return result;
    }

    /** Finds the constructor (name null) or method by name and argument count and calls it. */
    private static Object invoke(Class<?> type, Object target, String name, JSONArray args) throws Exception {
        List<Object> given = args == null ? new ArrayList<>() : args;
        List<Executable> candidates = new ArrayList<>();
        // Only public constructors and public methods are candidates, inherited ones included, and
        // every overload of the name is kept.
        if (name == null) {
            for (Constructor<?> c : type.getConstructors()) {
                candidates.add(c);
            }
        } else {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name)) {
                    candidates.add(m);
                }
            }
        }
        // This error is reported when no candidate has the given number of parameters; the last
        // conversion failure replaces it.
        Exception failure = new NoSuchMethodException(type.getName() + "." + (name == null ? "<init>" : name)
                + " with " + given.size() + " arguments");
        List<Object> resolved = new ArrayList<>();
        // Arguments are resolved once, before any candidate is tried, so a nested new or load runs
        // once per call.
        given.forEach(arg -> resolved.add(resolve(arg)));
        // candidates that take the resolved arguments as they are come first
        candidates.sort((a, b) -> Boolean.compare(!direct(a, resolved), !direct(b, resolved)));
        for (Executable candidate : candidates) {
            // The parameter count must match exactly; varargs get no special handling.
            if (candidate.getParameterCount() != given.size()) {
                continue;
            }
            Object[] values = new Object[given.size()];
            try {
                Type[] types = candidate.getGenericParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    Object arg = resolved.get(i);
                    // A non-JSON value that already fits the parameter is passed as it is.
                    // Anything else goes through TypeUtils.cast with the generic type, so a JSON
                    // array can become a List<Long> and a JSON object a bean.
                    values[i] = !(arg instanceof JSON) && candidate.getParameterTypes()[i].isInstance(arg) ? arg
                            : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
                }
            } catch (RuntimeException e) {
                failure = e;
                continue;
            }
            if (candidate instanceof Constructor) {
                return ((Constructor<?>) candidate).newInstance(values);
            }
            Method method = (Method) candidate;
            // This lets the call through when a public method belongs to a class that is not
            // public.
            method.setAccessible(true);
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // Static methods get no target. An instance method called without one runs on a new
            // instance made by the public no-argument constructor, one per call.
            return method.invoke(isStatic ? null : target != null ? target : type.getConstructor().newInstance(), values);
        }
        throw failure;
    }

    /**
     * True when every argument fits its parameter without conversion. Null and JSON values count
     * as fitting any parameter, and a primitive parameter fits no non-null value.
     */
    private static boolean direct(Executable candidate, List<Object> args) {
        for (int i = 0; i < args.size() && i < candidate.getParameterCount(); i++) {
            if (args.get(i) != null && !(args.get(i) instanceof JSON) && !candidate.getParameterTypes()[i].isInstance(args.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** An argument: {"new": class, "args": [...]}, {"class": name}, {"load": entity, "id": id}, or plain JSON. */
    private static Object resolve(Object arg) {
        try {
            if (arg instanceof JSONObject) {
                JSONObject object = (JSONObject) arg;
                if (object.containsKey("new")) {
                    return invoke(Class.forName(object.getString("new")), null, null, object.getJSONArray("args"));
                }
                if (object.containsKey("class")) {
                    return Class.forName(object.getString("class"));
                }
                if (object.containsKey("load")) {
                    return BusinessDataServiceHelper.loadSingle(object.get("id"), object.getString("load"));
                }
            }
            if (arg instanceof JSONArray) {
                JSONArray array = new JSONArray();
                for (Object item : (JSONArray) arg) {
                    array.add(resolve(item));
                }
                return array;
            }
            return arg;
        } catch (InvocationTargetException e) {
            // A failing constructor's own message becomes an IllegalArgumentException, so run
            // prints just that message; checked failures such as an unknown class keep their
            // toString text as the message.
            throw new IllegalArgumentException(e.getCause().getMessage(), e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    /** Data objects as their values (references as ids), operation results with their messages. */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return Store.record((DynamicObject) value, false);
        }
        if (value instanceof OperationResult) {
            OperationResult result = (OperationResult) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", result.isSuccess());
            map.put("successPkIds", result.getSuccessPkIds());
            List<String> messages = new ArrayList<>();
            for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            map.put("messages", messages);
            return map;
        }
        // Maps, JSON objects among them, and collections are copied with each value converted;
        // other values are returned as they are.
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    /** Per table: the records added or updated (as stored now) and the ids deleted. */
    private static Map<String, Object> changes(Map<String, Map<Long, Map<String, Object>>> before,
                                               Map<String, Map<Long, Map<String, Object>>> after) {
        Map<String, Object> changed = new LinkedHashMap<>();
        // Only tables in the later snapshot are walked, and records are compared with equals on
        // their value maps.
        for (String table : after.keySet()) {
            Map<Long, Map<String, Object>> old = before.getOrDefault(table, new LinkedHashMap<>());
            Map<String, Object> diff = new LinkedHashMap<>();
            List<Object> added = new ArrayList<>();
            List<Object> updated = new ArrayList<>();
            // Example: before {1:{a:1}} and after {1:{a:2},2:{a:3}} give updated [{a:2}] and added
            // [{a:3}]; an id found only in before lands in deleted.
            after.get(table).forEach((id, record) -> {
                if (!old.containsKey(id)) {
                    added.add(record);
                } else if (!old.get(id).equals(record)) {
                    updated.add(record);
                }
            });
            List<Long> deleted = new ArrayList<>(old.keySet());
            deleted.removeAll(after.get(table).keySet());
            if (!added.isEmpty()) {
                diff.put("added", added);
            }
            if (!updated.isEmpty()) {
                diff.put("updated", updated);
            }
            if (!deleted.isEmpty()) {
                diff.put("deleted", deleted);
            }
            if (!diff.isEmpty()) {
                changed.put(table, diff);
            }
        }
        return changed;
    }
}
