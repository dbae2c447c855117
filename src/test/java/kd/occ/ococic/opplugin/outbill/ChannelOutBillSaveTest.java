/*
 * Saves two out bills in one call and checks the serial and lot data each one writes back. One
 * bill's serial row is linked to an existing master. The other gets a new lot and a new on-way
 * master, and their ids are written onto its row.
 */
package kd.occ.ococic.opplugin.outbill;

import static kd.occ.ococic.enums.SnStatusEnum.ONWAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.occ.ococic.OperationTestBase;

/** Out bill save: serial links forward, lots and masters back in. */
public class ChannelOutBillSaveTest extends OperationTestBase {

    private static final String BILL = "ococic_channeloutbill";

    @Override
    protected String dataFile() {
        return "/outbill-save.json";
    }

    private static DynamicObject row(long billId) {
        return stored(BILL, billId).getDynamicObjectCollection("billentry").get(0);
    }

    /** outdirection "1" links the existing master; "2" makes a lot and an on-way master and writes their ids. */
    @Test
    public void saveLinksOrCreatesLotsAndMasters() {
        OperationResult result = run("save", BILL, 1301L, 1311L);
        assertTrue(messages(result), result.isSuccess());
        // Bill 1301's first serial row must point at the existing master 1303, not at a newly made
        // one.
        assertEquals(1303L, row(1301L).getDynamicObjectCollection("chnloutbill_sn").get(0).getLong("serialid_id"));

        DynamicObject[] lots = stored("ococic_lot", new QFilter("number", "=", "L8"));
        assertEquals(1, lots.length);
        // Exactly one master with this number shows that the save made no duplicate. It belongs to
        // bill 1311, is on the way, and carries the row's channel stock.
        DynamicObject[] masters = stored("ococic_snmainfile", new QFilter("number", "=", "SN-81"));
        assertEquals(1, masters.length);
        assertEquals(ONWAY.getValue(), masters[0].getString("snstatus"));
        assertEquals(1311L, masters[0].getLong("hbillid"));
        assertEquals(201L, masters[0].getLong("channelstockid_id"));
        assertEquals(lots[0].getLong("id"), row(1311L).getLong("lotid_id"));
        assertEquals(masters[0].getLong("id"), row(1311L).getDynamicObjectCollection("chnloutbill_sn").get(0).getLong("serialid_id"));
    }
}
