/** Stand-in for the platform API (kd.bos): one message of an operation result. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
