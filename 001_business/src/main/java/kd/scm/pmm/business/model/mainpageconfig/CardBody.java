package kd.scm.pmm.business.model.mainpageconfig;

import java.util.Map;

/**
 * One floor card; component is the show way, data holds the card's content.
 */
public class CardBody {
    private String component;
    private String id;
    private Map<String, Object> data;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
