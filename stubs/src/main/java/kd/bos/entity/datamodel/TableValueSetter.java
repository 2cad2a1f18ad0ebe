/* Stand-in of the host platform's entry row values for a batch of new rows (kd.bos API). */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String key, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(key, value);
    }

    /** The values per row, in row order. */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
