/*
 * Checks the save and submit validation of protocol bills and the submit of product obtain
 * schemes. Each protocol is built in memory from a JSON template and run through
 * OperationServiceHelper against the protocols of the fixture. The result is read as its ordered
 * message list and, for a batch, the ids that passed.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class ProtocolAndSchemeOpsTest {

    @BeforeEach
    void load() {
        OpData.load("/protocols.json");
    }

    /** Runs the operation on a new protocol: supplier, purchase mode, period and organisation rows. */
    private List<String> protocol(String operation, long supplier, String purmode, String from, String to, String orgs) {
        // Only a save marks the new bill P9 as a renewal of protocol 301; other operations put a
        // literal null there.
        return messages(run(operation, bill("P9", supplier, purmode, from, to, orgs, "save".equals(operation) ? "301" : "null")));
    }

    private DynamicObject bill(String billno, long supplier, String purmode, String from, String to, String orgs, String renews) {
        // Keys, renewal and rows are left unquoted, so the renewal parses as a number or null and
        // the organisation rows as an array of entry rows.
        String values = String.format("{billno:'%s',partyb:%d,purmode:'%s',effectdate:'%s',invaliddate:'%s',continueprobillno:%s,entryentity:%s}",
                billno, supplier, purmode, from, to, renews, orgs);
        return Store.create("pmm_protocol", JSON.parseObject(values));
    }

    private OperationResult run(String operation, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operation, "pmm_protocol", bills, OperateOption.create());
    }

    private List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.toList());
    }

    @Test
    void saveRefusesAnEarlyRenewalAndAnEmptyOrganisationRow() {
        // Protocol 301 runs from 2026/01/01 to 2026/12/31, as the submit message below shows. A
        // renewal starting on its last day is refused, and one starting 2027-01-01 passes.
        assertEquals("[续签协议生效日期必须在原协议之后，请修改后重试]", protocol("save", 11, "2", "2026-12-31", "2027-12-31", "[{orgname:100}]").toString());
        // An empty second organisation row is reported as row 2, counting from 1.
        assertEquals("[适用组织范围第2行不能为空]", protocol("save", 11, "2", "2027-01-01", "2027-12-31", "[{orgname:100},{}]").toString());
        assertEquals("[]", protocol("save", 11, "2", "2027-01-01", "2027-12-31", "[{orgname:100}]").toString());
    }

    @Test
    void submitRefusesAnOverlappingProtocolOfTheSameSupplierAndOrganisation() {
        // The same supplier 11 and organisation 100 inside the period of 301 is refused; a later
        // period, or organisation 200, passes.
        assertEquals("[Org 100在2026/01/01-2026/12/31期间内存在交叉协议(P301)]",
                protocol("submit", 11, "2", "2026-06-01", "2026-09-30", "[{orgname:100}]").toString());
        assertEquals("[]", protocol("submit", 11, "2", "2027-01-01", "2027-06-30", "[{orgname:100}]").toString());
        assertEquals("[]", protocol("submit", 11, "2", "2026-06-01", "2026-09-30", "[{orgname:200}]").toString());
    }

    @Test
    void submitRefusesAnyOverlapWithAGroupWideProtocol() {
        assertEquals("[该期间已存在全集团共享的协议(P302)，不允许交叉]",
                protocol("submit", 12, "2", "2026-03-01", "2026-04-01", "[{orgname:200}]").toString());
        // Purchase mode 1 with no organisation rows overlaps protocol 301 by the single day
        // 2026-12-31, and that one day is enough to refuse it.
        assertEquals("[该期间已存在按组织隔离的协议(P301)，不允许交叉]",
                protocol("submit", 11, "1", "2026-12-31", "2027-04-01", "[]").toString());

        // in one batch, a group-wide clash of one protocol stops no other protocol's check
        DynamicObject free = bill("P3", 11, "2", "2027-01-01", "2027-06-30", "[{orgname:100}]", "null");
        // P1 clashes with group-wide P302, P2 clashes with P301 for organisation 100, and P3
        // clashes with nothing.
        OperationResult batch = run("submit", bill("P1", 12, "2", "2026-03-01", "2026-04-01", "[{orgname:200}]", "null"),
                bill("P2", 11, "2", "2026-06-01", "2026-09-30", "[{orgname:100}]", "null"), free);
        assertEquals("[该期间已存在全集团共享的协议(P302)，不允许交叉, Org 100在2026/01/01-2026/12/31期间内存在交叉协议(P301)]",
                messages(batch).toString());
        // Only P3 is among the ids that passed.
        assertEquals("[" + free.getPkValue() + "]", batch.getSuccessPkIds().toString());
    }

    @Test
    void schemeSubmitNeedsGoodsOrAFilterForItsMode() {
        OperationResult result = op("pmm_productobtain", "submit", 61L, 62L, 63L);

        assertEquals("[请维护一行商品信息。, 请维护一行过滤条件。]", result.getAllErrorOrValidateInfo().stream()
                .map(info -> info.getMessage()).collect(Collectors.toList()).toString());
        // Three schemes give two messages, and only scheme 63 passes.
        assertEquals("[63]", result.getSuccessPkIds().toString());
    }
}
