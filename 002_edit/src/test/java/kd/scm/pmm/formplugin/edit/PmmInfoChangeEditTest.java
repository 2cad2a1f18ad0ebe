/*
 * Drives the goods info-change form through Forms and checks what its create action leaves behind:
 * the change bill in Store, the messages shown, which fields are enabled and whether the form
 * closes. Each test starts from the data that FormsData.load reads from forms.json.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Forms;
import standin.Store;

class PmmInfoChangeEditTest {
    @BeforeEach
    void load() {
        FormsData.load();
    }

    @Test
    void createAsksBeforeAnSpuChangeAndNoDeletesTheChangeBill() {
        Forms.View view = Forms.open("pmm_prodinfochange", 1001L, false, Collections.singletonMap("hasOrder", "true"));
        view.type("richtexteditorap", "<p>pen</p>");
        view.set("prodattributevalue", "red", 0);
        view.press("create");
        // The change bill is already stored before the user answers. Its first change row holds
        // the editor's new HTML as the new value.
        assertEquals("<p>pen</p>", Store.loadAll("pmm_prodchange_manage").get(0).getDynamicObjectCollection("entryentity")
                .get(0).getString("newvalue"));
        // Answering No to the infoChangeConfirm question must delete that bill again.
        view.answer("No");

        // The form was opened with hasOrder=true, and the name field is expected to be disabled.
        assertEquals(false, view.enabled.get("name"));
        assertEquals("[{confirm=变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。 [YesNo, infoChangeConfirm]}]", view.shown.toString());
        assertTrue(Store.loadAll("pmm_prodchange_manage").isEmpty());
    }

    @Test
    void createOpensTheChangeBillItStored() {
        Forms.View view = FormsData.open("pmm_prodinfochange", 1001L);
        view.set("name", "Pen 2", null);
        view.press("create");

        DynamicObject bill = Store.loadAll("pmm_prodchange_manage").get(0);
        // the editors show the stored description and specification, so only the name changed
        assertEquals("[name]", bill.getDynamicObjectCollection("entryentity").stream().map(row -> row.getString("fieldname"))
                .collect(Collectors.toList()).toString());
        Object billId = bill.getPkValue();
        // On success the saved bill is opened for editing in a new main tab under its own primary
        // key, and the info-change form closes.
        assertEquals("[{opened={formId=pmm_prodchange_manage, pkId=" + billId + ", status=EDIT, showType=MainNewTabPage, customParams={}}}]",
                view.shown.toString());
        assertTrue(view.closed);
    }

    @Test
    void createNeedsThePermission() {
        // Without the permissions setting, the user lacks the add right on the change-management
        // bill.
        Store.settings().remove("permissions");
        Forms.View view = FormsData.open("pmm_prodinfochange", 1001L);

        assertNull(view.press("create"));
        assertEquals("[{error=无“商品变更管理”的“新增”权限，请联系管理员。}]", view.shown.toString());
    }

    @Test
    void createIsRefusedForGoodsNeitherUnsoldNorSold() {
        // Goods 1002 is in a listing status that allows no change, so press returns null and only
        // a tip is shown.
        Forms.View view = FormsData.open("pmm_prodinfochange", 1002L);

        assertNull(view.press("create"));
        assertEquals("[{tipNotification=非协议商品上架状态不是待上架/已上架，不允许变更。}]", view.shown.toString());
    }
}
