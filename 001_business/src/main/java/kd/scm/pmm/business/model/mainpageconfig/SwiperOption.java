/*
 * Carries the carousel's autoplay flag and delay, which getMalSwiper copies from the record's
 * "isautoplay" and "delay" fields.
 */
package kd.scm.pmm.business.model.mainpageconfig;

/**
 * @Description 商城配置的轮播参数
 *
 */
public class SwiperOption {
    private boolean autoplay;
    private int delay;

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
