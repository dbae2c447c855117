/** Stand-in for the platform API (kd.bos): runs an operation with its registered plug-ins and validators. */
package kd.bos.servicehelper.operation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * The operation registry is every *.properties file in the classpath folder "operations/", lines
 * "entity.operation=Class[,Class...]"; a class is a plug-in or a validator.
 */
public class OperationServiceHelper {
    private static final String REGISTRY = "operations";

    /** Runs the operation on these records (they are changed in place, e.g. given ids on save). */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] records,
                                                 OperateOption option) {
        // The option argument is not read in this stub, whereas the platform hands the
        // OperateOption on to the operation so that its plug-ins can read the option's variables.
        return run(operation, entity, new ArrayList<>(Arrays.asList(records)), new OperationResult());
    }

    /** Runs the operation on the stored records with these ids; a missing id is reported as an error. */
    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = DataStore.get(entity, id);
            if (record == null) {
                result.addErrorInfo(error(id, entity + " " + id + " does not exist"));
            } else {
                records.add(record);
            }
        }
        return run(operation, entity, records, result);
    }

    private static OperationResult run(String operation, String entity, List<DynamicObject> batch,
                                       OperationResult result) {
        // 1. records: on save, new records and rows get ids first, and billstatus A
        if ("save".equals(operation)) {
            for (DynamicObject record : batch) {
                DataStore.assignIds(record);
                if (record.getString("billstatus") == null || record.getString("billstatus").isEmpty()) {
                    record.set("billstatus", "A");
                }
            }
        }
        // 2. plug-ins and validators of the registry
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        List<Object> registered = registered(entity + "." + operation);
        for (Object instance : registered) {
            if (instance instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                plugIn.setOperationResult(result);
                plugIn.onPreparePropertys(new PreparePropertysEventArgs());
                plugIns.add(plugIn);
            }
        }
        for (Object instance : registered) {
            if (instance instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) instance).onAddValidators(validatorArgs);
            } else {
                validatorArgs.addValidator((AbstractValidator) instance);
            }
        }
        // 3. validators: a record with an Error or FatalError leaves the batch
        boolean[] dropped = new boolean[batch.size()];
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> remaining = new ArrayList<>();
            for (int i = 0; i < batch.size(); i++) {
                if (!dropped[i]) {
                    remaining.add(new ExtendedDataEntity(batch.get(i), i, 0));
                }
            }
            if (remaining.isEmpty()) {
                break;
            }
            validator.setDataEntities(remaining.toArray(new ExtendedDataEntity[0]));
            validator.setValidateResult(new ValidateResult());
            validator.setOperateKey(operation);
            validator.setEntityKey(entity);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                fail(result, e);
                return result;
            }
            for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                result.addErrorInfo(info);
                int index = info.getDataEntityIndex();
                if (info.getLevel() != ErrorLevel.Warning) {
                    dropped[index] = true;
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            if (!dropped[i]) {
                passed.add(batch.get(i));
            }
        }
        if (passed.isEmpty()) {
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                result.addErrorInfo(error(null, "No data to " + operation + " on " + entity));
            }
            return result;
        }
        // 4. before the transaction, then the transaction, undone on an exception
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(passed.toArray(new DynamicObject[0]));
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
            }
        } catch (RuntimeException e) {
            fail(result, e);
            return result;
        }
        Object snapshot = DataStore.snapshot();
        List<Object> done = new ArrayList<>();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(beforeArgs.getDataEntities());
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            DynamicObject[] records = beginArgs.getDataEntities();
            for (DynamicObject record : records) {
                defaultAction(operation, entity, record);
                done.add(record.getPkValue());
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(records);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(endArgs);
            }
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            done.clear();
            fail(result, e);
        }
        // 5. the ids the action ran on
        result.getSuccessPkIds().addAll(done);
        return result;
    }

    /** save stores; submit, audit, unaudit/unsubmit set billstatus B, C, A and store; delete removes. */
    private static void defaultAction(String operation, String entity, DynamicObject record) {
        String status = null;
        switch (operation) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "delete":
                DataStore.delete(entity, record.getPkValue());
                return;
            default:
                return;
        }
        if (status != null) {
            record.set("billstatus", status);
        }
        DataStore.save(record);
    }

    private static void fail(OperationResult result, RuntimeException e) {
        result.addErrorInfo(error(null, e.getMessage() != null ? e.getMessage() : e.toString()));
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk);
        info.setMessage(message);
        return info;
    }

    /** New instances of the classes registered for "entity.operation", in registry order. */
    private static List<Object> registered(String key) {
        ClassLoader loader = OperationServiceHelper.class.getClassLoader();
        List<Object> instances = new ArrayList<>();
        try {
            for (Properties registry : registries(loader)) {
                String classes = registry.getProperty(key);
                if (classes == null) {
                    continue;
                }
                for (String name : classes.split(",")) {
                    instances.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the operation registry for " + key + ": " + e, e);
        }
        return instances;
    }

    /** Every registry file, from the registry folders on the classpath. */
    private static List<Properties> registries(ClassLoader loader) throws IOException, URISyntaxException {
        List<Properties> registries = new ArrayList<>();
        Enumeration<URL> urls = loader.getResources(REGISTRY);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".properties"));
                Arrays.sort(files);
                for (File file : files) {
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        registries.add(read(in));
                    }
                }
            }
        }
        return registries;
    }

    private static Properties read(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return properties;
    }
}
