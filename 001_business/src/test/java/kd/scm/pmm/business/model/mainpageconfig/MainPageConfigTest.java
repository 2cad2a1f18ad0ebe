/*
 * Checks the home page model built from configuration 1 of the mall test data, which MallData
 * loads before each test. The tests read the logo, navigation menu, carousel, footer and paged
 * floors through MainPageConfig. One test edits the loaded pmm_compconfig object in memory and
 * builds a page from it to see prices hidden and nameless goods dropped. Two helpers find a goods
 * by product id in the second card of the first floor and list the component names of a Floors
 * result.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.business.MallData;

class MainPageConfigTest {

    @BeforeEach
    void load() {
        MallData.load();
    }

    @Test
    void homePageIsBuiltFromItsConfiguration() {
        MainPageConfig page = new MainPageConfig(1L);

        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=img/logo.png", page.getLogo().getImgUrl());
        assertEquals("http://localhost/icon.ico", page.getLogo().getBrowserIconUrl());
        // There are two top-level menu entries; their nesting is checked in
        // navMenuNestsThreeLevelsSortedBySort.
        assertEquals(2, page.getNavMenuDataList().size());
        MalSwiper swiper = page.getMalSwiper();
        assertEquals(3000, swiper.getOption().getDelay());
        // A slide's URL can come out as a search form address carrying a product obtain scheme id,
        // as with slide 0, or as an external address left as configured, as with slide 1.
        assertEquals("http://localhost:8080/ierp/index.html?formId=mal_newsearch_v1&productObtainId=51", swiper.getSwiperSlide().get(0).getUrl());
        assertEquals("http://localhost/sale", swiper.getSwiperSlide().get(1).getUrl());
        BottomBox bottomBox = page.getBottomBox();
        assertEquals("We sell office goods.", bottomBox.getEnterprise().getIntroduce());
        assertEquals("Contact", bottomBox.getLink().get(1).getName());
        Floors floors = page.getFloors(0, 10);
        // The total is 5 while 7 cards come back, and the two moduleTitle cards account for the
        // difference.
        assertEquals(5, floors.getTotal());
        assertEquals("[moduleTitle, GoodsListThree, GoodsListTwo, moduleTitle, GoodsListFour, GoodsListOne, GoodsListFive]",
                components(floors).toString());
        // Card 1 is GoodsListThree. Its data holds categoryGoods as a List of CategoryGoods, read
        // with an unchecked cast, and the goods in it add up to 4.
        List<CategoryGoods> categoryGoods = (List<CategoryGoods>) floors.getCardBodies().get(1).getData().get("categoryGoods");
        assertEquals(4, categoryGoods.stream().mapToInt(c -> c.getGoodsList().size()).sum());
        // The page has its own source value, while each menu entry carries its own, as the next
        // test shows.
        assertEquals("1", page.getSource());
    }

    @Test
    void navMenuNestsThreeLevelsSortedBySort() {
        List<NavMenuData> menu = new MainPageConfig(1L).getNavMenuDataList();

        // Digital precedes Office because it has the lower sort, and children are ordered the same
        // way at each level.
        assertEquals("Digital", menu.get(0).getName());
        assertEquals("2", menu.get(0).getSource());
        NavMenuData office = menu.get(1);
        assertEquals("Paper", office.getChildren().get(0).getName());
        NavMenuData pens = office.getChildren().get(1);
        assertEquals("Ball pens", pens.getChildren().get(0).getName());
        // The tree is three levels deep: Office, its child Pens, and Ball pens, whose level is 3.
        assertEquals(3, pens.getChildren().get(0).getLevel());
        // Each node keeps its own source: Digital has 2, while Pens has 1.
        assertEquals("1", pens.getSource());
    }

    @Test
    void floorsArePagedOverValidComponentsInConfiguredOrder() {
        MainPageConfig page = new MainPageConfig(1L);

        // Paging counts floors, not cards: start 0 with size 3 gives three floors but five cards,
        // and start 3 gives the remaining two floors.
        Floors first = page.getFloors(0, 3);
        assertEquals("[moduleTitle, GoodsListThree, GoodsListTwo, moduleTitle, GoodsListFour]", components(first).toString());
        // Title cards carry their text in data under "title". Index 3 is the title card of the
        // third floor.
        assertEquals("Office floor", first.getCardBodies().get(0).getData().get("title"));
        assertEquals("Digital floor", first.getCardBodies().get(3).getData().get("title"));
        Floors second = page.getFloors(3, 3);
        assertEquals("[GoodsListOne, GoodsListFive]", components(second).toString());
        assertEquals(5, second.getTotal());
    }

    @Test
    void goodsListsDropNamelessGoodsAndShowPricesOnlyWhenConfigured() {
        Goods pen = firstGoods(new MainPageConfig(1L), "1001");
        // With show_price on, the price and supplier come through, for example 3.5 and Supplier 11
        // for product 1001.
        assertEquals(new BigDecimal("3.5"), pen.getShopPrice());
        assertEquals("Supplier 11", pen.getSupplier());

        // The configuration is changed only in memory, without a save, and handed to the
        // constructor that takes a DynamicObject.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "pmm_compconfig");
        config.set("show_price", false);
        MainPageConfig page = new MainPageConfig(config);
        assertNull(firstGoods(page, "1001").getShopPrice());
        // A null result means 1007 is missing from every category of the first goods card, because
        // it is the nameless goods that the list drops.
        assertNull(firstGoods(page, "1007"));
        Map<String, Object> data = page.getFloors(3, 1).getCardBodies().get(0).getData();
        // The fourth floor's GoodsListOne card carries two goods groups and a banner kept as a
        // fastjson JSONObject rather than as a Banner.
        assertEquals(2, ((List<?>) data.get("goodsGroup")).size());
        assertEquals("#FF6600", ((JSONObject) data.get("banner")).getString("subTitleColor"));
    }

    /**
     * Scans every category of the first floor's goods card for the product id, compared as a
     * String, and returns null when none matches.
     */
    private static Goods firstGoods(MainPageConfig page, String productId) {
        List<CategoryGoods> categoryGoods = (List<CategoryGoods>) page.getFloors(0, 1).getCardBodies().get(1).getData().get("categoryGoods");
        for (CategoryGoods category : categoryGoods) {
            for (Goods goods : category.getGoodsList()) {
                if (goods.getProductId().equals(productId)) {
                    return goods;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the card order, so the assertions compare component sequences exactly as the page
     * gives them.
     */
    private static List<String> components(Floors floors) {
        List<String> components = new ArrayList<>();
        floors.getCardBodies().forEach(card -> components.add(card.getComponent()));
        return components;
    }
}
