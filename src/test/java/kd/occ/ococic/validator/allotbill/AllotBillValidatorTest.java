package kd.occ.ococic.validator.allotbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ococic.OperationTestBase;

/**
 * Allocation bill save, submit and audit (AllotBillValidator): imported keys and sums, duplicate
 * and channel scope checks, negative availability under the org's control type.
 */
public class AllotBillValidatorTest extends OperationTestBase {

    private static final String BILL = "ococic_allotbill";

    @Override
    protected String dataFile() {
        return "/allotbill.json";
    }

    /** Rows 1 and 2 share a source (30 + 70), row 3 is another warehouse; scopes differ, so no duplicate. */
    @Test
    public void saveFillsImportedKeysAndSums() {
        OperationResult result = run("save", BILL, 1001L);
        assertTrue(messages(result), result.isSuccess());
        DynamicObjectCollection rows = stored(BILL, 1001L).getDynamicObjectCollection("entryentity");
        DynamicObject r1 = rows.get(0), r2 = rows.get(1), r3 = rows.get(2);
        assertEquals(r1.getString("skey"), r2.getString("skey"));
        assertNotEquals(r1.getString("skey"), r3.getString("skey"));
        assertEquals(0, new BigDecimal(100).compareTo(r1.getBigDecimal("sumbaseqty")));
        assertEquals(0, new BigDecimal(100).compareTo(r2.getBigDecimal("sumbaseqty")));
        assertEquals(0, new BigDecimal(5).compareTo(r3.getBigDecimal("sumbaseqty")));
        // scope 102, 101: distinct ids sorted; several channels "B", one channel "A"
        assertEquals("101,102", r1.getString("ckey"));
        assertEquals("101", r2.getString("ckey"));
        assertEquals("B", r1.getString("allottype"));
        assertEquals("A", r2.getString("allottype"));
        String pkey = r1.getString("pkey");
        assertTrue(pkey, pkey.startsWith(r1.getString("skey")) && pkey.contains("501") && pkey.endsWith("101,102"));
        // by percent with percent 0 but a quantity becomes by quantity
        assertEquals("B", r1.getString("calculatetype"));
        // the stored keys pass submit
        assertTrue(messages(run("submit", BILL, 1001L)).isEmpty());
        assertEquals("B", stored(BILL, 1001L).getString("billstatus"));
    }

    /** 1002: same rows, channel scope in another order; 1003: an empty scope and a repeated channel. */
    @Test
    public void duplicateSourcesAndEmptyScopesRefused() {
        OperationResult result = run("save", BILL, 1002L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("分配源,分配明细,渠道范围 存在重复数据."));
        assertNull(stored(BILL, 1002L).getDynamicObjectCollection("entryentity").get(0).getString("skey"));
        result = run("save", BILL, 1003L);
        assertFalse(result.isSuccess());
        String messages = messages(result);
        assertTrue(messages, messages.contains("渠道范围 存在 空数据."));
        assertTrue(messages, messages.contains("渠道范围 存在 重复数据."));
        assertFalse(messages, messages.contains("存在重复数据."));
    }

    /** Over-allocated 60 units + 50 % of 100 under strong (1011), warning (1012), no control (1013). */
    @Test
    public void auditChecksOverAllocationByControlType() {
        OperationResult strong = run("audit", BILL, 1011L);
        assertFalse(strong.isSuccess());
        assertTrue(messages(strong), messages(strong).contains("负可用量,审核失败"));
        assertFalse("C".equals(stored(BILL, 1011L).getString("billstatus")));
        OperationResult warning = run("audit", BILL, 1012L);
        assertTrue(warning.isSuccess());
        assertTrue(messages(warning), messages(warning).startsWith("Warning: ") && messages(warning).contains("负可用量,是否继续"));
        assertEquals("C", stored(BILL, 1012L).getString("billstatus"));
        OperationResult none = run("audit", BILL, 1013L);
        assertTrue(none.isSuccess());
        assertEquals("", messages(none));
        assertEquals("C", stored(BILL, 1013L).getString("billstatus"));
        // strong control: 60 units + 40 % of one source and 80 of another pass
        OperationResult within = run("audit", BILL, 1014L);
        assertTrue(messages(within), within.isSuccess() && messages(within).isEmpty());
    }
}
