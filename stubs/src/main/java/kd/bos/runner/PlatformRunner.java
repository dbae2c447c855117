/** Stand-in that plays the platform's part: loads data, runs operations as a user would, reports. */
package kd.bos.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Arguments: {@code <data.json> <entity:op:id[,id...]>... [--out FILE]}. Loads the data file, runs
 * each step through executeOperate, prints per step SUCCESS or FAILED, the ids that went through and
 * every message with its level, then writes the store to FILE (same format) so a later run can go on.
 */
public class PlatformRunner {
    public static void main(String[] args) throws IOException {
        String data = null;
        String out = null;
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--out".equals(args[i]) && i + 1 < args.length) {
                out = args[++i];
            } else if (data == null) {
                data = args[i];
            } else {
                steps.add(args[i]);
            }
        }
        if (data == null) {
            System.err.println("usage: PlatformRunner <data.json> <entity:op:id[,id...]>... [--out FILE]");
            System.exit(2);
        }
        JsonData.load(new File(data));
        for (String step : steps) {
            run(step);
        }
        if (out != null) {
            JsonData.write(new File(out));
            System.out.println("store written to " + out);
        }
    }

    private static void run(String step) {
        System.out.println("== " + step);
        String[] parts = step.split(":");
        if (parts.length != 3) {
            System.out.println("FAILED: a step is entity:op:id[,id...]");
            return;
        }
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate(parts[1], parts[0], parts[2].split(","), OperateOption.create());
        } catch (RuntimeException e) {
            System.out.println("FAILED: exception " + e);
            e.printStackTrace(System.out);
            return;
        }
        System.out.println((result.isSuccess() ? "SUCCESS" : "FAILED") + " ids: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info.getLevel() + (info.getPkValue() == null ? "" : " [" + info.getPkValue() + "]")
                    + ": " + info.getMessage());
        }
    }
}
