package kd.scm.pmm.business.model.product;

/**
 * A customer's class, named by a product obtain scheme in plug-in mode, that obtains the goods itself.
 */
public interface PmmProdObtainPlugin {

    ProductObtainResult obtain(PmmProdObtain pmmProdObtain);
}
