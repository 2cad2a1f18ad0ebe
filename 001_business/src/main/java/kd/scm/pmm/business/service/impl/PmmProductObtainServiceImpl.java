/*
 * Resolves a product-obtain request into goods records, choosing a query strategy by acquisition
 * mode. Plugin mode hands the whole request to the request's own plugin. Every other mode builds
 * an EsSearchParam and runs it through the goods search service reached by DispatchServiceHelper.
 * Each mode-specific builder adds its own filters (platform source, category, supplier, best
 * sellers, custom filters or hand-picked goods ids), then getEsSearchParam appends the shared
 * mall-status and visibility filters, sorting and paging. searchFromEs turns the hits into a map
 * keyed by goods id, can reorder it by audited sales from a second aggregation query, and sets the
 * platform when all hits share one source.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * 商品获取
 *
 */
public class PmmProductObtainServiceImpl implements PmmProductObtainService {
    private static final Log log = LogFactory.getLog(PmmProductObtainServiceImpl.class.getName());
    /**
     * Search configuration used for sales aggregation queries when the request carries no sales
     * config id, or carries 0.
     */
    private static final Long DEFAULT_ESCONFIGID_SALES = 1598575801408898048L;
    // 商品搜索ES配置ID
    private static final Long DEFAULT_ESCONFIGID = 1560871593289408512L;

    /**
     * Separator inside orderBy values: the text before it is the sort field, and the text after it
     * is parsed as the boolean sort flag.
     */
    private static final String SPLIT = "_";

    @Override
    public ProductObtainResult obtain(PmmProdObtain pmmProdObtain) {
        // Plugin mode skips all ES logic and returns whatever the plugin yields. Every other mode,
        // including an unrecognised one, goes to obtainFromEs, which returns an empty result for
        // modes it does not match.
        if(AcquisitionModeEnum.PLUGIN.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return pmmProdObtain.getPlugin().obtain(pmmProdObtain);
        }
        return obtainFromEs(pmmProdObtain);
    }
    @Override
    public EsSearchParam getEsSearchParamByProdObtain(PmmProdObtain pmmProdObtain) {
        // Returns only the query, using the same mode dispatch as obtainFromEs. An unmatched mode,
        // plugin mode included, gets this default parameter object with no filters. The
        // sort-in-category branch still runs one search per category to gather its goods ids.
        EsSearchParam esSearchParam = new EsSearchParam();
        if(AcquisitionModeEnum.CATEGORYS.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            // 按品类分别排序
            if(pmmProdObtain.isSortInCategory()) {
                return getEsSearchParamBySortInCategory(pmmProdObtain);
            }
            return getEsSearchParamByCategorys(pmmProdObtain);
        } else if (AcquisitionModeEnum.SUPPLIER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return getEsSearchParamBySupplier(pmmProdObtain);
        } else if (AcquisitionModeEnum.SALES.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return getEsSearchParamBySales(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return getEsSearchParamByCustomFilter(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return getEsSearchParamByCustomSelect(pmmProdObtain);
        }
        return esSearchParam;
    }

    /**
     * Runs the same per-category searches as obtainIfSortInCategory, then folds every goods id
     * found into one goodsid filter. The page size is the sum of per-category hit counts. With
     * categories returning 3 and 2 goods, one of them shared, the filter holds 4 ids and the page
     * size is 5.
     */
    private EsSearchParam getEsSearchParamBySortInCategory(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // 循环serch
        ProductObtainResult productObtainResult =  new ProductObtainResult();
        int size = 0;
        // Categories are searched in the order the request lists them, and each pass reuses the
        // platform filter built above.
        for (Long categoryId : pmmProdObtain.getCategoryIds()) {
            EsFilterField esFilterField = new EsFilterField("classid", "=", new Object[] {categoryId});
            esFilterFields.add(esFilterField);
            ProductObtainResult categoryResult = searchFromEs(pmmProdObtain, getEsSearchParam(pmmProdObtain, esFilterFields));
            size += categoryResult.getSize();
            productObtainResult.getGoodsObjMap().putAll(categoryResult.getGoodsObjMap());
            // Dropping this category's filter before the next pass keeps each search limited to a
            // single category.
            esFilterFields.remove(esFilterField);
        }
        // 根据goodsid构建searchParam
        List<EsFilterField> esFilterFieldList =  new ArrayList<>();
        // The per-category results are merged into a single goods id "in" filter, so the returned
        // parameters cover the same goods in one query, with a page that holds them all.
        esFilterFieldList.add(new EsFilterField("goodsid", "in", productObtainResult.getGoodsObjMap().keySet().toArray()));
        EsSearchParam esSearchParam = getEsSearchParam(pmmProdObtain, esFilterFieldList);
        esSearchParam.setPageSize(size);
        return esSearchParam;
    }

    /**
     * Each branch builds its parameters and runs searchFromEs. An unmatched mode yields an empty
     * result without any search call.
     */
    private ProductObtainResult obtainFromEs(PmmProdObtain pmmProdObtain) {
        if(AcquisitionModeEnum.CATEGORYS.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            if(pmmProdObtain.isSortInCategory()) {
                return obtainIfSortInCategory(pmmProdObtain);
            }
            return obtainByCategorys(pmmProdObtain);
        } else if (AcquisitionModeEnum.SUPPLIER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return obtainBySupplier(pmmProdObtain);
        } else if (AcquisitionModeEnum.SALES.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return obtainBySales(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return obtainByCustomFilter(pmmProdObtain);
        } else if (AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(pmmProdObtain.getAcquisitionMode())) {
            return obtainByCustomSelect(pmmProdObtain);
        }
        return new ProductObtainResult();
    }

    private ProductObtainResult obtainByCustomSelect(PmmProdObtain pmmProdObtain) {
        EsSearchParam searchParam = getEsSearchParamByCustomSelect(pmmProdObtain);
        return searchFromEs(pmmProdObtain, searchParam);

    }

    /**
     * Limits the search to the hand-picked goods ids. Unlike the other builders, this one adds no
     * platform source filter.
     */
    private EsSearchParam getEsSearchParamByCustomSelect(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        esFilterFields.add(new EsFilterField("goodsid","in",pmmProdObtain.getGoodsIdByCustomSelect().toArray()));
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainByCustomFilter(PmmProdObtain pmmProdObtain) {
        EsSearchParam searchParam = getEsSearchParamByCustomFilter(pmmProdObtain);
        return searchFromEs(pmmProdObtain, searchParam);

    }
    private EsSearchParam getEsSearchParamByCustomFilter(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        List<EsFilterField> customFilterFields = pmmProdObtain.getEsFilterFieldsByCustom();
        esFilterFields.addAll(customFilterFields);
        // With no custom filter, the caller gets a bare parameter object with no platform,
        // mall-status, visibility, sort or page settings, rather than a query limited by platform
        // alone.
        if(customFilterFields.isEmpty()) {
            return new EsSearchParam();
        }
        return getEsSearchParam(pmmProdObtain, esFilterFields);

    }
    private ProductObtainResult obtainBySales(PmmProdObtain pmmProdObtain) {
        return searchFromEs(pmmProdObtain, getEsSearchParamBySales(pmmProdObtain));
    }
    /**
     * Works in two steps: it first asks the sales configuration for aggregation buckets over
     * audited bills, whose keys are goods ids, then limits the goods search to those ids.
     */
    private EsSearchParam getEsSearchParamBySales(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // 查询ES中销量最好的goodsid
        EsResultVo esResultVo = getSalesEsResultVo(pmmProdObtain, new ArrayList<>());
        Map<String, Map<String, Object>> aggsData = esResultVo.getAggsData();
        Map<String, Object> salesAggMap = aggsData.get("salesagg");
        List<Map<String, Object>> buckets = (List<Map<String, Object>>)salesAggMap.get("buckets");
        // When the sales query returns no buckets, no goodsid filter is added, so the search falls
        // back to all goods that pass the platform and shared filters.
        if (!ObjectUtils.isEmpty(buckets)) {
            List<Long> goodsIds = new ArrayList<>(buckets.size());
            for (Map<String, Object> bucket : buckets) {
                // Keys are converted through their string form, so a numeric key and a text key
                // both parse as a Long goods id.
                goodsIds.add(Long.valueOf(String.valueOf(bucket.get("key"))));
            }
            EsFilterField esFilterField = new EsFilterField("goodsid", "in", goodsIds.toArray());
            esFilterFields.add(esFilterField);
        }
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    private ProductObtainResult obtainBySupplier(PmmProdObtain pmmProdObtain) {
        EsSearchParam searchParam = getEsSearchParamBySupplier(pmmProdObtain);
        return searchFromEs(pmmProdObtain, searchParam);
    }

    private EsSearchParam getEsSearchParamBySupplier(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        EsFilterField esFilterField = new EsFilterField("supplierid", "=", new Object[] {pmmProdObtain.getSupplierId()});
        esFilterFields.add(esFilterField);
        return getEsSearchParam(pmmProdObtain, esFilterFields);

    }

    private ProductObtainResult obtainByCategorys(PmmProdObtain pmmProdObtain) {
        EsSearchParam searchParam = getEsSearchParamByCategorys(pmmProdObtain);
        return searchFromEs(pmmProdObtain, searchParam);
    }
    private EsSearchParam getEsSearchParamByCategorys(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // A single "in" filter over all category ids lets ES rank the goods of every category
        // together, unlike the sort-in-category path, which queries each category on its own.
        EsFilterField esFilterField = new EsFilterField("classid", "in", pmmProdObtain.getCategoryIds().toArray());
        esFilterFields.add(esFilterField);
        return getEsSearchParam(pmmProdObtain, esFilterFields);
    }

    /**
     * Keeps goods grouped by category: each category's hits are appended in turn to a
     * LinkedHashMap. A goods id already added by an earlier category keeps its earlier position,
     * while its record is replaced by the later one.
     */
    private ProductObtainResult obtainIfSortInCategory(PmmProdObtain pmmProdObtain) {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        if (StringUtils.isNotBlank(pmmProdObtain.getPlatform())) {
            esFilterFields.add(new EsFilterField("source", "=", new Object[] {pmmProdObtain.getPlatform()}));
        }
        // 循环serch
        ProductObtainResult productObtainResult =  new ProductObtainResult();
        int size = 0;
        for (Long categoryId : pmmProdObtain.getCategoryIds()) {
            EsFilterField esFilterField = new EsFilterField("classid", "=", new Object[] {categoryId});
            esFilterFields.add(esFilterField);
            ProductObtainResult categoryResult = searchFromEs(pmmProdObtain, getEsSearchParam(pmmProdObtain, esFilterFields));
            size += categoryResult.getSize();
            productObtainResult.getGoodsObjMap().putAll(categoryResult.getGoodsObjMap());
            esFilterFields.remove(esFilterField);
        }
        // The size is the sum of per-category counts, not the map's size, so a shared goods item
        // is counted once per category. With 3 and 2 hits sharing one goods item, the size is 5
        // while the map holds 4 entries.
        productObtainResult.setSize(size);
        return productObtainResult;
    }


    private ProductObtainResult searchFromEs(PmmProdObtain pmmProdObtain, EsSearchParam searchParam) {
        // 调用ES  获取商品数据
        ProductObtainResult productObtainResult = new ProductObtainResult();
        // A missing or zero config id falls back to the default goods search configuration.
        Long goodsEsConfigId = (pmmProdObtain.getGoodsEsConfigId() == null || pmmProdObtain.getGoodsEsConfigId() == 0L) ? DEFAULT_ESCONFIGID : pmmProdObtain.getGoodsEsConfigId();
        EsResultVo esResultVo = (EsResultVo)DispatchServiceHelper.invokeBizService("scm", "pbd", "PbdEsSearchService", "search", new Object[] {searchParam,goodsEsConfigId});
        log.info("obtainFromEs:" + productObtainResult);
        List<Map<String, Object>> resultData = esResultVo.getResultData();
        // The LinkedHashMap keeps the ES hit order, which reflects any sort field set by
        // getEsSearchParam. A repeated goods id keeps its first position and its last record.
        Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>(resultData.size());
        Set<String> sourceSet = new HashSet<>(resultData.size());
        for (Map<String, Object> goodsObj : resultData) {
            Long goodsId = Long.valueOf(String.valueOf(goodsObj.get("goodsid")));
            sourceSet.add(String.valueOf(goodsObj.get("source")));
            goodsObjMap.put(goodsId, goodsObj);
        }
        // 以销量排序
        if("sales".equals(pmmProdObtain.getOrderBy())) {
            // 根据goodsid查出来的商品排序
            List<EsFilterField> salesEsFilterFields = new ArrayList<>();
            // Sales ordering is done here rather than in ES: a second query aggregates audited
            // order quantities for exactly the goods ids just found.
            EsFilterField esFilterField = new EsFilterField("ordergoodsid", "in", goodsObjMap.keySet().toArray());
            salesEsFilterFields.add(esFilterField);
            EsResultVo salesEsResultVo = getSalesEsResultVo(pmmProdObtain, salesEsFilterFields);
            Map<String, Map<String,Object>> aggsData = salesEsResultVo.getAggsData();
            Map<String, Object> salesAggMap = aggsData.get("salesagg");
            List<Map<String, Object>> buckets = (List<Map<String, Object>>)salesAggMap.get("buckets");
            if (!ObjectUtils.isEmpty(buckets)) {
                List<Map<String, Object>> goodsObjList = new ArrayList<>(buckets.size());
                int count = 0;
                for (Map<String, Object> bucket : buckets) {
                    // count also advances for buckets without entryQtyAgg, so the limit caps the
                    // buckets examined, not the goods moved into the sorted list; a limit of zero
                    // or less caps nothing.
                    if (pmmProdObtain.getLimit() > 0 && count >= pmmProdObtain.getLimit()) {
                        break;
                    }
                    // 判断bucket的销量
                    Long goodsId = Long.valueOf(String.valueOf(bucket.get("key")));
                    // Only buckets that carry entryQtyAgg move their goods into the list to be
                    // sorted. The aggregated quantity is stored under the key "sales" on the goods
                    // record itself.
                    Map<String, Object> entryQtyAgg = (Map<String, Object>)bucket.get("entryQtyAgg");
                    if(null != entryQtyAgg) {
                        Map<String, Object> goodsMap =  goodsObjMap.remove(goodsId);
                        Double sales = (Double)entryQtyAgg.get("value");
                        goodsMap.put("sales", sales);
                        goodsObjList.add(goodsMap);
                    }
                    count ++;
                }
                // 排好序
                goodsObjList.sort((a,b) -> {
                    // Comparing b to a sorts in descending order, so the best-selling goods come
                    // first.
                    return Double.compare((Double)b.get("sales"), (Double)a.get("sales"));
                });
                // 放入map
                Map<Long, Map<String, Object>> goodsIdGoodsObjSortMap = new LinkedHashMap<>(resultData.size());
                for (Map<String, Object> goodsObj : goodsObjList) {
                    Long goodsId = Long.valueOf(String.valueOf(goodsObj.get("goodsid")));
                    goodsIdGoodsObjSortMap.put(goodsId, goodsObj);
                }
                // Goods without a usable sales bucket, and those past the limit, follow the sorted
                // ones in their original ES order. For example, hits A, B, C with buckets B=5 and
                // A=9 give A, B, C. Hits A, B, C with only a bucket C=2 give C, A, B.
                goodsIdGoodsObjSortMap.putAll(goodsObjMap);
                // 放入结果集
                goodsObjMap = goodsIdGoodsObjSortMap;
            }
        }
        // 获取平台的值
        if(sourceSet.size() == 1) {
            // The platform is set only when every hit shares one source. Mixed sources or no hits
            // leave it unset.
            for (String source : sourceSet) {
                productObtainResult.setPlatform(source);
            }
        }
        // The size counts distinct goods ids, taken after the optional sales reordering.
        productObtainResult.setSize(goodsObjMap.size());
        productObtainResult.setGoodsObjMap(goodsObjMap);
        return productObtainResult;
    }

    /**
     * Appends the mall-status and visibility filters to the caller's own list, so the list passed
     * in is changed and then handed to the search parameters.
     */
    private EsSearchParam getEsSearchParam(PmmProdObtain pmmProdObtain, List<EsFilterField> esFilterFields) {
        EsSearchParam searchParam = new EsSearchParam();
        // 商城状态
        esFilterFields.add(getMallstatusFilter());
        // 可见可售
        esFilterFields.add(getOrgEsFilter());

        // 排序
        if (StringUtils.isNotBlank(pmmProdObtain.getOrderBy()) && !"sales".equals(pmmProdObtain.getOrderBy())) {
            // An orderBy such as price_true sorts on price with flag true. The value "sales" is
            // excluded here because searchFromEs does that ordering itself.
            EsSortField sortField = new EsSortField(pmmProdObtain.getOrderBy().split(SPLIT)[0], Boolean.parseBoolean(pmmProdObtain.getOrderBy().split(SPLIT)[1]));
            searchParam.setEsSortFields(new EsSortField[] { sortField });
        }
        // 查询条件
        searchParam.setEsFilterFields(esFilterFields);
        // 页面从0开始
        searchParam.setPageNum(0);
        // A limit of zero or less falls back to a page of 1000 hits, starting at page 0.
        searchParam.setPageSize(pmmProdObtain.getLimit() <= 0 ? 1000 : pmmProdObtain.getLimit());
        return searchParam;
    }

    private EsFilterField getOrgEsFilter() {
        // Lets through goods marked visible, or goods whose orgids include the organisation of the
        // current request context.
        EsFilterField res = new EsFilterField("isgoodvisible","=",new Object[] {true});
        res.or(new EsFilterField("orgids","in",new Object[] {RequestContext.get().getOrgId()}));
        return res;
    }

    private EsResultVo getSalesEsResultVo(PmmProdObtain pmmProdObtain,
                                          List<EsFilterField> esFilterFields) {
        // Queries the sales configuration for audited bills only, appending the bill-status filter
        // to the caller's list. Callers read the result through its salesagg aggregation buckets.
        // The page size here comes from countRows, not from limit.
        EsSearchParam saleEsSearchParam = new EsSearchParam();
        EsFilterField billStatusFilter = new EsFilterField("billstatus", "=",
                new Object[] { BillStatusEnum.AUDIT.getVal() });
        esFilterFields.add(billStatusFilter);
        saleEsSearchParam.setEsFilterFields(esFilterFields);
        saleEsSearchParam.setPageNum(0);
        saleEsSearchParam.setPageSize(pmmProdObtain.getCountRows());
        // 销量ES配置，未配置时使用默认值
        Long salesEsConfigId = (pmmProdObtain.getSalesEsConfigId() == null || pmmProdObtain.getSalesEsConfigId() == 0L) ? DEFAULT_ESCONFIGID_SALES : pmmProdObtain.getSalesEsConfigId();
        return (EsResultVo)DispatchServiceHelper.invokeBizService("scm", "pbd", "PbdEsSearchService", "search", new Object[] {saleEsSearchParam,salesEsConfigId});
    }

    private EsFilterField getMallstatusFilter() {
        // 商城状态为B或1
        return new EsFilterField("mallstatus","=",new Object[] {"B"})
                .or(new EsFilterField("mallstatus","=",new Object[] {"1"}));
    }
}
