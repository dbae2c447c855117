package kd.occ.ococic.validator.invacc;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;

/**
 * @description 审核校验渠道库存账
 * Before the transaction: an error on each bill of a channel controlled by bills whose posting,
 * on top of the bills before it in the batch, would leave an account row below zero.
 */
public class InvAccUpdateAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return;
        }
        Map<Long, List<String>> errors = ChannelInvAccHelper.checkBills(
                DynamicObjectUtils.convertDynamicObjList(this.dataEntities), getEntityKey(), isAudit());
        for (ExtendedDataEntity data : this.dataEntities) {
            List<String> messages = errors.get(data.getDataEntity().getLong("id"));
            if (messages != null) {
                for (String message : messages) {
                    addErrorMessage(data, message);
                }
            }
        }
    }

    /** True: the bills' posting is checked; false: its reversal. */
    protected boolean isAudit() {
        return true;
    }
}
