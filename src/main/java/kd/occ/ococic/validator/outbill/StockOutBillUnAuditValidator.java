/*
 * A validator whose validate method is empty, so it never reports an error for any bill.
 */
package kd.occ.ococic.validator.outbill;

import kd.bos.entity.validate.AbstractValidator;

public class StockOutBillUnAuditValidator extends AbstractValidator {
	@Override
	public void validate() {
	}
}
