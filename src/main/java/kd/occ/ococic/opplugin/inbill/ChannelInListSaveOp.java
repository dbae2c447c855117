/*
 * Saves a channel inbound list. It loads item, material, auxiliary property, lot, serial and base
 * quantity fields and registers one list validator, with no transaction logic of its own.
 */
package kd.occ.ococic.opplugin.inbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.occ.ococic.validator.inbill.ChannelInListValidator;

/**
 * @Description: 渠道入库清单保存
 **/
public class ChannelInListSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("auxptyid");
        e.getFieldKeys().add("lotnumber");
        e.getFieldKeys().add("serialnumber");
        e.getFieldKeys().add("serialunit");
        e.getFieldKeys().add("baseqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
            // The only validator added beyond whatever the base class registers.
            e.addValidator(new ChannelInListValidator());
    }

}
