package kd.scm.pmm.business.model.product;

/**
 * 商品获取插件：a customer's class, named by a product obtain scheme in plug-in mode, that obtains the goods itself.
 */
public interface PmmProdObtainPlugin {

    ProductObtainResult obtain(PmmProdObtain pmmProdObtain);
}
