/* Replacement of the maker's data object utility (kd.scm.common): select fields from the entity's metadata. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Field;
import standin.Meta;

public class DynamicObjectUtil {
    /** The entity's fields, comma separated; with entries, their fields as "entry.field" too. */
    public static String getSelectfields(String entityName, boolean withEntry) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : Meta.type(entityName).getProperties()) {
            Field field = (Field) property;
            if (field.entryType() == null) {
                fields.add(field.getName());
            } else if (withEntry) {
                for (IDataEntityProperty entryField : field.entryType().getProperties()) {
                    fields.add(field.getName() + "." + entryField.getName());
                }
            }
        }
        return String.join(",", fields);
    }
}
