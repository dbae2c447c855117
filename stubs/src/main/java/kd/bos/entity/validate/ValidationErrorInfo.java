/** Stand-in for the platform API (kd.bos): a message of a validator about one record of the batch. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;

    public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndex = dataEntityIndex;
        setMessage(message);
    }

    /** The position, in the operation's batch, of the record the message is about. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
