/*
 * Runs the audit and confirm operations of the goods change bill through OpData and reads the
 * stored records back by entity and id. A successful run is checked by the fields it leaves on the
 * bill, the product, its SPU and its search document. A refused audit is checked by its exact,
 * ordered message list, so a reworded or reordered message fails the test.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/** A goods change bill is audited past its validator, then confirmed into the product. */
class ProdChangeOpsTest {
    private static final String CHANGE = "pmm_prodchange_manage";

    @BeforeEach
    void load() {
        // Runs before each test, so every test loads the fixture anew.
        OpData.load("/prodchange-ops.json");
    }

    /** The messages of a failed audit of the bills. */
    private static List<String> messages(Object... ids) {
        OperationResult result = OpData.op(CHANGE, "audit", ids);
        // An audit that passes fails the test here, before any message is compared.
        assertFalse(result.isSuccess());
        // Messages keep the order of the error and validation entries, and the tests compare them
        // as one list.
        return result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void auditSetsConfirmStatusA() {
        assertTrue(OpData.op(CHANGE, "audit", 801L, 802L).isSuccess());

        assertEquals("A", OpData.stored(CHANGE, 801L).getString("cfmstatus"));
        assertEquals("A", OpData.stored(CHANGE, 802L).getString("cfmstatus"));
        assertEquals("C", OpData.stored(CHANGE, 802L).getString("billstatus"));
    }

    @Test
    void confirmWritesTheChangesIntoTheProductAndItsSearchDocument() {
        // Confirm runs on bill 801 straight from the fixture, with no audit before it.
        assertTrue(OpData.op(CHANGE, "confirm", 801L).isSuccess());

        DynamicObject prod = OpData.stored("pmm_prodmanage", 1001L);
        // Name, thumbnail and first picture are joined with spaces, so one assertion checks all
        // three.
        assertEquals("Pen Pro t2.png p1.png", prod.getString("name") + " " + prod.getString("thumbnail") + " " + prod.getString("picture1"));
        StringBuilder attributes = new StringBuilder();
        for (DynamicObject row : prod.getDynamicObjectCollection("prodattributeentry")) {
            // Each row adds "id=value " with a trailing space, which is why the expected text ends
            // in one.
            attributes.append(row.get("prodattribute_id")).append('=').append(row.getString("prodattributevalue")).append(' ');
        }
        // row 3002 was removed
        assertEquals("61=blue 62=L ", attributes.toString());
        // The SPU number ends up empty, and SPU 851 keeps one mapping row.
        assertNull(prod.getString("spunumber"));
        assertEquals(1, OpData.stored("pmm_spu", 851L).getDynamicObjectCollection("spuskumapentry").size());
        assertEquals("Pen Pro", Store.searchDocuments(1560871593289408512L).get(0).get("name"));
        // The first entry of the operation log is the soldpublish operation.
        assertEquals("soldpublish", Store.operations().get(0).get("operation"));
        DynamicObject bill = OpData.stored(CHANGE, 801L);
        assertEquals("B 7", bill.getString("cfmstatus") + " " + bill.get("cfm_id"));
    }

    @Test
    void confirmOfTwoBillsForOneProductAppliesAndConfirmsBoth() {
        assertTrue(OpData.op(CHANGE, "confirm", 801L, 813L).isSuccess());

        DynamicObject prod = OpData.stored("pmm_prodmanage", 1001L);
        // Both bills are for product 1001, and the changes of both end up on it: the name and the
        // model.
        assertEquals("Pen Pro M2", prod.getString("name") + " " + prod.getString("model"));
        assertEquals("B B", OpData.stored(CHANGE, 801L).getString("cfmstatus") + " " + OpData.stored(CHANGE, 813L).getString("cfmstatus"));
    }

    @Test
    void auditRefusesProductsWithAnUnfinishedChangeOrdersAStatusOutOfSaleARequestOrAnSpu() {
        assertEquals("[该商品G3存在未完结的变更单，无法发起新的信息变更。, "
                + "商品已关联订单，部分信息不能修改，无法提交。, "
                + "存在未完结的上架申请，不允许提交。, "
                + "商品上架状态不是已上架/待上架，不允许提交。, "
                + "商品已被SPU【SPU6】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。]", messages(804L, 805L, 806L, 807L, 808L).toString());
    }

    @Test
    void aProductRefusedBeforeOrInTwoOrderOrRequestRowsGetsOneMessage() {
        // Three bills give three messages, one each, even where a product matches two order or
        // request rows.
        assertEquals("[该商品G11存在未完结的变更单，无法发起新的信息变更。, 商品已关联订单，部分信息不能修改，无法提交。, 存在未完结的上架申请，不允许提交。]",
                messages(814L, 815L, 817L).toString());
    }

    @Test
    void twoBillsForOneProductAreBothRefused() {
        // Two bills for product G2 in one audit are each refused, with the same message.
        assertEquals("[不允许对商品G2的多个变更单同时进行提交操作。, 不允许对商品G2的多个变更单同时进行提交操作。]",
                messages(810L, 811L).toString());
    }

    @Test
    void aBillThatHasAConfirmStatusIsNotChecked() {
        assertTrue(OpData.op(CHANGE, "audit", 812L).isSuccess());

        assertEquals("A", OpData.stored(CHANGE, 812L).getString("cfmstatus"));
    }
}
