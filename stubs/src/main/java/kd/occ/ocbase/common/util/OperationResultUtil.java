/** Stand-in for the base module (kd.occ.ocbase): the error text of an operation result. */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    /**
     * The message of every error or validation info of the result, each once, joined with ";".
     */
    public static String getErrorInfoMsg(OperationResult result) {
        Set<String> messages = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return String.join(";", messages);
    }
}
