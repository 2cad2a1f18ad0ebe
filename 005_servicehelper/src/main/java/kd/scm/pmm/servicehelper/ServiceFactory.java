/*
 * Resolves a service object from a short lookup name by mapping the name to an implementation
 * class name and handing that name to TypesContainer. The map is filled once in the static
 * initializer and is only read after that. getService(Class) builds the lookup key from the
 * class's simple name and passes it to getService(String). Unknown names raise a RuntimeException
 * with a localized message.
 */
package kd.scm.pmm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc: pmm 服务生成类
 */
public class ServiceFactory {

    /**
     * Keys are lookup names and values are fully qualified implementation class names.
     */
    private static Map<String, String> serviceMap = new HashMap<>(8);

    static {
        serviceMap.put("PmmEcInitializeService","kd.scm.pmm.service.PmmEcInitializeServiceImpl");
        serviceMap.put("PmmEcadmitUpgradeOp","kd.scm.pmm.opplugin.PmmEcadmitUpgradeOp");
        serviceMap.put("PmmProdMatMappingUpgradeOp","kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp");
        serviceMap.put("PmmGoodsClassUpdateGoodInfoService","kd.scm.pmm.service.PmmGoodsClassUpdateGoodInfoService");
        serviceMap.put("PmmProdPoolUpgradeService","kd.scm.pmm.opplugin.upgrade.PmmProdPoolUpgradeService");
        serviceMap.put("PmmProdPoolPriceQueryService","kd.scm.pmm.service.PmmProdPoolPriceQueryServiceImpl");
        serviceMap.put("IPmmSrcContactToProtocolAfterConvertService","kd.scm.pmm.service.PmmSrcContactToProtocolAfterConvertServiceImpl");
        serviceMap.put("PmmProdOrgUpgradeService","kd.scm.pmm.opplugin.upgrade.PmmProdOrgUpgradeService");
        // A key must equal the simple name of the class passed to getService(Class):
        // IPmmProtocolService resolves to kd.scm.pmm.PmmProtocolServiceImpl.
        serviceMap.put("IPmmProtocolService","kd.scm.pmm.PmmProtocolServiceImpl");
        serviceMap.put("IPmmMatMappingService","kd.scm.pmm.service.PmmMatMappingServiceImpl");
        serviceMap.put("PmmMainPageConfigService","kd.scm.pmm.service.PmmMainPageConfigServiceImpl");
        serviceMap.put("PmmProdObtainMService","kd.scm.pmm.service.PmmProdObtainMServiceImpl");
        serviceMap.put("PmmCommentOrgUpgradeService","kd.scm.pmm.opplugin.upgrade.PmmCommentOrgUpgradeService");
    }

    @SuppressWarnings({ "unchecked" })
    public static <T> T getService(Class<T> clazz) {

        // Only the simple name is used, so the package is ignored. The cast is unchecked, so a
        // wrong type fails later at the caller.
        return (T) ServiceFactory.getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A name with no entry gets null from the map and is reported here.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到","ServiceFactory_0","scm-pmm-servicehelper"), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);

    }

}
