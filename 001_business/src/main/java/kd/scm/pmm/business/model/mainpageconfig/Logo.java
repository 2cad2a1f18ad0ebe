/*
 * Holds two strings, an image URL and a browser icon URL, and each is stored and returned exactly
 * as given.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public class Logo {
    private String imgUrl;

    private String browserIconUrl;

    public String getBrowserIconUrl() {
        return browserIconUrl;
    }

    public void setBrowserIconUrl(String browserIconUrl) {
        this.browserIconUrl = browserIconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
