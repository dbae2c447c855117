package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the base module (kd.occ.ocbase): the error text of an operation result.
 */
public class OperationResultUtil {

    /**
     * The message of every error or validation info of the result, each once, joined with ";";
     * the result's own message when it has no info. Empty for a null result.
     */
    public static String getErrorInfoMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result == null) {
            return "";
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                addMessage(messages, info.getMessage());
            }
        }
        if (messages.isEmpty()) {
            addMessage(messages, result.getMessage());
        }
        return String.join(";", messages);
    }

    private static void addMessage(List<String> messages, String message) {
        if (message != null && !message.isEmpty() && !messages.contains(message)) {
            messages.add(message);
        }
    }
}
