/*
 * For each serial sub-entry of each entry row, looks up the serial master that matches the row and
 * the serial number, and links it into serialid. Blank serial numbers are skipped.
 */
package kd.occ.ococic.validator.inbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道入库单提交: 序列号子分录回写同号同商品的序列号主档
 */
public class StockinBillWriteSNValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("billentry")) {
                for (DynamicObject sn : row.getDynamicObjectCollection("subentryentity")) {
                    String snNumber = sn.getString("serialnumber");
                    if (StringUtils.isEmpty(snNumber)) {
                        continue;
                    }
                    DynamicObject snMainFile = SnMainFileHelper.getSnMainFile(row, snNumber);
                    // Finding no master is not an error here. The sub-entry simply keeps whatever
                    // serialid it already had.
                    if (snMainFile != null) {
                        sn.set("serialid", snMainFile);
                    }
                }
            }
        }
    }
}
