/* Stand-in of the host platform's entity type (kd.bos API): fields from the metadata, plus any field set later. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Field;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** fields: name to kind (see standin.Field), or to a map of fields for an entry. */
    @SuppressWarnings("unchecked")
    public DynamicObjectType(String name, Map<String, Object> fields) {
        this.name = name;
        properties.add(new Field("id", "long", null));
        if (fields != null) {
            fields.forEach((field, kind) -> properties.add(kind instanceof Map
                    ? new Field(field, null, new DynamicObjectType(field, (Map<String, Object>) kind))
                    : new Field(field, String.valueOf(kind), null)));
        }
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** The declared field, or null. */
    public synchronized Field field(String fieldName) {
        return (Field) properties.get(fieldName);
    }

    /** A field that no metadata declares: its value is kept as given (an entry when asked as one). */
    public synchronized Field addField(String fieldName, boolean entry) {
        Field field = field(fieldName);
        if (field == null) {
            field = new Field(fieldName, null, entry ? new DynamicObjectType(fieldName, null) : null);
            properties.add(field);
        }
        return field;
    }
}
