/*
 * Exercises the create operation of pmm_prodinfochange, which turns edits on an audited goods into
 * a pmm_prodchange_manage change bill instead of writing them to the goods. The test edits head
 * fields, a picture and the attribute entry of goods 1001. It then runs create and reads back the
 * single change bill and its entry rows.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static kd.scm.pmm.opplugin.OpData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class InfoChangeCreateOpTest {

    @BeforeEach
    void load() {
        OpData.load("/protocols.json");
    }

    @Test
    void createStoresAChangeBillOfTheChangedFieldsPicturesAndAttributes() {
        DynamicObject prod = BusinessDataServiceHelper.loadSingle(1001L, "pmm_prodinfochange");
        prod.set("name", "Blue pen");
        prod.set("taxrateid", 2L);
        prod.set("picture2", "new2.png");
        // Row 9001 gets a new value and row 9002 is removed, so the change bill should list one
        // changed row plus the fields of the dropped row.
        prod.getDynamicObjectCollection("prodattributeentry").get(0).set("prodattributevalue", "red");
        prod.getDynamicObjectCollection("prodattributeentry").remove(1);
        OperationResult result = OperationServiceHelper.executeOperate("create", "pmm_prodinfochange",
                new DynamicObject[] {prod}, OperateOption.create());

        assertEquals(true, result.isSuccess());
        DynamicObject bill = Store.loadAll("pmm_prodchange_manage").get(0);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(7L, bill.getLong("creator_id"));
        assertEquals("new2.png", bill.getString("picture2"));
        // Each change row prints as field:old>new:base data id:entry name:source entry id; head
        // fields have a null entry name and source id 0.
        List<String> rows = bill.getDynamicObjectCollection("entryentity").stream().map(row -> row.getString("fieldname") + ":"
                + row.getString("oldvalue") + ">" + row.getString("newvalue") + ":" + row.getLong("basedataid") + ":"
                + row.getString("entryname") + ":" + row.getLong("srcbillentryid")).collect(Collectors.toList());
        // Only the base data field taxrateid records its new id (2), and the removed row 9002
        // yields one row for each of its fields with an empty new value.
        assertEquals("[name:Pen>Blue pen:0:null:0, taxrateid:1>2:2:null:0, prodattributevalue:blue>red:0:prodattributeentry:9001, "
                + "prodattribute:92>:0:prodattributeentry:9002, prodattributevalue:L>:0:prodattributeentry:9002]",
                rows.toString());
        // The goods itself still has its old name, so create only records the change.
        assertEquals("Pen", stored("pmm_prodmanage", 1001L).getString("name"));
    }

    @Test
    void createIsRefusedForAGoodsNotAudited() {
        // A goods not yet audited is refused with a message to edit it directly, and no change
        // bill is stored.
        assertEquals("未审核的数据无需走变更，请直接修改。",
                op("pmm_prodinfochange", "create", 1002L).getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(0, Store.loadAll("pmm_prodchange_manage").size());
    }
}
