package kd.occ.ococic.opplugin.outbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.OperationTestBase;

/**
 * Out bill audit and unaudit (jobs #10, #11) on the stock of audited IN-1 (channel 102: 10 ITEM-PLAIN,
 * 2 ITEM-SN lot L1). OUT-1 (1003, order channel 101): 4 ITEM-PLAIN and SN1.
 */
public class ChannelOutBillAuditTest extends OperationTestBase {

    private static final String OUT = "ococic_channeloutbill";

    @Override
    protected String dataFile() {
        return "/outbill-audit.json";
    }

    @Before
    public void stockAndSubmit() {
        pass("ococic_channelinbill", 1001L, "save", "submit", "audit");
        pass(OUT, 1003L, "save", "submit");
    }

    private static DynamicObject[] deliveries() {
        return stored("ocbsoc_delivery_record", new QFilter("deliverydetail.srcbillid", "=", 1003L));
    }

    private static String status(long id) {
        return stored(OUT, id).getString("billstatus");
    }

    @Test
    public void auditTakesStockAndRequestsOneDelivery() {
        pass(OUT, 1003L, "audit");
        assertEquals("C", status(1003L));
        assertEquals(6, acc(102, 502));
        assertEquals(1, acc(102, 501));
        assertEquals("3" + "2", sn("SN1") + sn("SN2"));
        assertEquals(1, deliveries().length);
    }

    @Test
    public void unauditDeletesDeliveryAndUndoesAudit() {
        pass(OUT, 1003L, "audit", "unaudit");
        assertEquals("A", status(1003L));
        assertEquals(0, deliveries().length);
        assertEquals(10, acc(102, 502));
        assertEquals(2, acc(102, 501));
        assertEquals("2", sn("SN1"));
    }

    @Test
    public void unauditIsRefusedWhenTheDeliveryIsSigned() {
        pass(OUT, 1003L, "audit");
        DynamicObject delivery = deliveries()[0];
        delivery.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{delivery});

        OperationResult result = run("unaudit", OUT, 1003L);
        assertTrue(messages(result), messages(result).contains("渠道出库单 [OUT-1] 已下推的发货记录已签收，不允许反审核"));
        assertEquals("C", status(1003L));
        assertEquals(1, deliveries().length);
        assertEquals(6, acc(102, 502));
        assertEquals("3", sn("SN1"));
    }
}
