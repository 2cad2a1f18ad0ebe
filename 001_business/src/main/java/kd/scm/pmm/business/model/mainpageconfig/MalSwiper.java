/*
 * Holds the carousel MainPageConfig.getMalSwiper builds: a banner image URL, autoplay options, and
 * the slides, each with image, link, title, description and colors.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

/**
 * @Description 商城配置的轮播对像
 *
 */
public class MalSwiper {
    String bannerUrl;
    SwiperOption option;
    /**
     * Slides are filled in the carousel record's entry order.
     */
    List<SwiperSlide> swiperSlide;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public SwiperOption getOption() {
        return option;
    }

    public void setOption(SwiperOption option) {
        this.option = option;
    }

    public List<SwiperSlide> getSwiperSlide() {
        return swiperSlide;
    }

    public void setSwiperSlide(List<SwiperSlide> swiperSlide) {
        this.swiperSlide = swiperSlide;
    }
}
