/*
 * Holds the settings of a main page as one mutable bean: lists of tab options and navigation menu
 * entries, single section objects such as the swiper, bottom box, logo, login info and user info,
 * plus a few strings and a price flag. Each accessor pair only reads or replaces its field, with
 * no validation, copying or derived state. Callers fill it through the setters and read it back
 * through the getters in any order.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

public class BaseMainPageConfigInfo {

    /**
     * The list setters store the given list reference itself, so later changes the caller makes to
     * that list show through the getter.
     */
    private List<TabOption> tabOption;
    private List<NavMenuData> menuData;
    private MalSwiper malSwiper;
    private BottomBox bottomBox;
    private Logo logo;
    private LoginInfo loginInfo;
    private UserInfo userInfo;

    private String categoryStyle;
    /**
     * This value is kept apart from the browserIconUrl on Logo; neither setter updates the other,
     * so the two values can differ.
     */
    private String browserIconUrl;
    private String errorInfo;

    /**
     * Starts as false until setShowPrice is called, because Java defaults boolean fields to false.
     */
    private boolean showPrice;

    public boolean isShowPrice() {
        return showPrice;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getBrowserIconUrl() {
        return browserIconUrl;
    }

    public void setBrowserIconUrl(String browserIconUrl) {
        this.browserIconUrl = browserIconUrl;
    }

    /**
     * 类目层级样式
     */

    public String getCategoryStyle() {
        return categoryStyle;
    }

    public void setCategoryStyle(String categoryStyle) {
        this.categoryStyle = categoryStyle;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    public List<TabOption> getTabOption() {
        return tabOption;
    }

    public void setTabOption(List<TabOption> tabOption) {
        this.tabOption = tabOption;
    }

    public List<NavMenuData> getMenuData() {
        return menuData;
    }

    public void setMenuData(List<NavMenuData> menuData) {
        this.menuData = menuData;
    }

    public MalSwiper getMalSwiper() {
        return malSwiper;
    }

    public void setMalSwiper(MalSwiper malSwiper) {
        this.malSwiper = malSwiper;
    }

    public BottomBox getBottomBox() {
        return bottomBox;
    }

    public void setBottomBox(BottomBox bottomBox) {
        this.bottomBox = bottomBox;
    }
}
