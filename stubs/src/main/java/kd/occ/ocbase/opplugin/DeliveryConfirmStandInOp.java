/** Stand-in for the delivery module's confirmdelivery operation. */
package kd.occ.ocbase.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores one delivery record (ocbsoc_delivery_record) per bill, unsigned (billstatus "A"), whose
 * source type is the bill's entity and whose one detail row names the bill (srcbillid, srcbillnumber).
 */
public class DeliveryConfirmStandInOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        DynamicObject[] records = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ocbsoc_delivery_record");
            record.set("billstatus", "A");
            record.set("sourcebilltype", bill.getDataEntityType().getName());
            DynamicObject detail = record.getDynamicObjectCollection("deliverydetail").addNew();
            detail.set("srcbillid", bill.getPkValue());
            detail.set("srcbillnumber", bill.getString("billno"));
            records[i] = record;
        }
        SaveServiceHelper.save(records);
    }
}
