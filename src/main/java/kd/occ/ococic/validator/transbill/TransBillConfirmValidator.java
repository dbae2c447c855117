/*
 * Blocks confirming any transfer bill whose bill type number is ococic_transbill_BT_S10 and adds a
 * message to each such bill; bills with no bill type pass, and an empty batch returns at once.
 */
package kd.occ.ococic.validator.transbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TransBillConfirmValidator  extends AbstractValidator {

    @Override
    public void validate()  {
        if(dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject billDynObj = dataEntity.getDataEntity();
            DynamicObject billType = billDynObj.getDynamicObject("billtypeid");
            // The type is matched by its number string, not by its id.
            if(billType!=null&&"ococic_transbill_BT_S10".equals(billType.getString("number"))){
                String tipMsg = ResManager.loadKDString("调账订单不能进行调拨","TransBillConfirmValidator_0", "occ-ococic-opplugin");
                this.addErrorMessage(dataEntity,tipMsg);
            }

        }
    }
}
