/*
 * Audits and unaudits out bills on top of stock posted by an audited in bill. It checks the
 * account quantities, serial statuses, lot move tracks and delivery records that each step leaves.
 * Because the @Before method runs before every test, each test starts with IN-1 audited and OUT-1
 * submitted. A refused operation must leave status, serials, tracks and deliveries exactly as they
 * were.
 */
package kd.occ.ococic.opplugin.outbill;

import static kd.occ.ococic.enums.SnStatusEnum.CHANNELOUTSTOCK;
import static kd.occ.ococic.enums.SnStatusEnum.INSTOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.OperationTestBase;

/**
 * Out bill audit and unaudit on the stock of audited IN-1 (channel 102: 10 ITEM-PLAIN,
 * 2 ITEM-SN lot L1). OUT-1 (1003, order channel 101): 4 ITEM-PLAIN and SN1.
 * Channel 103 is controlled by report, but its bills of type 1640631427215145984 still post to the
 * account, past the account validators: OUT-B1 (1004, order channel 101) brings 3 ITEM-PLAIN and SNB1
 * (lot LB) back in, OUT-B2 (1005) takes 4 ITEM-PLAIN and SNB1, OUT-B3 (1006) takes 3 ITEM-PLAIN.
 */
public class ChannelOutBillAuditTest extends OperationTestBase {

    private static final String OUT = "ococic_channeloutbill";

    @Override
    protected String dataFile() {
        return "/outbill-audit.json";
    }

    @Before
    public void stockAndSubmit() {
        // The in bill's audit provides the stock on channel 102 that OUT-1 draws on.
        pass("ococic_channelinbill", 1001L, "save", "submit", "audit");
        pass(OUT, 1003L, "save", "submit");
    }

    private static DynamicObject[] deliveries() {
        return deliveries(1003L);
    }

    private static DynamicObject[] deliveries(long billId) {
        // Delivery records are found through the source bill id on their detail rows, so the
        // deliveries of each out bill are counted separately.
        return stored("ocbsoc_delivery_record", new QFilter("deliverydetail.srcbillid", "=", billId));
    }

    private static int lotTracks(long billId) {
        return stored("ococic_lotmovetrack", new QFilter("billid", "=", billId)).length;
    }

    private static String status(long id) {
        return stored(OUT, id).getString("billstatus");
    }

    @Test
    public void auditTakesStockAndRequestsOneDelivery() {
        pass(OUT, 1003L, "audit");
        assertEquals("C", status(1003L));
        // OUT-1's 4 plain units leave 10 - 4 = 6, and SN1 leaves 2 - 1 = 1 on the serial item's
        // account.
        assertEquals(6, acc(102, 502));
        assertEquals(1, acc(102, 501));
        assertEquals(CHANNELOUTSTOCK.getValue() + INSTOCK.getValue(), sn("SN1") + sn("SN2"));
        assertEquals(1, deliveries().length);
    }

    @Test
    public void unauditDeletesDeliveryAndUndoesAudit() {
        pass(OUT, 1003L, "audit", "unaudit");
        assertEquals("A", status(1003L));
        assertEquals(0, deliveries().length);
        assertEquals(10, acc(102, 502));
        assertEquals(2, acc(102, 501));
        assertEquals(INSTOCK.getValue(), sn("SN1"));
    }

    @Test
    public void unauditIsRefusedWhenTheDeliveryIsSigned() {
        pass(OUT, 1003L, "audit");
        DynamicObject delivery = deliveries()[0];
        // Storing status C directly marks the delivery as signed, and that is what blocks the
        // unaudit below.
        delivery.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{delivery});

        OperationResult result = run("unaudit", OUT, 1003L);
        assertTrue(messages(result), messages(result).contains("渠道出库单 [OUT-1] 已下推的发货记录已签收，不允许反审核"));
        assertEquals("C", status(1003L));
        assertEquals(1, deliveries().length);
        assertEquals(6, acc(102, 502));
        assertEquals(CHANNELOUTSTOCK.getValue(), sn("SN1"));
    }

    @Test
    public void accountErrorOnAuditWritesNoSerialsOrLots() {
        pass(OUT, 1004L, "save", "submit", "audit");
        pass(OUT, 1005L, "save", "submit");

        OperationResult result = run("audit", OUT, 1005L);
        assertFalse(messages(result), result.isSuccess());
        // OUT-B1 brought in 3 plain units and SNB1, and OUT-B2 then takes 4. The account refuses,
        // so neither SNB1's status nor a lot track is written for OUT-B2.
        assertEquals("B", status(1005L));
        assertEquals(INSTOCK.getValue(), sn("SNB1"));
        assertEquals(0, lotTracks(1005L));
    }

    @Test
    public void accountErrorOnUnauditKeepsSerialsLotsAndDeliveries() {
        pass(OUT, 1004L, "save", "submit", "audit");
        pass(OUT, 1006L, "save", "submit", "audit");

        OperationResult result = run("unaudit", OUT, 1004L);
        // OUT-B3 took the 3 units that OUT-B1 brought in, so reversing OUT-B1 would leave the
        // account 3 short. OUT-B1's serial, lot track and delivery all stay.
        assertTrue(messages(result), messages(result).contains("单据OUT-B1第1行，商品ITEM-PLAIN库存不足，缺少3。"));
        assertEquals("C", status(1004L));
        assertEquals(INSTOCK.getValue(), sn("SNB1"));
        assertEquals(1, lotTracks(1004L));
        assertEquals(1, deliveries(1004L).length);
    }

    /** OUT-7 lacks the serial unit; OUT-8's serial SN9 does not exist, and is refused all the same. */
    @Test
    public void serialErrorOfOneBillLeavesTheNextChecked() {
        pass(OUT, 1007L, "save", "submit");
        pass(OUT, 1008L, "save", "submit");

        OperationResult result = run("audit", OUT, 1007L, 1008L);
        // OUT-7's missing serial unit must not stop OUT-8 from being checked, so OUT-8 is refused
        // as well and stays submitted.
        assertTrue(messages(result), messages(result).contains("第1行分录商品的序列号子分录，第1行不存在。"));
        assertEquals("B", status(1008L));
    }
}
