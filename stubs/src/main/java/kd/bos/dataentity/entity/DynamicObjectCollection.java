/* Stand-in of the host platform's entry rows (kd.bos API). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Adds a new row, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = type.createInstance();
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
