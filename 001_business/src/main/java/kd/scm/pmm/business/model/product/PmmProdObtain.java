/*
 * Reads one product obtain scheme by id in the constructor and keeps its settings for the obtain
 * service and its plug-ins. The settings are the acquisition mode, platform, category ids,
 * supplier, ordering, limit and row count, the two search configuration ids, the hand-picked goods
 * ids, the custom search filters and the plug-in class name. If no scheme is found, the
 * constructor returns early: strings and Long ids stay null, the numbers stay 0, the flag stays
 * false and every list stays empty. Filter conditions are parsed from JSON into EsFilterField
 * objects during construction, while the plug-in class is only instantiated when getPlugin is
 * called.
 */
package kd.scm.pmm.business.model.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.es.storage.EsFilterField;

/**
 * The stored product obtain scheme (pmm_productobtain), read once. A missing scheme obtains nothing.
 */
public class PmmProdObtain {
    private static final String PMM_PRODUCTOBTAIN = "pmm_productobtain";

    private String acquisitionMode;
    private String platform;
    private final List<Long> categoryIds = new ArrayList<>();
    private Long supplierId;
    /**
     * A field and a flag, e.g. "price_true", or "sales".
     */
    private String orderBy;
    private int limit;
    private int countRows;
    private boolean sortInCategory;
    private Long goodsEsConfigId;
    private Long salesEsConfigId;
    private final List<Long> goodsIdByCustomSelect = new ArrayList<>();
    private final List<EsFilterField> esFilterFieldsByCustom = new ArrayList<>();
    private String plugin;

    public PmmProdObtain(Long id) {
        // Every field below comes from this one DynamicObject. The tests save a changed scheme and
        // then build a new PmmProdObtain to see the change.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(id, PMM_PRODUCTOBTAIN);
        if (scheme == null) {
            return;
        }
        acquisitionMode = scheme.getString("acquisition_mode");
        platform = scheme.getString("platform");
        // Each category entry adds one id, in entry order, and duplicate entries are not merged.
        for (DynamicObject categoryEntry : scheme.getDynamicObjectCollection("categoryentry")) {
            categoryIds.add(categoryEntry.getLong("category.id"));
        }
        supplierId = scheme.getLong("supplier.id");
        orderBy = scheme.getString("orderby");
        // Both values are read as ints. The tests show that a limit of 0 or less means no limit to
        // the obtain service.
        limit = scheme.getInt("limit");
        countRows = scheme.getInt("countrows");
        sortInCategory = scheme.getBoolean("sortincategory");
        goodsEsConfigId = scheme.getLong("goodsesconfig");
        salesEsConfigId = scheme.getLong("salesesconfig");
        // The hand-picked goods keep their entry order.
        for (DynamicObject goodsEntry : scheme.getDynamicObjectCollection("entryentity")) {
            goodsIdByCustomSelect.add(goodsEntry.getLong("goods.id"));
        }
        String filterCondition = scheme.getString("filtercondition");
        // The JSON is read as an object whose filterRow array holds rows with fieldName,
        // compareType and value. A null map or a missing filterRow gives no filters, and so does
        // an empty array, as one test shows.
        if (StringUtils.isNotBlank(filterCondition)) {
            Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
            List<Map<String, Object>> filterRows = filterMap == null ? null : (List<Map<String, Object>>) filterMap.get("filterRow");
            for (Map<String, Object> filterRow : filterRows == null ? Collections.<Map<String, Object>>emptyList() : filterRows) {
                Object value = filterRow.get("value");
                // A list value becomes an array of its elements, while any other value, null
                // included, becomes a one-element array. For example, [10,20] gives {10,20} and 5
                // gives {5}.
                Object[] values = value instanceof List ? ((List<?>) value).toArray() : new Object[] {value};
                // String.valueOf turns a missing fieldName or compareType into the text "null"
                // instead of throwing an exception.
                esFilterFieldsByCustom.add(new EsFilterField(String.valueOf(filterRow.get("fieldName")), String.valueOf(filterRow.get("compareType")), values));
            }
        }
        // Only the class name is kept here; getPlugin turns it into an object.
        plugin = scheme.getString("plugin");
    }

    public String getAcquisitionMode() {
        return acquisitionMode;
    }

    public String getPlatform() {
        return platform;
    }

    public List<Long> getCategoryIds() {
        return categoryIds;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public int getCountRows() {
        return countRows;
    }

    public boolean isSortInCategory() {
        return sortInCategory;
    }

    public Long getGoodsEsConfigId() {
        return goodsEsConfigId;
    }

    public Long getSalesEsConfigId() {
        return salesEsConfigId;
    }

    public List<Long> getGoodsIdByCustomSelect() {
        return goodsIdByCustomSelect;
    }

    /**
     * A new list on each call: the search adds its own conditions to it.
     */
    public List<EsFilterField> getEsFilterFieldsByCustom() {
        return new ArrayList<>(esFilterFieldsByCustom);
    }

    /**
     * A new instance of the scheme's plug-in class.
     */
    public PmmProdObtainPlugin getPlugin() {
        try {
            // A new instance is made on every call. A null or unknown name, a class without a
            // usable no-argument constructor, or a class that is not a PmmProdObtainPlugin all end
            // in the KDBizException below.
            return (PmmProdObtainPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The localized message receives the configured class name through its %s.
            throw new KDBizException(String.format(ResManager.loadKDString("商品获取插件%s无法创建。", "PmmProdObtain_0", "scm-pmm-business"), plugin));
        }
    }
}
