/** Stand-in for the platform API (kd.bos): a validator of an operation, run on the records of the batch. */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * The three add methods file a ValidationErrorInfo with the record's pk, batch index and row index
 * into validateResult, which must be set first, or they throw.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected ValidateResult validateResult;
    private String operateKey;
    private String entityKey;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "", "", message, level));
    }
}
