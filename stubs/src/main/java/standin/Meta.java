/* Stand-in machinery (no host API): the metadata loader. Merges every standin-metadata.json on the class path. */
package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Meta {
    public static final String RESOURCE = "standin-metadata.json";
    private static JSONObject entities;
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private Meta() {
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            entities = new JSONObject();
            try {
                Enumeration<URL> urls = Meta.class.getClassLoader().getResources(RESOURCE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        byte[] bytes = readAll(in);
                        JSONObject doc = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                        JSONObject ents = doc.getJSONObject("entities");
                        for (String name : ents.keySet()) {
                            JSONObject target = entities.getJSONObject(name);
                            if (target == null) {
                                entities.put(name, ents.getJSONObject(name));
                            } else {
                                merge(target, ents.getJSONObject(name));
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entities;
    }

    private static void merge(JSONObject target, JSONObject add) {
        for (String key : add.keySet()) {
            Object value = add.get(key);
            if (value instanceof JSONObject && target.get(key) instanceof JSONObject) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject entity(String name) {
        JSONObject e = entities().getJSONObject(name);
        return e == null ? new JSONObject() : e;
    }

    /** The type of an entity: its fields and entries, as the metadata declares them. */
    public static synchronized DynamicObjectType type(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            JSONObject fields = new JSONObject();
            if (!table(entity).equals(entity)) {
                fields.putAll(fields(table(entity)));
            }
            fields.putAll(fields(entity));
            type = new DynamicObjectType(entity, fields);
            TYPES.put(entity, type);
        }
        return type;
    }

    private static JSONObject fields(String entity) {
        JSONObject fields = entity(entity).getJSONObject("fields");
        return fields == null ? new JSONObject() : fields;
    }

    /** The table an entity's records live in (forms loaded by another entity's id share its table). */
    public static String table(String entity) {
        String store = entity(entity).getString("store");
        return store == null ? entity : store;
    }

    /** Whether the metadata names an entity (or form). */
    public static boolean known(String entity) {
        return entities().containsKey(entity);
    }

    /** The form plug-ins a form runs, in order. */
    public static List<String> formPlugins(String form) {
        return plugins(entity(form), "formplugins");
    }

    /** The operation plug-ins bound to an entity's operation key. */
    public static List<String> operationPlugins(String entity, String opKey) {
        return plugins(operation(entity, opKey), "plugins");
    }

    /** What an operation key does by itself: save, submit, audit, delete or nothing. */
    public static String operationAction(String entity, String opKey) {
        JSONObject op = operation(entity, opKey);
        if (op != null && op.containsKey("action")) {
            return op.getString("action");
        }
        return opKey;
    }

    /** The import plug-ins bound to an entity's import ("imports": {"plugins": [...]}). */
    public static List<String> importPlugins(String entity) {
        return plugins(entity(entity).getJSONObject("imports"), "plugins");
    }

    /** The class names listed under a key of a metadata object (none when either is missing). */
    private static List<String> plugins(JSONObject holder, String key) {
        JSONArray plugins = holder == null ? null : holder.getJSONArray(key);
        return plugins == null ? Collections.<String>emptyList() : plugins.toJavaList(String.class);
    }

    private static JSONObject operation(String entity, String opKey) {
        JSONObject ops = entity(entity).getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }
}
