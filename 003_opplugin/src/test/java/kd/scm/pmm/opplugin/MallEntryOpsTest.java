/*
 * Tests the mall entry records (pmm_ecadmit): enable and disable on stored records, and save on a
 * new record built from a platform, client id, init config and account rows. A save signs in with
 * each row's account and password. On success it stores tokens and updates connector link record
 * 901, while a refused row or a failed sign-in leaves storage as it was.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static kd.scm.pmm.opplugin.OpData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class MallEntryOpsTest {
    /**
     * Password value carried by the first row of each save; the sign-in is expected to accept it.
     */
    private static final String PW1 = "xLy7a5p24BocGQ9fcXxo+A==";

    @BeforeEach
    void load() {
        OpData.load("/ops.json");
    }

    private OperationResult save(String rows) {
        // Keys match field names, and the entry rows are parsed from the given JSON, so each test
        // only supplies accounts and passwords.
        Map<String, Object> values = new HashMap<>();
        values.put("platform", "2");
        values.put("client_id", "cid");
        values.put("initconfig", 801);
        values.put("entryentity", JSON.parseArray(rows));
        return OperationServiceHelper.executeOperate("save", "pmm_ecadmit",
                new DynamicObject[] {Store.create("pmm_ecadmit", values)}, OperateOption.create());
    }

    @Test
    void enableAndDisableSetTheOpenStatus() {
        assertTrue(op("pmm_ecadmit", "enable", 1L, 2L).isSuccess());
        // Enable sets open status 2 and disable sets 3, each acting on records 1 and 2 in one
        // call.
        assertEquals("2", stored("pmm_ecadmit", 1L).getString("openstatus"));
        assertTrue(op("pmm_ecadmit", "disable", 1L, 2L).isSuccess());
        assertEquals("3", stored("pmm_ecadmit", 2L).getString("openstatus"));
    }

    @Test
    void saveSignsEachRowInAndUpdatesTheConnectorLink() {
        OperationResult result = save("[{mallaccount:'acc1',mallpwd:'" + PW1 + "'},{mallaccount:'acc2',mallpwd:'SVJilGsR7oxqS/x2HIJA0w=='}]");

        assertTrue(result.isSuccess());
        DynamicObject entry = stored("pmm_ecadmit", (Long) result.getSuccessPkIds().get(0));
        // The saved record gets status C and tenant t1, and the second row gets a non-empty token.
        assertEquals("C", entry.getString("status"));
        assertEquals("t1", entry.getString("tenantid"));
        assertFalse(entry.getDynamicObjectCollection("entryentity").get(1).getString("token").isEmpty());
        DynamicObject link = stored("isc_database_link", 901L);
        // The link's user is the first row's account, acc1 rather than acc2, and its app id
        // becomes the form's client id.
        assertEquals("acc1", link.getString("user"));
        assertEquals("pw1", link.getString("password"));
        assertEquals("cid", link.getString("appid"));
    }

    @Test
    void saveRefusesARowWithoutPasswordAndAFailedSignIn() {
        OperationResult noPassword = save("[{mallaccount:'acc1',mallpwd:'" + PW1 + "'},{mallaccount:'acc2'}]");
        // Row 2 has an account but no password and is refused with its row number.
        assertEquals("第2行账号和密码不能为空", noPassword.getAllErrorOrValidateInfo().get(0).getMessage());

        OperationResult wrongPassword = save("[{mallaccount:'acc1',mallpwd:'23ZrXDClEqgXkGtTiVGNTQ=='}]");
        assertFalse(wrongPassword.isSuccess());
        assertTrue(wrongPassword.getAllErrorOrValidateInfo().get(0).getMessage().contains("acc1"));
        // The failed save adds no record beyond the two from ops.json and leaves the link's app id
        // at old.
        assertEquals(2, Store.loadAll("pmm_ecadmit").size());
        assertEquals("old", stored("isc_database_link", 901L).getString("appid"));
    }
}
