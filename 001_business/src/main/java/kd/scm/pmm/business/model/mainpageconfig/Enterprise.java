/*
 * Carries one introduce string, which is read and replaced only through its getter and setter.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public class Enterprise {
    private String introduce;

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }
}
