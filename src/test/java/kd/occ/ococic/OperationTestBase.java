package kd.occ.ococic;

import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.JsonData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations as the platform does: a fresh store with the master data of base.json and the
 * bills of the test's own data file, then executeOperate by ids.
 */
public abstract class OperationTestBase {

    /** The test's data file (a resource), loaded after base.json. */
    protected abstract String dataFile();

    @Before
    public void loadData() {
        DataStore.clear();
        load("/base.json");
        load(dataFile());
    }

    protected static void load(String resource) {
        JsonData.load(new InputStreamReader(OperationTestBase.class.getResourceAsStream(resource), StandardCharsets.UTF_8));
    }

    protected static OperationResult run(String operation, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    /** Every message of the result, one per line. */
    protected static String messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getLevel() + ": " + info.getMessage());
        }
        return String.join("\n", messages);
    }

    /** The stored record, or null. */
    protected static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("id", "=", id).toArray());
    }

    /** The stored records of an entity matching the filter (all of them when it is null). */
    protected static DynamicObject[] stored(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : filter.toArray());
    }

    /** Runs the operations in order on the stored record; each must succeed. */
    protected static void pass(String entity, long id, String... operations) {
        for (String operation : operations) {
            OperationResult result = run(operation, entity, id);
            assertTrue(operation + ": " + messages(result), result.isSuccess());
        }
    }

    /** The channel's account quantity of the item, all its stock keys together. */
    protected static int acc(long channelId, long itemId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject acc : stored("ococic_channelinvacc", new QFilter("channelid", "=", channelId).and("itemid", "=", itemId))) {
            sum = sum.add(acc.getBigDecimal("baseqty"));
        }
        return sum.intValueExact();
    }

    /** The status of the serial master with that number. */
    protected static String sn(String number) {
        return stored("ococic_snmainfile", new QFilter("number", "=", number))[0].getString("snstatus");
    }
}
