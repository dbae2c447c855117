/** Stand-in for the base module (kd.occ.ocbase): a validator that hands the whole batch to save, submit or audit by the operate key. */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Subclasses override the ones they check; here they do nothing.
 */
public abstract class BatchFastValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] datas = getDataEntities();
        if ("save".equals(operateKey)) {
            save(datas);
        } else if ("submit".equals(operateKey)) {
            submit(datas);
        } else if ("audit".equals(operateKey)) {
            audit(datas);
        }
    }

    public void save(ExtendedDataEntity[] datas) {
    }

    public void submit(ExtendedDataEntity[] datas) {
    }

    public void audit(ExtendedDataEntity[] datas) {
    }
}
