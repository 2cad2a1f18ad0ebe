/* Stand-in of the host platform's type container (kd.bos API): one instance per class name. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import standin.Reflect;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, Reflect::create);
    }
}
