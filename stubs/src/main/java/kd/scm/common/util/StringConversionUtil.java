/* Replacement of the maker's string conversion utility (kd.scm.common). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringConversionUtil {
    /** The items of a comma-separated list ("1,2" or "[1, 2]"), trimmed, without empty ones. */
    public static List<String> conversion(String text) {
        List<String> items = new ArrayList<>();
        for (String item : text.replaceAll("[\\[\\]\"]", "").split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
