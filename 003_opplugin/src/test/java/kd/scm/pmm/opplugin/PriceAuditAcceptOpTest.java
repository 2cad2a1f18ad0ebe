/*
 * Runs accept on price adjustment requests (pmm_priceaudit) from ops.json. A successful accept
 * writes the new prices to the goods and its pool, confirms the bill and logs a soldpublish. A
 * request whose goods pool is now tied to a protocol refuses the whole call.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static kd.scm.pmm.opplugin.OpData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

class PriceAuditAcceptOpTest {

    @BeforeEach
    void load() {
        OpData.load("/ops.json");
    }

    @Test
    void acceptWritesPricesIntoPoolAndGoodsAndConfirmsTheBill() {
        assertTrue(op("pmm_priceaudit", "accept", 601L).isSuccess());

        // Goods 1004's shop price becomes 6 and pool 404's price becomes 5.31; compareTo keeps
        // scale out of the comparison.
        assertEquals(0, new BigDecimal("6").compareTo(stored("pmm_prodmanage", 1004L).getBigDecimal("shopprice")));
        assertEquals(0, new BigDecimal("5.31").compareTo(stored("pmm_prodpool", 404L).getBigDecimal("price")));
        assertEquals("B", stored("pmm_priceaudit", 601L).getString("cfmstatus"));
        assertTrue(Store.operations().stream().anyMatch(log -> "soldpublish".equals(log.get("operation"))));
    }

    @Test
    void acceptIsRefusedForGoodsWhosePoolIsTiedToAProtocolNow() {
        // Request 601 succeeds on its own in the test above, but here it runs together with 602.
        OperationResult result = op("pmm_priceaudit", "accept", 602L, 601L);

        assertEquals("部分商品已关联协议，数据已改变，请重新发起调价申请。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Because 602 is refused, 601 stays unconfirmed and pool 404 gets no price, so one refusal
        // stops the whole batch.
        assertEquals(null, stored("pmm_priceaudit", 601L).getString("cfmstatus"));
        assertEquals(null, stored("pmm_prodpool", 404L).get("price"));
    }
}
