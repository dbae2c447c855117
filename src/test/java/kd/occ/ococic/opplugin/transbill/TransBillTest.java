package kd.occ.ococic.opplugin.transbill;

import static kd.occ.ococic.enums.SnStatusEnum.INSTOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.occ.ococic.OperationTestBase;

/**
 * Transfer bill save and confirm. Stock at out channel 101 comes from in bill 1001
 * (ITEM-SN 2 with serials SN001/SN002, ITEM-PLAIN 10) through save, submit and audit.
 */
public class TransBillTest extends OperationTestBase {

    private static final String TRANS = "ococic_transbill";
    private static final String OUT = "ococic_channeloutbill";
    private static final String IN = "ococic_channelinbill";

    @Override
    protected String dataFile() {
        return "/transbill.json";
    }

    /** Save: serialqty unlike the serial row count is refused; rows of items without serials are cleared. */
    @Test
    public void saveChecksSerialRows() {
        OperationResult result = run("save", TRANS, 1205L, 1206L);
        assertEquals(messages(result), "[1205]", result.getSuccessPkIds().toString());
        assertTrue(messages(result), messages(result).contains("第1行分录中商品编码为ITEM-SN的序列号数量和序列号表记录条数不一致"));
        DynamicObject row = stored(TRANS, 1205L).getDynamicObjectCollection("itementry").get(0);
        assertEquals(0, row.getBigDecimal("serialqty").signum());
        assertTrue(row.getDynamicObjectCollection("subentryentity").isEmpty());
    }

    /** Confirm, transmode "0": audited out and in bill; account and serials moved to the in channel. */
    @Test
    public void confirmMovesStockToInChannel() {
        pass(IN, 1001L, "save", "submit", "audit");
        OperationResult result = run("confirm", TRANS, 1201L);
        assertTrue(messages(result), result.isSuccess());
        DynamicObject[] bills = {pushed(OUT, 1201L), pushed(IN, 1201L)};
        for (DynamicObject bill : bills) {
            assertEquals("C", bill.getString("billstatus"));
            assertEquals(1301L, bill.getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
        }
        assertEquals(0, acc(101L, 501L));
        assertEquals(2, acc(102L, 501L));
        for (long sn : new long[]{1501L, 1502L}) {
            DynamicObject file = stored("ococic_snmainfile", sn);
            assertEquals(INSTOCK.getValue(), file.getString("snstatus"));
            assertEquals(102L, file.getLong("ownerid_id"));
            for (DynamicObject bill : bills) {
                QFilter track = new QFilter("snmainfileid", "=", sn).and("billid", "=", bill.getPkValue());
                assertEquals(1, stored("ococic_snmovetrack", track).length);
            }
        }
    }

    /**
     * Confirm without an in bill: transmode "1" gives an audited out bill and its delivery record;
     * an in bill that cannot be saved (no settlecurrencyid) undoes and deletes its out bill.
     */
    @Test
    public void confirmWithoutInBill() {
        pass(IN, 1001L, "save", "submit", "audit");
        OperationResult result = run("confirm", TRANS, 1202L);
        assertTrue(messages(result), result.isSuccess());
        DynamicObject out = pushed(OUT, 1202L);
        assertEquals("C", out.getString("billstatus"));
        assertEquals(1, stored("ocbsoc_delivery_record", new QFilter("deliverydetail.srcbillid", "=", out.getPkValue())).length);

        result = run("confirm", TRANS, 1203L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("渠道入库自动保存失败:缺少币别"));
        assertEquals(1, stored(OUT, null).length);
        assertEquals(1, stored(IN, null).length);
        assertEquals(7, acc(101L, 502L));
        assertEquals(0, acc(102L, 502L));
    }

    /** Confirm refuses a serial not in stock (in bill not audited) and an adjustment bill (900004). */
    @Test
    public void confirmRefusesSerialNotInStockAndAdjustmentBill() {
        OperationResult result = run("confirm", TRANS, 1201L, 1204L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("第1行分录中商品编码为ITEM-SN的序列号SN001不是在库状态"));
        assertTrue(messages(result), messages(result).contains("调账订单不能进行调拨"));
        assertEquals(0, stored(OUT, null).length);
    }

    /** The one bill of the entity pushed from the transfer. */
    private static DynamicObject pushed(String entity, long transferId) {
        DynamicObject[] bills = stored(entity, new QFilter("billentry.srcbillid", "=", transferId));
        assertEquals(1, bills.length);
        return bills[0];
    }
}
