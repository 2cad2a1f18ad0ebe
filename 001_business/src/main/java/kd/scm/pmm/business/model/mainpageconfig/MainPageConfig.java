/*
 * Builds the data for a mall home page from one "pmm_compconfig" record: logo, category navigation
 * tree, carousel, footer, and paged floor cards. Both constructors capture the current user's
 * theme color and the record, then index its component entries by component object number and by
 * id. Every getter reads those indexes, loads the component record it needs from the cache, turns
 * picture paths into full URLs and replaces "themeColor" markers with the user's color. Floor
 * cards that show products fetch goods through the product-obtain service and group them by
 * category with getCategoryGoods.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

public class MainPageConfig {


    /**
     * Shared logger for this class.
     */
    private static final Log log = LogFactory.getLog(MainPageConfig.class.getName());

    /**
     * Marker value a configured color field may hold; getColor and getCardOption replace it with
     * the user's theme color.
     */
    private static final String THEME_COLOR = "themeColor";

    /**
     * The configuration record: "entryentity" lists its components, "categoryentry" drives the
     * navigation menu, and "goodsclass" and "show_price" are read directly.
     */
    private final DynamicObject dyn;

    /**
     * Component object number (for example "pmm_logo") to component id; if several components
     * share a number, whichever is put last wins, so single-instance getters see only one of them.
     */
    private Map<String, Long> componentNameToIdMap;

    /**
     * Keyed by the raw id object so getFloors can look up entry values from entry.get without
     * conversion; it keeps one name per component, so all floor components stay distinguishable
     * here.
     */
    private Map<Object , String> idToComponentNameMap;

    private final String userThemeColor;

    public MainPageConfig(Long id) {
        // Read once per instance; if the theme map has no "color", String.valueOf stores the text
        // "null".
        this.userThemeColor = String.valueOf(UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get("color"));
        this.dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pmm_compconfig");
        initComponentNameIdMap();
    }

    public MainPageConfig(DynamicObject dyn) {
        this.userThemeColor = String.valueOf(UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get("color"));
        this.dyn = dyn;
        initComponentNameIdMap();
    }

    /**
     * Collects every entry's component id, loads all components in one cached batch, and fills
     * both indexes; constructors call it before any getter, since every getter depends on these
     * maps.
     */
    private void initComponentNameIdMap(){

        this.componentNameToIdMap = new HashMap<>(16);
        this.idToComponentNameMap = new HashMap<>(16);
        DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");

        List<Long> componentIds = new ArrayList<>();

        for (DynamicObject entry : entryCol) {
            componentIds.add(entry.getLong("component.id"));
        }
        final Map<Object, DynamicObject> componentDynMap = BusinessDataServiceHelper.loadFromCache(componentIds.toArray(), "pmm_component");
        componentDynMap.forEach((id, componentDyn)->{
            this.componentNameToIdMap.put(componentDyn.getString("group.compobject.number"), componentDyn.getLong("id"));
            this.idToComponentNameMap.put(componentDyn.get("id"), componentDyn.getString("group.compobject.number"));
        });
    }

    /**
     * Returns an empty Logo when the config has no "pmm_logo" component or its record does not
     * load; both image fields pass through getPictureUrl.
     */
    public Logo getLogo() {
        Logo logo = new Logo();
        Long logoId = componentNameToIdMap.get("pmm_logo");
        if (logoId != null) {
            DynamicObject logoDyn = BusinessDataServiceHelper.loadSingleFromCache(logoId, "pmm_logo");
            if (logoDyn != null) {
                logo.setImgUrl(getPictureUrl(logoDyn.getString("picture")));
                logo.setBrowserIconUrl(getPictureUrl(logoDyn.getString("tabimg")));
            }
        }
        return logo;
    }

    /**
     * Turns the flat category entries into a tree of up to three levels. Only level 1 and 2 nodes
     * are registered as parents, and a node attaches only if its parent came earlier in the entry
     * list. Example: entries A (level 1), B (level 2, parent A), C (level 3, parent B) give A→B→C;
     * if B came before A, B would never be attached to A and would not appear in the result.
     */
    public List<NavMenuData> getNavMenuDataList() {
        DynamicObjectCollection categoryEntryCol = dyn.getDynamicObjectCollection("categoryentry");
        Map<String, String> standardSourceMap = new HashMap<>();
        // Initial capacity is four times the entry count, for example 40 for 10 entries.
        Map<String, NavMenuData> navMenuDataMap = new HashMap<>(categoryEntryCol.size()<<2);
        for (DynamicObject categoryEntry : categoryEntryCol) {
            String parentId = categoryEntry.getString("category.parent.id");
            String id = categoryEntry.getString("category.id");
            String categoryNumber = categoryEntry.getString("category.number");
            int level = categoryEntry.getInt("category.level");
            int sort = categoryEntry.getInt("sort");
            String longNumber = categoryEntry.getString("category.longnumber");
            String name = categoryEntry.getString("category.name");
            NavMenuData navMenuData = new NavMenuData();
            navMenuData.setNumber(categoryNumber);
            navMenuData.setLevel(level);
            navMenuData.setLongNumber(longNumber);
            navMenuData.setSort(sort);
            navMenuData.setName(name);
            navMenuData.setId(id);

            String standardId = categoryEntry.getString("category.standard.id");
            // Caches the source per category standard so EcApiUtil.getSource runs once per
            // standard; a blank result is not treated as cached and is looked up again next time.
            String source = standardSourceMap.get(standardId);
            if (StringUtils.isBlank(source)) {
                source = EcApiUtil.getSource(standardId);
                standardSourceMap.put(standardId, source);
            }
            navMenuData.setSource(source);
            navMenuData.setParentid(parentId);

            // Level 3 and deeper nodes are never stored, so they can be children but never
            // parents.
            if (level <= 2) {
                navMenuDataMap.put(id, navMenuData);
            }

            // The parent must already be in the map, which depends on the parent's entry coming
            // first.
            NavMenuData parentMenuData = navMenuDataMap.get(parentId);
            if (parentMenuData != null) {
                List<NavMenuData> children = parentMenuData.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    parentMenuData.setChildren(children);
                }
                children.add(navMenuData);
            }
        }

        List<NavMenuData> navMenuDatas = new ArrayList<>(navMenuDataMap.size());
        navMenuDataMap.forEach((entryId, navMenuData)->{
            // Only level-1 nodes become roots; their direct children are sorted here, while deeper
            // child lists keep entry order.
            if(navMenuData.getLevel() == 1) {
                navMenuDatas.add(navMenuData);
                if (navMenuData.getChildren() != null) {
                    Collections.sort(navMenuData.getChildren());
                }
            }
        });
        Collections.sort(navMenuDatas);

        return navMenuDatas;
    }

    public String getSource() {
        return dyn.getString("goodsclass");
    }

    /**
     * Without a "pmm_carousel" component, the returned MalSwiper keeps a null banner, option and
     * slide list.
     */
    public MalSwiper getMalSwiper() {
        MalSwiper malSwiper = new MalSwiper();
        Long carouselId = componentNameToIdMap.get("pmm_carousel");
        if (carouselId != null) {
            DynamicObject malSwiperDyn = BusinessDataServiceHelper.loadSingleFromCache(carouselId, "pmm_carousel");
            malSwiper.setBannerUrl(getPictureUrl(malSwiperDyn.getString("banner")));
            List<SwiperSlide> swiperSlides = new ArrayList<>();
            malSwiper.setSwiperSlide(swiperSlides);
            SwiperOption swiperOption = new SwiperOption();
            swiperOption.setAutoplay(malSwiperDyn.getBoolean("isautoplay"));
            swiperOption.setDelay(malSwiperDyn.getInt("delay"));
            malSwiper.setOption(swiperOption);
            DynamicObjectCollection malSwiperEntryCol = malSwiperDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject malSwiperEntry : malSwiperEntryCol) {
                SwiperSlide swiperSlide = new SwiperSlide();
                swiperSlide.setImgSrc(getPictureUrl( malSwiperEntry.getString("picture")));
                // A product-obtain scheme on the entry takes priority over its plain "url"; the
                // scheme id becomes a search-page link.
                String productObtainId = malSwiperEntry.getString("entry_product_obtain.id");
                if(StringUtils.isNotBlank(productObtainId)){
                    swiperSlide.setUrl(getProdObtainToSearchUrl(productObtainId));
                }else{
                    swiperSlide.setUrl(malSwiperEntry.getString("url"));
                }
                swiperSlide.setTitle(malSwiperEntry.getString("pic_title"));
                swiperSlide.setDesc(malSwiperEntry.getString("pic_desc"));
                swiperSlide.setTitleColor(getColor(malSwiperEntry.getString("font_color")));
                swiperSlide.setDescColor(getColor(malSwiperEntry.getString("desc_color")));
                swiperSlides.add(swiperSlide);
            }
        }
        return malSwiper;
    }

    /**
     * 获取页面底部信息（企业简介与链接）
     *
     */
    public BottomBox getBottomBox() {
        // The link list is set only when the "pmm_link" record loads; otherwise it stays null
        // rather than empty.
        BottomBox bottomBox = new BottomBox();

        bottomBox.setEnterprise(getEnterprise());

        DynamicObject pmmLinkDyn = BusinessDataServiceHelper.loadSingleFromCache(componentNameToIdMap.get("pmm_link"), "pmm_link");
        if (pmmLinkDyn != null) {
            List<Link> links = new ArrayList<>();
            DynamicObjectCollection entryentity = pmmLinkDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                Link link = new Link();
                link.setName(entry.getString("title"));
                link.setUrl(entry.getString("url"));
                links.add(link);
            }
            bottomBox.setLink(links);
        }

        return bottomBox;
    }


    /**
     * 获取企业简介
     *
     */
    private Enterprise getEnterprise() {
        Enterprise enterprise = new Enterprise();
        // Only the first enterprise entry's "information" text is used as the introduction.
        DynamicObject enterpriseDyn = BusinessDataServiceHelper.loadSingleFromCache(componentNameToIdMap.get("pmm_enterprise"), "pmm_enterprise");
        if (enterpriseDyn != null) {
            DynamicObjectCollection entryentityCol = enterpriseDyn.getDynamicObjectCollection("entryentity");
            if (!entryentityCol.isEmpty()) {
                enterprise.setIntroduce(entryentityCol.get(0).getString("information"));
            }
        }
        return enterprise;
    }




    /**
     * 获取商城首页楼层信息
     */
    public Floors getFloors(int start, int size) {

        // start and size page over individual floor components in config entry order, not over
        // floors; only components whose validity window covers the current time are counted.
        Floors floors = new Floors();

        DynamicObjectCollection entryCol = this.dyn.getDynamicObjectCollection("entryentity");

        // Entry order is kept so floors and their components render in the configured order.
        List<Object> componentIdList = new ArrayList<>();
        for (DynamicObject entry : entryCol) {
            if("pmm_floor".equals(idToComponentNameMap.get(entry.get("component.id")))) {
                componentIdList.add(entry.get("component.id"));
            }
        }
        //获取当前时间
        Date now = TimeServiceHelper.now();
        //获取有效的楼层,筛选条件为：有效时间开始小于等于当前时间，且有效时间结束大于等于当前时间
        QFilter validDateRangeFilter =
                new QFilter("valid_date_start","<=", now).and("valid_date_end", ">=", now);
        // Components outside their validity window are absent from this map and are skipped in the
        // loop below.
        final Map<Object, DynamicObject> floorDynMap = BusinessDataServiceHelper.loadFromCache("pmm_floor", new QFilter[] {
                new QFilter("id", "in", componentIdList).and(validDateRangeFilter)});

        // Total is the number of currently valid floor components, matching the unit that start
        // and size count.
        floors.setTotal(floorDynMap.size());

        //挂载楼层标题元素的组件id
        Set<Long> floorFirstComponentIdSet = new HashSet<>(componentIdList.size());
        //缓存楼层标识id对应的元素对象
        Map<Long, List<CardBody>> floorIdCardBodyMap = new LinkedHashMap<>(size);

        // 0 means no floor seen yet; it holds the floor (group) of the previous valid component so
        // the first component of each run gets a title card.
        long currentFloorId = 0;
        int current = 0;
        int end = start + size;

        // Floor-start marking runs before the paging check, so a floor's first component is known
        // even when it falls outside the page.
        for (Object componentId : componentIdList) {
            DynamicObject componentDyn = floorDynMap.get(componentId);

            if (componentDyn == null) {
                continue;
            }

            long floorId = componentDyn.getLong("group.id");

            /**
             * 判断是否为当前楼层的的首个元素，首个元素需要添加标题元素
             */
            if (currentFloorId != floorId) {
                floorFirstComponentIdSet.add(componentDyn.getLong("id"));
                currentFloorId = floorId;
            }

            /**
             * 对结果进行分页，只有当前楼层是需要显示的楼层才进行处理
             */
            if (current >= start) {
                if (current < end) {
                    current++;
                } else {
                    continue;
                }
            } else {
                current++;
                continue;
            }

            CardBody cardBody = new CardBody();
            String showWay = componentDyn.getString("show_way");
            Long productObtainId = componentDyn.getLong("product_obtain.id");
            cardBody.setComponent(showWay);
            cardBody.setId(componentId.toString());

            Map<String, Object> data =  new HashMap<>();
            // Each show style fills different data keys; GOODS_LIST_FOUR shows stores without
            // fetching products, the others call the product-obtain service once per card, and an
            // unknown style leaves data empty.
            if(ComponentType.GOODS_LIST_THREE.getVal().equals(showWay)) {
                final ProductObtainResult acquisitionResult = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                final List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice() );
                data.put("categoryGoods", categoryGoods);
                data.put("cardOption", getCardOption(componentDyn));
            } else if(ComponentType.GOODS_LIST_TWO.getVal().equals(showWay)) {
                final ProductObtainResult acquisitionResult = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("cardTitle", getCardTitle(componentDyn));
                data.put("categoryGoods", getCategoryGoods(acquisitionResult, showPrice() ));
            } else if(ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)) {
                data.put("cardTitle", getCardTitle(componentDyn));
                data.put("storeList", getStores(componentDyn));
            } else if(ComponentType.GOODS_LIST_ONE.getVal().equals(showWay)) {
                final ProductObtainResult acquisitionResult = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("goodsGroup", getGoodsGroup(acquisitionResult));
                data.put("cardOption", getCardOption(componentDyn));
                final List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice());
                data.put("banner", JSON.toJSON(getBanner(componentDyn, categoryGoods)));
            } else if (ComponentType.GOODS_LIST_FIVE.getVal().equals(showWay)) {
                final ProductObtainResult acquisitionResult = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class).obtain(new PmmProdObtain(productObtainId));
                data.put("cardOption", getCardOption(componentDyn));
                final List<CategoryGoods> categoryGoods = getCategoryGoods(acquisitionResult, showPrice());
                data.put("categoryGoods", categoryGoods);
                data.put("banner", JSON.toJSON(getBanner(componentDyn, categoryGoods)));
            }

            cardBody.setData(data);
            // Cards are grouped by floor id in first-seen order; a floor that reappears later in
            // the entry list has its cards appended to its first group.
            List<CardBody> cardBodyList = floorIdCardBodyMap.getOrDefault(floorId, new ArrayList<>());
            cardBodyList.add(cardBody);
            floorIdCardBodyMap.put(floorId, cardBodyList);
        }

        List<CardBody> cardBodies = new ArrayList<>();
        for (Map.Entry<Long, List<CardBody>> cardBodyEntry : floorIdCardBodyMap.entrySet()) {
            // The card id was written from the component id, so parsing it back identifies the
            // group's first component.
            Long cardBodyId = Long.valueOf(cardBodyEntry.getValue().get(0).getId());
            /**
             * 此处添加模块标题组件
             */
            if (floorFirstComponentIdSet.contains(cardBodyId)) {
                CardBody titleCardBody = new CardBody();
                titleCardBody.setComponent(ComponentType.MODULE_TITLE.getVal());
                Map<String, Object> data =  new HashMap<>();
                // The title text is the floor group's name read from that first component record.
                data.put("title", floorDynMap.get(cardBodyId).getString("group.name"));
                titleCardBody.setData(data);
                cardBodies.add(titleCardBody);
            }
            cardBodies.addAll(cardBodyEntry.getValue());

        }

        floors.setCardBodies(cardBodies);
        return floors;
    }

    /**
     * Text and colors come from the component's first entry only; categories are one per
     * CategoryGoods, in the order of the given list.
     */
    private Banner getBanner(DynamicObject componentDyn, List<CategoryGoods> categoryGoodsList) {
        Banner banner = new Banner();
        DynamicObjectCollection entryentityCol = componentDyn.getDynamicObjectCollection("entryentity");
        if (!entryentityCol.isEmpty()) {
            banner.setTitle(entryentityCol.get(0).getString("pic_title"));
            banner.setSubTitle(entryentityCol.get(0).getString("pic_desc"));
            banner.setTitleColor(getColor(entryentityCol.get(0).getString("font_color")));
            banner.setSubTitleColor(getColor(entryentityCol.get(0).getString("desc_color")));
            banner.setTagColor(getColor(entryentityCol.get(0).getString("tag_color")));
        }
        List<Category> categories = new ArrayList<>(categoryGoodsList.size());
        categoryGoodsList.forEach(categoryGoods -> {
            categories.add(categoryGoods.getCategory());
        });
        banner.setCategories(categories);
        return banner;
    }

    /**
     * Flat list of goods with a non-blank name, in the iteration order of the result's goods map.
     */
    private List<Goods> getGoodsGroup(ProductObtainResult acquisitionResult) {
        List<Goods> goodsGroup = new ArrayList<>(acquisitionResult.getGoodsObjMap().size());
        for (Map.Entry<Long, Map<String, Object>> goodsEntry : acquisitionResult.getGoodsObjMap().entrySet()) {
            if (checkGoodsInfoValid(goodsEntry.getValue())) {
                Goods goods = getGoods(goodsEntry.getValue(), showPrice());
                goodsGroup.add(goods);
            }
        }
        return goodsGroup;
    }

    /**
     * One store card per component entry; storeId is the entry row id, and a product-obtain scheme
     * on the entry overrides its plain URL.
     */
    private List<Store> getStores(DynamicObject componentDyn) {
        DynamicObjectCollection componentEntryCol = componentDyn.getDynamicObjectCollection("entryentity");
        List<Store> storeList = new ArrayList<>(componentEntryCol.size());
        for (DynamicObject componentEntry : componentEntryCol) {
            final Store store = new Store();
            store.setCardTitle(componentEntry.getString("pic_title"));
            String fontColor = getColor(componentEntry.getString("font_color"));

            store.setCardTitleColor(fontColor);
            String descriptionColor = getColor(componentEntry.getString("desc_color"));
            store.setDescriptionColor(descriptionColor);
            store.setDescription(componentEntry.getString("pic_desc"));
            store.setStoreId(componentEntry.getString("id"));
            store.setStoreImgPath(getPictureUrl(componentEntry.getString("picture")));

            String productObtainId = componentEntry.getString("entry_product_obtain.id");
            if(StringUtils.isNotBlank(productObtainId)){
                store.setUrl(getProdObtainToSearchUrl(productObtainId));
            }else{
                store.setUrl( componentEntry.getString("url"));
            }

            storeList.add(store);
        }
        return storeList;
    }

    /**
     * Any value other than the marker, null included, is returned unchanged.
     */
    private String getColor(String colorStr) {
        if(THEME_COLOR.equals(colorStr)) {
            return userThemeColor;
        }
        return colorStr;
    }

    /**
     * Null or empty input is returned as is; any value containing "http" counts as a full URL, and
     * anything else is expanded by UrlService.getImageFullUrl.
     */
    private static String getPictureUrl(String pictureUrl) {
        if (StringUtils.isEmpty(pictureUrl)) {
            return pictureUrl;
        }
        if (!pictureUrl.contains("http") && !pictureUrl.contains("https")) {
            return  UrlService.getImageFullUrl(pictureUrl);
        }
        return pictureUrl;
    }

    private String getCardTitle(DynamicObject componentDyn) {
        return componentDyn.getString("name");
    }

    /**
     * Groups valid goods by their "classid" value and builds one CategoryGoods per group. Example:
     * goods 11 and 12 with classid 5 and good 13 with classid 7 give two groups, ids "5" and "7".
     * Group order follows HashMap iteration, so it is not fixed.
     */
    public static List<CategoryGoods> getCategoryGoods(ProductObtainResult acquisitionResult, boolean showPrice) {
        final Map<Object ,List<Goods>> categoryToGoodsListMap = new HashMap<>(acquisitionResult.getGoodsObjMap().size());
        for (Map.Entry<Long, Map<String, Object>> goodsEntry : acquisitionResult.getGoodsObjMap().entrySet()) {
            if (checkGoodsInfoValid(goodsEntry.getValue())) {
                final Object categoryId = goodsEntry.getValue().get("classid");
                // getOrDefault creates the list on first sight of a category, and the put stores
                // it so later goods of that category reuse it.
                List<Goods> goodsList = categoryToGoodsListMap.getOrDefault(categoryId, new ArrayList<>());
                categoryToGoodsListMap.put(categoryId,goodsList);
                Goods goods = getGoods(goodsEntry.getValue(), showPrice);
                goodsList.add(goods);
            }

        }

        final List<CategoryGoods> categoryGoodsList = new ArrayList<>(categoryToGoodsListMap.size());
        for (Map.Entry<Object ,List<Goods>> categoryToGoodsListEntry : categoryToGoodsListMap.entrySet()) {
            CategoryGoods categoryGoods = new CategoryGoods();
            List<Goods> goodsList = categoryToGoodsListEntry.getValue();
            if (!goodsList.isEmpty()) {
                categoryGoods.setId(String.valueOf(categoryToGoodsListEntry.getKey()));
                categoryGoods.setGoodsList(goodsList);
                // Category details come from the group's first good, found again by parsing its
                // goodsid back to the Long map key, so goodsid must match the key.
                categoryGoods.setCategory(getCategory(acquisitionResult.getGoodsObjMap().get(Long.valueOf(goodsList.get(0).getProductId()))));
                categoryGoodsList.add(categoryGoods);
            }
        }
        return categoryGoodsList;
    }

    /**
     * Reads the theme color again from the user service instead of using userThemeColor;
     * everything except the title and more-link depends on the first entry.
     */
    private CardOption getCardOption(DynamicObject componentDyn) {

        CardOption cardOption = new CardOption();

        DynamicObjectCollection componentEntryCol = componentDyn.getDynamicObjectCollection("entryentity");

        final Object color = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId()).get("color");

        /**
         * 只取首个分录
         */
        if (!componentEntryCol.isEmpty()) {
            cardOption.setLeftImg(getPictureUrl(componentEntryCol.get(0).getString("picture")));

            // The "more" link uses the component-level scheme and is built without a blank check,
            // unlike the entry URL below.
            String productObtainId = componentDyn.getString("product_obtain.id");
            cardOption.setMoreUrl(getProdObtainToSearchUrl(productObtainId));

            /** 跳转url优先级处理：
             * 有获客方案 > 外链跳转地址
             * */
            String entryProductObtainId = componentEntryCol.get(0).getString("entry_product_obtain.id");

            String fontColor = componentEntryCol.get(0).getString("font_color");

            if(THEME_COLOR.equals(fontColor)) {
                fontColor = String.valueOf(color);
            }
            cardOption.setFontColor(fontColor);

            if(StringUtils.isNotBlank(entryProductObtainId)){
                cardOption.setUrl(getProdObtainToSearchUrl(entryProductObtainId));
            } else {
                cardOption.setUrl(componentEntryCol.get(0).getString("url"));
            }

            cardOption.setTitle(componentDyn.getString("name"));

        }

        return cardOption;
    }

    /**
     * Links to the search form with the scheme id as a query parameter, appended without encoding.
     */
    private String getProdObtainToSearchUrl(String productObtainId){
        String domainContextUrl = UrlService.getDomainContextUrl();
        return domainContextUrl + "/index.html?formId=mal_newsearch_v1&productObtainId=" + productObtainId;
    }
    /**
     * Level is the count of dot-separated parts of "classlongnumber", for example "01.02.03" gives
     * 3; missing values become the text "null", which gives level 1.
     */
    private static Category getCategory(Map<String, Object> goodsInfoFromEs) {
        Category res = new Category();
        res.setId(String.valueOf(goodsInfoFromEs.get("classid")));

        String classLongnumber = String.valueOf(goodsInfoFromEs.get("classlongnumber"));
        res.setLevel(classLongnumber.split("\\.").length);
        res.setLongNumber(classLongnumber);
        res.setName(String.valueOf(goodsInfoFromEs.get("classname")));
        res.setNumber(String.valueOf(goodsInfoFromEs.get("classnumber")));
        res.setSource(String.valueOf(goodsInfoFromEs.get("source")));
        return res;
    }

    /**
     * "goodsid", "number", "source" and "name" are dereferenced directly, so each must be present.
     * The price is set only when showPrice is true, and a missing price becomes zero.
     */
    private static Goods getGoods(Map<String, Object> goodsInfoFromEs, boolean showPrice) {
        Goods goods = new Goods();

        goods.setProductId(goodsInfoFromEs.get("goodsid").toString());
        goods.setProductnumber(goodsInfoFromEs.get("number").toString());
        goods.setSource(goodsInfoFromEs.get("source").toString());
        goods.setProductName(goodsInfoFromEs.get("name").toString());
        if(showPrice){
            if(goodsInfoFromEs.get("price")!=null){
                goods.setShopPrice(new BigDecimal(goodsInfoFromEs.get("price").toString()));
            }
            else{
                goods.setShopPrice(BigDecimal.ZERO);
            }
        }

        goods.setProductImgPath(getPictureUrl(Objects.toString(goodsInfoFromEs.get("thumbnail"), null)));
        // Self-operated goods show their supplier name; goods from other platforms show the
        // platform's source name.
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getSource())) {
            goods.setSupplier(String.valueOf(goodsInfoFromEs.get("suppliername")));
        } else {
            goods.setSupplier(String.valueOf(goodsInfoFromEs.get("source_name")));
        }

        // Contract is always a one-element array holding the central purchase type name.
        goods.setContract(new String[]{String.valueOf(goodsInfoFromEs.get("centralpurtype_name"))});
        return goods;
    }

    /**
     * The only rule is a non-blank "name"; goods without one are left out of every list built
     * here.
     */
    private static boolean checkGoodsInfoValid(Map<String, Object> goodsInfoFromEs) {

        Object name = goodsInfoFromEs.get("name");

        if(StringUtils.isBlank(name)) {
            return false;
        }

        return true;
    }

    /**
     * Read from the config's "show_price" flag on each call.
     */
    public boolean showPrice() {
        return this.dyn.getBoolean("show_price");
    }
    }
