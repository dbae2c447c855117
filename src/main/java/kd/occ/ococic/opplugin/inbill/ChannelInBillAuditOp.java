/*
 * Audits channel inbound bills. onPreparePropertys names the header, entry and serial fields to
 * load, and onAddValidators registers three validators. beginOperationTransaction then posts
 * qualifying bills to the channel inventory account and saves their serial-number masters. A bill
 * qualifies when its in-channel's invcontrolmode is not "B", or when its bill type id equals one
 * fixed id. If the account update returns any error, every message is attached to the operation
 * result and the data entities are emptied, so the serial-master step runs only when the whole
 * batch posts cleanly.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.inbill.ChannelInBillSNValidator;
import kd.occ.ococic.validator.inbill.StockinBillCommonValidator;
import kd.occ.ococic.validator.invacc.InvAccUpdateAuditValidator;

/**
 * @Description: 渠道入库单审核
 **/
public class ChannelInBillAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded into the bills that the later events receive.
        // beginOperationTransaction itself reads only billtypeid, inchannelid and the bill id from
        // them.
        e.getFieldKeys().add("supplychannelid");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("auxptyid");//新增入库辅助属性
        e.getFieldKeys().add("lotnumberid");//批次 lotnumberid.id
        e.getFieldKeys().add("lotnumber");//批次号
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("locationid");
        e.getFieldKeys().add("stocktype");
        e.getFieldKeys().add("stockstatus");
        e.getFieldKeys().add("ownerid");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("keeperid");
        e.getFieldKeys().add("keepertype");
        e.getFieldKeys().add("itemnumber");
        e.getFieldKeys().add("producedate");
        e.getFieldKeys().add("expirydate");
        e.getFieldKeys().add("baseunitid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("assistunitid");
        e.getFieldKeys().add("assistqty");
        e.getFieldKeys().add("inway");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("sellorgchannel");
        // Needed because beginOperationTransaction dereferences inchannelid to read its
        // invcontrolmode.
        e.getFieldKeys().add("inchannelid");//逻辑仓库     物理仓 仓库 warehouse 库位 locationid
        e.getFieldKeys().add("billno");//追溯单号
        e.getFieldKeys().add("projectid");//项目
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//过期日期
        e.getFieldKeys().add("serialqty");//序列号数量
        e.getFieldKeys().add("serialnumber");//序列号
        e.getFieldKeys().add("auxsno");//辅助号码
        e.getFieldKeys().add("auxsnt");//辅助码类型
        e.getFieldKeys().add("serialid");//序列号
        e.getFieldKeys().add("serialunit");//单位
        e.getFieldKeys().add("billtypeid");
        e.getFieldKeys().add("intype");
        e.getFieldKeys().add("settlecurrencyid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("instocktime");
        e.getFieldKeys().add("serialcomment");//追溯记录
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("ispresent");
        e.getFieldKeys().add("saleorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validators are registered in this order: common inbound checks, then serial-number
        // checks, then inventory-account checks.
        super.onAddValidators(e);
        // 校验方案设置
        e.addValidator(new StockinBillCommonValidator());
        e.addValidator(new ChannelInBillSNValidator());
        e.addValidator(new InvAccUpdateAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // The list is sized for every bill, but only bills passing the in-channel/bill-type test
        // below are added.
        List<Long> billIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {

            // billtypeid.id reads the primary key of the referenced bill type, not the reference
            // object itself.
            long billtypeid = bill.getLong("billtypeid.id");
            DynamicObject inchannel = bill.getDynamicObject("inchannelid");
            // The in-channel is used without a null check, so every bill reaching this point is
            // expected to have one.
            String invcontrolmode = inchannel.getString("invcontrolmode");
            // Traced cases: mode "B" with any other type id is skipped; mode "B" with this type id
            // is included; any other mode, or a null mode, is included regardless of type.
            if(!StringUtils.equals(invcontrolmode,"B") || billtypeid==1640633200499768320L) {
                billIdList.add(bill.getLong("id"));
            }
        }
        // 更新渠道库存账
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList,"ococic_channelinbill");

        // 输出错误信息
        if (!CommonUtils.isNull(errorMessageData)) {
            // 遍历错误信息并输出
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                // Each message goes to the bill of its map entry.
                List<String> errorMessages = errorMessageEntry.getValue();
                for (String errorMessage : errorMessages){
                    // The map key is passed as the third argument, which ties each message to the
                    // bill id it was reported for. Every message uses the same code,
                    // "errorcode_001".
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001",ErrorLevel.Error,errorMessageEntry.getKey());
                    errorInfo.setMessage(errorMessage);
                    this.operationResult.addErrorInfo(errorInfo);
                }

            }
            // Emptying the data entities stops the audit for the whole batch whenever any
            // inventory-account error comes back; no serial master is written then.
            e.setDataEntities(new DynamicObject[0]);
            return;
        }
        //SN主档保存
        SnMainFileHelper.saveSnMainFileByAudit(billIdList,"ococic_channelinbill");
    }
}
