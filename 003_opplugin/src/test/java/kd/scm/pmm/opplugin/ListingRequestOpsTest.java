/*
 * Runs submit and accept on listing requests (pmm_prodaudit) from ops.json. Submit is checked for
 * success and for refusal by the protocol, material, protocol-uniqueness and barcode validators,
 * whose messages are collected in the order the result lists them. Accept is checked for what it
 * writes to the request, the goods, the mappings and the pools.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static kd.scm.pmm.opplugin.OpData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ListingRequestOpsTest {

    @BeforeEach
    void load() {
        OpData.load("/ops.json");
    }

    /**
     * Collects every error or validation message, so a test can assert the full set a run
     * produced.
     */
    private List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.toList());
    }

    @Test
    void submitMarksTheRequestsSubmitted() {
        assertTrue(op("pmm_prodaudit", "submit", 501L, 507L).isSuccess());
        // Submit sets the confirm status of one request to E and the bill status of the other to
        // B.
        assertEquals("E", stored("pmm_prodaudit", 501L).getString("cfmstatus"));
        assertEquals("B", stored("pmm_prodaudit", 507L).getString("billstatus"));
    }

    @Test
    void submitIsRefusedByEachOfTheFourValidators() {
        // Each line feeds a request that breaks one rule: an unaudited or expired protocol, a
        // goods row without material, a goods already in request R510 of the same protocol, and
        // repeated barcodes across two bills.
        assertEquals("[协议P302（Draft）未审核或不在有效期内，请重新选择协议。]", messages(op("pmm_prodaudit", "submit", 502L)).toString());
        assertEquals("[第1行商品G1009未关联物料，请维护物料或商品物料映射。]", messages(op("pmm_prodaudit", "submit", 503L)).toString());
        assertEquals("[商品G1010（Requested）已在协议P301的上架申请单R510中，不允许重复申请。]", messages(op("pmm_prodaudit", "submit", 504L)).toString());
        assertEquals("[第2行条形码BCX重复。, 第1行条形码B1重复。]", messages(op("pmm_prodaudit", "submit", 505L, 506L)).toString());
        // Request R510, which the uniqueness check found, keeps confirm status A.
        assertEquals("A", stored("pmm_prodaudit", 510L).getString("cfmstatus"));
    }

    @Test
    void acceptConfirmsTheRequestAndWritesGoodsMappingsAndPools() {
        assertTrue(op("pmm_prodaudit", "accept", 520L).isSuccess());

        DynamicObject bill = stored("pmm_prodaudit", 520L);
        // Accept sets confirm status B and the confirming user, marks the second row's result 1,
        // gives goods 1003 category 104 and material 7002 with exactly one mapping, and writes the
        // pool prices.
        assertEquals("B", bill.getString("cfmstatus"));
        assertEquals(7L, bill.getLong("cfm_id"));
        assertEquals("1", bill.getDynamicObjectCollection("entryentity").get(1).getString("entryresult"));
        DynamicObject goods = stored("pmm_prodmanage", 1003L);
        assertEquals(104L, goods.getLong("category_id"));
        assertEquals(7002L, goods.getLong("materiel_id"));
        assertEquals(1, QueryServiceHelper.query("pmm_prodmatmapping", "id", new QFilter("goods", "=", 1003L).toArray()).size());
        // compareTo is used because BigDecimal.equals also compares scale, so 5.65 and 5.650 would
        // differ under equals.
        assertEquals(0, new BigDecimal("5.65").compareTo(stored("pmm_prodpool", 404L).getBigDecimal("taxprice")));
        assertEquals(0, new BigDecimal("10").compareTo(stored("pmm_prodpool", 403L).getBigDecimal("price")));
    }

    @Test
    void acceptIsRefusedForAGoodsNumberThatRepeats() {
        // A goods number that repeats in the pool refuses accept, and the request stays at confirm
        // status E.
        assertEquals("[商品编码“G1011”在商品池存在重复，请联系管理员处理。]", messages(op("pmm_prodaudit", "accept", 521L)).toString());
        assertEquals("E", stored("pmm_prodaudit", 521L).getString("cfmstatus"));
    }
}
