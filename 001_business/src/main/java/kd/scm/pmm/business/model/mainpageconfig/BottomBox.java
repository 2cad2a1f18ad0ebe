/*
 * Pairs one Enterprise with a list of Link entries. The setters store the references given and the
 * getters return them unchanged, so either may be null until set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

/**
 * Page footer: enterprise introduction and links.
 */
public class BottomBox {
    private Enterprise enterprise;
    private List<Link> link;

    public Enterprise getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Enterprise enterprise) {
        this.enterprise = enterprise;
    }

    public List<Link> getLink() {
        return link;
    }

    public void setLink(List<Link> link) {
        this.link = link;
    }
}
