/*
 * Maps service interfaces to suppliers of their implementations in a static table filled when the
 * class loads. serviceOf looks up the interface and calls its supplier, so each call returns a new
 * instance.
 */
package kd.scm.pmm.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pmm.business.service.impl.PmmProductObtainServiceImpl;

/**
 * 业务服务工厂：给出业务服务接口的实现。
 */
public class PmmBusinessServiceFactory {

    private static final Map<Class<?>, Supplier<?>> SERVICES = new HashMap<>(8);

    static {
        // This is the only registered interface, so asking for any other class throws.
        SERVICES.put(PmmProductObtainService.class, PmmProductObtainServiceImpl::new);
    }

    @SuppressWarnings("unchecked")
    public static <T> T serviceOf(Class<T> clazz) {
        Supplier<?> service = SERVICES.get(clazz);
        if (service == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "PmmBusinessServiceFactory_0", "scm-pmm-business"), clazz.getName()));
        }
        return (T) service.get();
    }
}
