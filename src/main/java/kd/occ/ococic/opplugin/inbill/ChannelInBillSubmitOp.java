/*
 * Submits channel inbound bills. It loads the header, entry, lot and serial fields and registers
 * two validators, one for lot ids and one for serial numbers. It adds no transaction logic, so
 * submit changes nothing beyond what those validators allow.
 */
package kd.occ.ococic.opplugin.inbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.occ.ococic.validator.inbill.StockinBillWriteLotIdValidator;
import kd.occ.ococic.validator.inbill.StockinBillWriteSNValidator;

/**
 * @Description: 渠道入库单提交
 **/
public class ChannelInBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded into the bills handed to the validators registered below;
        // nothing else in this class reads them.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("supplychannelid");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("lotnumberid");//批次 lotnumberid.id
        e.getFieldKeys().add("lotnumber");//批次号
        e.getFieldKeys().add("projectid");//项目
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//过期日期
        e.getFieldKeys().add("serialqty");//序列号数量
        e.getFieldKeys().add("serialnumber");//序列号
        e.getFieldKeys().add("auxsno");//辅助号码
        e.getFieldKeys().add("auxsnt");//辅助码类型
        e.getFieldKeys().add("serialid");//序列号
        e.getFieldKeys().add("serialunit");//单位
        e.getFieldKeys().add("auxptyid");//新增入库辅助属性
        e.getFieldKeys().add("locationid");
        e.getFieldKeys().add("billtypeid");
        e.getFieldKeys().add("intype");
        e.getFieldKeys().add("settlecurrencyid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("instocktime");//入库时间
        e.getFieldKeys().add("serialcomment");//追溯记录
        e.getFieldKeys().add("billentry.seq");//分录顺序

        e.getFieldKeys().add("saleorg");
        e.getFieldKeys().add("sellorgchannel");

        e.getFieldKeys().add("inway");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
            // The lot-id validator is registered before the serial-number validator.
            e.addValidator(new StockinBillWriteLotIdValidator());
            e.addValidator(new StockinBillWriteSNValidator());
    }
}
