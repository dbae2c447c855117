/*
 * Registers the serial-number validator for saving a channel transfer bill, and loads the entry,
 * lot, warehouse, keeper, owner, serial and channel fields that it reads.
 */
package kd.occ.ococic.opplugin.transbill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.occ.ocbase.common.pagemodel.ococic.OcocicTransbill;
import kd.occ.ococic.validator.transbill.TransBillSNValidator;

/**
 * @Description 渠道间调拨单
 */
public class TransBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are added to the shared field list in place, so they are loaded along with whatever
        // the base class requested.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(OcocicTransbill.E_itementry_id);
        fieldKeys.add("itemid");
        fieldKeys.add("auxptyid");
        fieldKeys.add("lotid");
        fieldKeys.add("lotnumber");
        fieldKeys.add("productdate");
        fieldKeys.add("expiredate");
        fieldKeys.add("outprojectid");
        fieldKeys.add("outwarehouseid");
        fieldKeys.add("outlocationid");
        fieldKeys.add("outkeeperid");
        fieldKeys.add("outkeepertype");
        fieldKeys.add("outownerid");
        fieldKeys.add("outownertype");
        fieldKeys.add("serialqty");
        fieldKeys.add("serialid");
        fieldKeys.add("serialnumber");
        fieldKeys.add("transmode");
        fieldKeys.add("outchannelid");
        fieldKeys.add("inchannelid");
    }

    /**
     * The save operation registers only the serial-number check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //渠道启用序列号且为不控制库存时，序列号必填
        e.addValidator(new TransBillSNValidator());

    }

}
