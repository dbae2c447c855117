/*
 * Drives in bills through save, submit, audit and unaudit. After each step it checks the bill
 * status, the channel's account per item, the serial master statuses, the move tracks and the
 * lots. The base class reloads the fixture before each test, so the tests share no state. Each
 * refusal is checked by its message and by showing that nothing it would touch has changed.
 */
package kd.occ.ococic.opplugin.inbill;

import static kd.occ.ococic.enums.SnStatusEnum.CHANNELOUTSTOCK;
import static kd.occ.ococic.enums.SnStatusEnum.INSTOCK;
import static kd.occ.ococic.enums.SnStatusEnum.ONWAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.occ.ococic.OperationTestBase;

/**
 * In bill audit and unaudit. IN-1 (1001, channel 102): 10 ITEM-PLAIN, 2 ITEM-SN lot L1
 * (SN1, SN2); IN-2 (1002, inway "2"): 50 ITEM-PLAIN; out bill 1003: SN1. IN-11..13 (1011-1013): channel 103
 * (by report) with the bill type the account still takes; ITEM-SN lot LB, SN9.
 */
public class ChannelInBillAuditTest extends OperationTestBase {

    private static final String IN = "ococic_channelinbill";

    @Override
    protected String dataFile() {
        return "/inbill-audit.json";
    }

    private static String status(long id) {
        return stored(IN, id).getString("billstatus");
    }

    @Test
    public void auditPostsStockAndRefusesReturnBeyondIt() {
        pass(IN, 1001L, "save", "submit", "audit");
        assertEquals("C", status(1001L));
        // Concatenating the two status codes checks that both serials are now in stock in a single
        // assertion.
        assertEquals(INSTOCK.getValue() + INSTOCK.getValue(), sn("SN1") + sn("SN2"));
        assertEquals(2, stored("ococic_snmovetrack", new QFilter("billid", "=", 1001L)).length);
        // The two item accounts on channel 102 now hold the bill's quantities, 10 and 2.
        assertEquals(10, acc(102, 502));
        assertEquals(2, acc(102, 501));

        pass(IN, 1002L, "save", "submit");
        OperationResult result = run("audit", IN, 1002L);
        // IN-2 needs 50 while only 10 are in stock, so the account refuses with a shortfall of 50
        // - 10 = 40. The bill stays submitted (B) and the account stays at 10.
        assertTrue(messages(result), messages(result).contains("IN-2第1行，商品ITEM-PLAIN库存不足，缺少40"));
        assertEquals("B", status(1002L));
        assertEquals(10, acc(102, 502));
    }

    @Test
    public void unauditReversesAccountSerialsAndLots() {
        pass(IN, 1001L, "save", "submit", "audit", "unaudit");
        assertEquals("A", status(1001L));
        // Unaudit undoes every effect of the audit: both accounts return to 0, SN1 is on the way
        // again, and the move tracks and lots are removed.
        assertEquals(0, acc(102, 502));
        assertEquals(0, acc(102, 501));
        assertEquals(ONWAY.getValue(), sn("SN1"));
        assertEquals(0, stored("ococic_snmovetrack", (QFilter) null).length);
        assertEquals(0, stored("ococic_lot", (QFilter) null).length);

        // saved again: a new lot L1, which the bill's own masters take
        pass(IN, 1001L, "save");
        // The earlier lot was removed, so the only lot left is the one this save made, and every
        // serial master must point to it.
        long lotId = stored("ococic_lot", (QFilter) null)[0].getLong("id");
        for (DynamicObject master : stored("ococic_snmainfile", (QFilter) null)) {
            assertEquals(lotId, master.getLong("lotid_id"));
        }
    }

    @Test
    public void unauditIsRefusedOnceASerialMovedOn() {
        pass(IN, 1001L, "save", "submit", "audit");
        pass("ococic_channeloutbill", 1003L, "save", "submit", "audit");
        OperationResult result = run("unaudit", IN, 1001L);
        // Out bill 1003 moved SN1 on, so the unaudit is refused. The audit's effects all stay:
        // status C, SN1 out of stock, 2 - 1 = 1 unit on the account, and the lot.
        assertTrue(messages(result), messages(result).contains("商品编码为ITEM-SN的序列号已发生后续业务"));
        assertEquals("C", status(1001L));
        assertEquals(1, acc(102, 501));
        assertEquals(CHANNELOUTSTOCK.getValue(), sn("SN1"));
        assertEquals(1, stored("ococic_lot", (QFilter) null).length);
    }

    /** Refused by the account in the transaction: serials and lots stay as they were. */
    @Test
    public void accountErrorLeavesSerialsAndLots() {
        pass(IN, 1011L, "save", "submit", "audit");
        pass(IN, 1012L, "save", "submit", "audit");
        OperationResult result = run("unaudit", IN, 1011L);
        // Reversing IN-11 after IN-12 would leave the plain item 5 short, so the transaction
        // fails, and SN9 and the lot keep their state.
        assertTrue(messages(result), messages(result).contains("IN-11第1行，商品ITEM-PLAIN库存不足，缺少5"));
        assertEquals("C", status(1011L));
        assertEquals(INSTOCK.getValue(), sn("SN9"));
        assertEquals(1, stored("ococic_lot", (QFilter) null).length);

        pass(IN, 1013L, "save", "submit");
        result = run("audit", IN, 1013L);
        // Audit is refused in the same way: IN-13 is 1 short, and SN9 stays in stock.
        assertTrue(messages(result), messages(result).contains("IN-13第1行，商品ITEM-PLAIN库存不足，缺少1"));
        assertEquals(INSTOCK.getValue(), sn("SN9"));
    }
}
