package kd.scm.pmm.business.service;

import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * 商品获取服务：the goods a product obtain scheme gives, and the search that finds them.
 */
public interface PmmProductObtainService {

    ProductObtainResult obtain(PmmProdObtain pmmProdObtain);

    EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain pmmProdObtain);
}
