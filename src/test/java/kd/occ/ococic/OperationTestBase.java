package kd.occ.ococic;

import java.io.InputStreamReader;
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
}
