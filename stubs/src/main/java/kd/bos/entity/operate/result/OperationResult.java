/** Stand-in for the platform API (kd.bos): the outcome of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    /** No Error or FatalError message. */
    public boolean isSuccess() {
        for (IOperateInfo info : infos) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }

    /** The ids of the records the operation's action ran on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Every message: validation messages of all levels, plug-in messages and errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    /** The messages joined with "; ". */
    public String getMessage() {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : infos) {
            messages.add(info.getMessage());
        }
        return String.join("; ", messages);
    }
}
