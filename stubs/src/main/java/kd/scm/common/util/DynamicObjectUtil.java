/* Replacement of the maker's data object utility (kd.scm.common): select fields from the entity's metadata. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Field;
import standin.Meta;

public class DynamicObjectUtil {
    /** The entity's fields other than its entries, comma separated. */
    public static String getSelectfields(String entityName, boolean withEntry) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : Meta.type(entityName).getProperties()) {
            Field field = (Field) property;
            if (field.entryType() == null) {
                fields.add(field.getName());
            }
        }
        return String.join(",", fields);
    }
}
