/*
 * Both methods take a PmmProdObtain. The factory hands out PmmProductObtainServiceImpl for this
 * interface.
 */
package kd.scm.pmm.business.service;

import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * 商品获取服务：商品获取方案给出的商品，以及找出这些商品的搜索。
 */
public interface PmmProductObtainService {

    ProductObtainResult obtain(PmmProdObtain pmmProdObtain);

    EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain pmmProdObtain);
}
