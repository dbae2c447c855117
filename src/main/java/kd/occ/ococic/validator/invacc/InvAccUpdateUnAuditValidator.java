package kd.occ.ococic.validator.invacc;

/**
 * @description 反审核校验渠道库存账
 * The audit check, reversed: an error on each bill whose reversal would leave an account row below
 * zero.
 */
public class InvAccUpdateUnAuditValidator extends InvAccUpdateAuditValidator {

    @Override
    protected boolean isAudit() {
        return false;
    }
}
