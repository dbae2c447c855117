/*
 * Checks the inventory report. Submit goes through but warns about a row with zero stock. Audit
 * sets the account only for the channel that is controlled by report.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ococic.OperationTestBase;

/**
 * Inventory report submit and audit. IR-1 (1001, channel 103 "B"): 7 ITEM-PLAIN, row 2
 * ITEM-SN 0; IR-2 (1002, channel 102): 99 ITEM-PLAIN. ITEM-PLAIN accounts: 3 on 103, 5 on 102.
 */
public class InventoryReportTest extends OperationTestBase {

    private static final String REPORT = "ococic_inventoryreport";

    @Override
    protected String dataFile() {
        return "/inventoryreport.json";
    }

    @Test
    public void submitWarnsAboutZeroRowAndGoesThrough() {
        OperationResult result = run("submit", REPORT, 1001L);
        assertTrue(messages(result), result.isSuccess());
        // A zero row is a warning, not an error, so the report still reaches status B.
        assertTrue(messages(result), messages(result).contains("Warning: 第2行存在库存为0的分录"));
        assertEquals("B", stored(REPORT, 1001L).getString("billstatus"));
    }

    @Test
    public void auditSetsOnlyTheReportControlledChannelsAccount() {
        OperationResult result = run("audit", REPORT, 1001L, 1002L);
        assertEquals(messages(result), 2, result.getSuccessPkIds().size());
        // On channel 103 the report's 7 replaces the 3 that was there, and row 2 sets 0. Channel
        // 102 keeps its 5, even though IR-2 reports 99.
        assertEquals(7, acc(103, 502));
        assertEquals(0, acc(103, 501));
        assertEquals(5, acc(102, 502));
    }
}
