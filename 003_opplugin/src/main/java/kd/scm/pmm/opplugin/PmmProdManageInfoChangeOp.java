/*
 * Turns an info-change operation on goods into a staged goods-change bill. Each goods is compared
 * with its stored copy in pmm_prodmanage. Every differing header field and attribute-row field
 * becomes a change row holding old and new text. The five pictures are copied in full as old and
 * new values. One bill is saved per goods, in SAVE status, with the current user and time.
 */
package kd.scm.pmm.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pmm.opplugin.validator.PmmProdManageInfoChangeValidator;

/**
 * 商品发起信息变更：按编辑后的商品与已存商品的差异生成暂存的商品变更单，商品本身不保存
 */
public class PmmProdManageInfoChangeOp extends AbstractOperationServicePlugIn {
    /** 有订单时锁定的表头字段 */
    private static final List<String> CHANGE_FIELDS = Arrays.asList("name", "model", "taxrateid", "content_tag",
            "specification_tag", "packinglist", "guarantee");
    /**
     * These fields are compared on matching attribute rows, so one row can yield up to three
     * change rows.
     */
    private static final List<String> ATTRIBUTE_FIELDS = Arrays.asList("prodattribute", "prodattributevalue", "attributeremark");
    private static final List<String> PICTURES = Arrays.asList("thumbnail", "picture1", "picture2", "picture3", "picture4");
    private static final String ATTRIBUTE_ENTRY = "prodattributeentry";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProdManageInfoChangeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject prod : e.getDataEntities()) {
            // The stored copy is read without a null check, so it has to exist.
            DynamicObject oldProd = BusinessDataServiceHelper.loadSingle(prod.getPkValue(), "pmm_prodmanage");
            DynamicObject chgDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodchange_manage");
            chgDyn.set("prod", prod.getPkValue());
            chgDyn.set("billstatus", BillStatusEnum.SAVE.getVal());
            chgDyn.set("creator", RequestContext.get().getCurrUserId());
            chgDyn.set("createtime", TimeServiceHelper.now());
            // Pictures are written whether they changed or not, as old<name> and <name>, and never
            // as change rows.
            for (String picture : PICTURES) {
                chgDyn.set("old" + picture, oldProd.get(picture));
                chgDyn.set(picture, prod.get(picture));
            }
            DynamicObjectCollection entries = chgDyn.getDynamicObjectCollection("entryentity");
            for (String field : CHANGE_FIELDS) {
                addChange(entries, field, oldProd.get(field), prod.get(field));
            }
            DynamicObjectCollection oldAttributes = oldProd.getDynamicObjectCollection(ATTRIBUTE_ENTRY);
            DynamicObjectCollection attributes = prod.getDynamicObjectCollection(ATTRIBUTE_ENTRY);
            for (DynamicObject attribute : attributes) {
                // Rows are paired by id. A row with no stored match counts as added, so each of
                // its fields is compared against empty.
                addAttributeChanges(entries, row(oldAttributes, attribute.getLong("id")), attribute);
            }
            // a removed row: its values change to none
            for (DynamicObject oldAttribute : oldAttributes) {
                if (row(attributes, oldAttribute.getLong("id")) == null) {
                    addAttributeChanges(entries, oldAttribute, null);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {chgDyn});
        }
    }

    /**
     * Linear search by id. It returns null when no row matches, and callers take that as added or
     * removed.
     */
    private DynamicObject row(DynamicObjectCollection rows, long id) {
        return rows.stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

    /** Change rows of an attribute row: an old row (null: added) against its new state (null: removed). */
    private void addAttributeChanges(DynamicObjectCollection entries, DynamicObject oldAttribute, DynamicObject attribute) {
        for (String field : ATTRIBUTE_FIELDS) {
            DynamicObject entry = addChange(entries, field, oldAttribute == null ? null : oldAttribute.get(field),
                    attribute == null ? null : attribute.get(field));
            if (entry != null) {
                entry.set("entryname", ATTRIBUTE_ENTRY);
                // An added row has no source row, so 0 marks it.
                entry.set("srcbillentryid", oldAttribute == null ? 0L : oldAttribute.getLong("id"));
                // The position comes from the new row, or from the removed row when there is no
                // new one.
                entry.set("entryseq", (attribute == null ? oldAttribute : attribute).getInt("seq"));
            }
        }
    }

    /** A change row when the value changed; a reference keeps its id in basedataid. */
    private DynamicObject addChange(DynamicObjectCollection entries, String field, Object oldValue, Object newValue) {
        // Values are compared as text, so null and an empty string are equal, and two references
        // with the same primary key count as unchanged. For example, name Pen → Pen 2 gives
        // fieldname name, oldvalue Pen, newvalue Pen 2 and infotype text.
        if (Objects.equals(text(oldValue), text(newValue))) {
            return null;
        }
        DynamicObject entry = entries.addNew();
        entry.set("fieldname", field);
        entry.set("oldvalue", text(oldValue));
        entry.set("newvalue", text(newValue));
        // If either side is a reference, the row is basedata. When the new value is null,
        // basedataid stays unset.
        boolean basedata = oldValue instanceof DynamicObject || newValue instanceof DynamicObject;
        entry.set("infotype", basedata ? "basedata" : "text");
        if (newValue instanceof DynamicObject) {
            entry.set("basedataid", ((DynamicObject) newValue).getPkValue());
        }
        return entry;
    }

    /**
     * A reference becomes its primary key as text, and null becomes empty.
     */
    private String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }
}
