package kd.occ.ococic.opplugin.inbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ococic.OperationTestBase;

/** In-list save: serial rows. */
public class ChannelInListSaveTest extends OperationTestBase {

    @Override
    protected String dataFile() {
        return "/inlist.json";
    }

    /** Base quantity 2 of a serial item and a serial on two rows are refused; the good row goes through. */
    @Test
    public void saveChecksSerialRows() {
        OperationResult result = run("save", "ococic_channelinlist", 1201L, 1202L, 1203L, 1204L);
        String messages = messages(result);
        assertEquals(messages, Collections.singletonList((Object) 1204L), result.getSuccessPkIds());
        assertTrue(messages, messages.contains("基本单位数量必须等于1"));
        assertEquals(messages, 2, messages.split("序列号SN-42存在重复", -1).length - 1);
    }
}
