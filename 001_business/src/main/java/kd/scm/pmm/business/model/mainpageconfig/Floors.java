/*
 * Groups a list of card bodies with a total count and an error string as a plain bean.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

public class Floors {

    List<CardBody> cardBodies;

    /**
     * This count is set separately from cardBodies, so it need not equal the size of that list.
     */
    int total;

    String errorInfo;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<CardBody> getCardBodies() {
        return cardBodies;
    }

    public void setCardBodies(List<CardBody> cardBodies) {
        this.cardBodies = cardBodies;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
