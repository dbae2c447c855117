/** Stand-in for the base module (kd.occ.ocbase): the error text of an operation result. */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    /**
     * The message of every error or validation info of the result, each once, joined with ";".
     * Empty for a null result.
     */
    public static String getErrorInfoMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            if (message != null && !message.isEmpty() && !messages.contains(message)) {
                messages.add(message);
            }
        }
        return String.join(";", messages);
    }
}
