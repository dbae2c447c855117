/** Stand-in for the platform API (kd.bos): the messages one validator run gives. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
