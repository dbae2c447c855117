package kd.occ.ococic.opplugin.inbill;

import static kd.occ.ococic.enums.SnStatusEnum.ONWAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.occ.ococic.OperationTestBase;

/** In bill save, submit and delete: lots and serial masters. */
public class ChannelInBillSaveTest extends OperationTestBase {

    private static final String BILL = "ococic_channelinbill";

    @Override
    protected String dataFile() {
        return "/inbill-save.json";
    }

    private static DynamicObject row(long billId) {
        return stored(BILL, billId).getDynamicObjectCollection("billentry").get(0);
    }

    private static int count(String entity, String field, Object value) {
        return stored(entity, new QFilter(field, "=", value)).length;
    }

    /** inway "1": one lot with a track, two on-way masters of the bill (with the lot), their ids on the row. */
    @Test
    public void saveCreatesLotAndMasters() {
        OperationResult result = run("save", BILL, 1001L);
        assertTrue(messages(result), result.isSuccess());
        long lotId = stored("ococic_lot", new QFilter("number", "=", "L1"))[0].getLong("id");
        assertEquals(1, count("ococic_lotmovetrack", "lotid", lotId));
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject master : stored("ococic_snmainfile", new QFilter("hbillid", "=", 1001L))) {
            assertEquals(ONWAY.getValue(), master.getString("snstatus"));
            assertEquals(lotId, master.getLong("lotid_id"));
            masterIds.add(master.getLong("id"));
        }
        assertEquals(2, masterIds.size());
        assertEquals(lotId, row(1001L).getLong("lotnumberid_id"));
        for (DynamicObject sn : row(1001L).getDynamicObjectCollection("subentryentity")) {
            assertTrue(masterIds.remove(sn.getLong("serialid_id")));
        }
    }

    /**
     * Refused naming the row: a negative qty; row 2 short of serials after a row without serials.
     * The auxiliary serials of an earlier serial row (of 1001) are no repeats of a later row's.
     */
    @Test
    public void saveRefusesBadRows() {
        OperationResult result = run("save", BILL, 1001L, 1002L, 1003L);
        String messages = messages(result);
        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertTrue(messages, messages.contains("第1行，数量不正确"));
        assertTrue(messages, messages.contains("第2行分录中商品编码为ITEM-SN的序列号数量和序列号表记录条数不一致"));
        assertFalse(messages, messages.contains("辅序列号1存在重复"));
    }

    /**
     * Only the bills at fault are refused: 1004 (a serial in stock, a master's auxiliary serial 2 on
     * another serial), 1005 (a serial and an auxiliary serial in two rows); a row without serial unit
     * (1006) does not end the checks of the bill after it (1003).
     */
    @Test
    public void saveRefusesOnlyBillsAtFault() {
        OperationResult result = run("save", BILL, 1001L, 1004L, 1005L, 1006L, 1003L);
        String messages = messages(result);
        assertEquals(Collections.singletonList((Object) 1001L), result.getSuccessPkIds());
        assertTrue(messages, messages.contains("第1行分录商品的序列号单位不能为空"));
        assertTrue(messages, messages.contains("第2行分录中商品编码为ITEM-SN的序列号数量和序列号表记录条数不一致"));
    }

    /** inway "2": save tracks the lot and links the master, no lotnumberid; submit writes it or refuses a missing lot. */
    @Test
    public void returnBillSaveThenSubmit() {
        OperationResult result = run("save", BILL, 1011L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals(1, stored("ococic_lot", null).length);
        assertEquals(1, count("ococic_lotmovetrack", "billid", 1011L));
        assertEquals(0L, row(1011L).getLong("lotnumberid_id"));
        assertEquals(1102L, row(1011L).getDynamicObjectCollection("subentryentity").get(0).getLong("serialid_id"));

        result = run("submit", BILL, 1011L, 1012L);
        assertEquals(Collections.singletonList((Object) 1011L), result.getSuccessPkIds());
        assertTrue(messages(result), messages(result).contains("第1行，批号L9不存在"));
        assertEquals(1101L, row(1011L).getLong("lotnumberid_id"));

        // saved again beside an in bill of the same item: its lot id stays
        result = run("save", BILL, 1001L, 1011L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals(1101L, row(1011L).getLong("lotnumberid_id"));
    }

    /** Delete removes the lot, its track and the masters the saved bill made. */
    @Test
    public void deleteRemovesLotsAndMasters() {
        run("save", BILL, 1001L);
        OperationResult result = run("delete", BILL, 1001L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals(0, count("ococic_lot", "number", "L1"));
        assertEquals(0, count("ococic_lotmovetrack", "billid", 1001L));
        assertEquals(0, count("ococic_snmainfile", "hbillid", 1001L));
    }
}
