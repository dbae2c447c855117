/*
 * Reverses the audit of channel inbound bills. Every bill id goes into billIdList, but only bills
 * passing the in-channel/bill-type test go into updateInvBillIdList. The inventory-account
 * reversal and the serial-master update use the filtered list, while lot deletion uses the full
 * one. With no account errors, serial masters and lots are updated and the method returns.
 * Otherwise the errors are attached per bill and the whole batch is dropped.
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
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.inbill.ChannelInBillUnAuditSNValidator;
import kd.occ.ococic.validator.invacc.InvAccUpdateUnAuditValidator;

/**
 * @Description: 渠道入库单反审核
 **/
public class ChannelInBillUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");//追溯单号
        e.getFieldKeys().add("billtypeid");
        // Needed because beginOperationTransaction reads the in-channel's invcontrolmode.
        e.getFieldKeys().add("inchannelid");
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("lotnumberid");//批次 lotnumberid.id
        e.getFieldKeys().add("lotnumber");//批次号
        e.getFieldKeys().add("projectid");//项目
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//过期日期
        e.getFieldKeys().add("serialqty");//序列号数量
        e.getFieldKeys().add("serialnumber");//序列号
        e.getFieldKeys().add("serialid");//序列号
        e.getFieldKeys().add("serialunit");//单位
        e.getFieldKeys().add("billentry.seq");//分录顺序
        e.getFieldKeys().add("ispresent"); //是否赠品

        // sourceentryid and srcbillentity are loaded but not read in this class.
        e.getFieldKeys().add("sourceentryid");
        e.getFieldKeys().add("srcbillentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The serial-number unaudit check is registered before the inventory-account unaudit
        // check.
        e.addValidator(new ChannelInBillUnAuditSNValidator());
        e.addValidator(new InvAccUpdateUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(bills.length);
        List<Long> updateInvBillIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Every bill is added here whatever its mode, so lots are deleted for all bills in the
            // batch.
            billIdList.add(bill.getLong("id"));

            long billtypeid = bill.getLong("billtypeid.id");
            DynamicObject inchannel = bill.getDynamicObject("inchannelid");
            String invcontrolmode = inchannel.getString("invcontrolmode");
            // Same test as in audit and save. A "B"-mode bill of another type still has its lots
            // deleted but keeps its inventory account and serial masters unchanged.
            if(!StringUtils.equals(invcontrolmode,"B") || billtypeid==1640633200499768320L) {
                updateInvBillIdList.add(bill.getLong("id"));
            }
        }

        // 更新渠道库存账
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillUnAudit(updateInvBillIdList,"ococic_channelinbill");
        // 输出错误信息
        if(CommonUtils.isNull(errorMessageData)){
            // No inventory-account errors means the data entities are kept and the unaudit
            // proceeds.
            // SN主档反审核更新
            SnMainFileHelper.saveSnMainFileByUnAudit(updateInvBillIdList,"ococic_channelinbill");
            // 删除批次档案
            LotHelper.deleteLot(billIdList,"ococic_channelinbill");
            // The return keeps the error branch below from running after a clean reversal.
            return;
        }
        if (!CommonUtils.isNull(errorMessageData)) {
            // 遍历错误信息并输出
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                // Each message goes to the bill of its map entry.
                List<String> errorMessages = errorMessageEntry.getValue();
                for (String errorMessage : errorMessages){
                    // The map key, a bill id, ties each message to its bill; all messages share
                    // the code "errorcode_001".
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,errorMessageEntry.getKey());
                    errorInfo.setMessage(errorMessage);
                    this.operationResult.addErrorInfo(errorInfo);
                }

            }
            // Clearing the data entities stops the unaudit for the whole batch; no SN master or
            // lot has been touched then.
            e.setDataEntities(new DynamicObject[0]);
        }
    }
}
