/*
 * Unaudits channel out bills in a batch. onPreparePropertys loads the bill, entry, lot and
 * serial-number fields that the two validators and the transaction step read. Only bills whose out
 * channel's invcontrolmode is not "B", or whose bill type id is the single listed one, go to the
 * ledger rollback and the serial-number rollback. Delivery-record deletion and lot deletion take
 * every bill in the batch. Ledger errors are attached to their bills and stop the batch, and a
 * signed or undeletable delivery record throws.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.validator.invacc.InvAccUpdateUnAuditValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillUnAuditSNValidator;

/**
 * Unaudit operation for the channel out bill. Inside the transaction the channel inventory ledger
 * is rolled back first; only when that has no errors are the delivery records pushed from the bills
 * deleted and serial numbers and lots rolled back.
 */
public class ChannelOutBillUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the needed keys to the operation's field list so that these properties are loaded on
     * the entities passed to the validators and to beginOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = new ArrayList<>(17);
        keys.add("billno");
        keys.add("billtypeid");
        keys.add("outchannelid");
        keys.add("billentry.seq");
        keys.add("itemid");
        keys.add("lotid");
        keys.add("lotnumber");
        keys.add("projectid");
        keys.add("productdate");
        keys.add("expiredate");
        keys.add("snquantity");
        keys.add("serialnumber");
        keys.add("serialid");
        keys.add("snunit");
        keys.add("srcbillentryid");
        keys.add("serialcomment");
        keys.add("chnloutbill_sn");
        keys.add("serialid");
        keys.add("present");
        e.getFieldKeys().addAll(keys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 序列号校验
        e.addValidator(new ChannelOutBillUnAuditSNValidator());
        //反审核校验渠道存货台账
        e.addValidator(new InvAccUpdateUnAuditValidator());
    }

    /**
     * Works on the entities that passed the validators. It builds two id lists: all bills, and the
     * subset whose inventory ledger and serial numbers must be rolled back.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //删除批号表的数据
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIdList = new ArrayList<>(bills.length);
        List<Long> updateInvBillIdList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdList.add(bill.getLong("id"));
            long billtypeid = bill.getLong("billtypeid.id");
            DynamicObject outchannel = bill.getDynamicObject("outchannelid");
            String invcontrolmode = outchannel.getString("invcontrolmode");
            // Bills of a channel whose invcontrolmode is "B" are left out, except the one bill
            // type id, which is always included. For example, a bill from a channel with mode "A"
            // is added, whatever its type.
            if (!StringUtils.equals(invcontrolmode, "B") || billtypeid == 1640631427215145984L) {
                updateInvBillIdList.add(bill.getLong("id"));
            }
        }
        // Each returned entry adds one error per message to the bill of its key.
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillUnAudit(updateInvBillIdList, "ococic_channeloutbill");
        // An empty or null map means the ledger rollback succeeded for every bill in the list.
        if (!CommonUtils.isNull(errorMessageData)) {
            for (Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                List<String> errorMessages = errorMessageEntry.getValue();
                for (String errorMessage : errorMessages) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, errorMessageEntry.getKey());
                    errorInfo.setMessage(errorMessage);
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // Emptying the entities leaves no bill for the rest of the operation, so one ledger
            // error stops the unaudit for the whole batch; nothing below is written.
            e.setDataEntities(new DynamicObject[0]);
            return;
        }
        //删除发货记录: a signed record throws here, which rolls back the transaction
        deleteDeliveryRecord(billIdList);
        // Serial numbers use the filtered list, like the ledger rollback, while lot deletion on
        // the next line uses every bill id.
        SnMainFileHelper.saveSnMainFileByUnAudit(updateInvBillIdList, "ococic_channeloutbill");
        LotHelper.deleteLot(billIdList, "ococic_channeloutbill");
    }

    /**
     * Finds the delivery records whose detail source bill id is one of these channel out bills. It
     * refuses when any of them is signed, and otherwise deletes them through the standard delete
     * operation so that that operation's own rules run.
     */
    public void deleteDeliveryRecord(List<Long> billIds) {
        QFilter qfilter = new QFilter("deliverydetail.srcbillid", "in", billIds);
        qfilter.and("sourcebilltype", "=", "ococic_channeloutbill");
        DynamicObjectCollection records = QueryServiceHelper.query("ocbsoc_delivery_record", "id,billno,billstatus,deliverydetail.srcbillnumber", qfilter.toArray());
        // No pushed records is not an error; the unaudit simply continues.
        if (records == null || records.size() == 0) {
            return;
        }

        List<Long> recordIds = new ArrayList<>(records.size());
        Set<String> signnumbers = new LinkedHashSet<>();
        for (DynamicObject record : records) {
            long recordId = record.getLong("id");
            // The query returns one row per delivery detail, so the same record id can come back
            // several times. Each record is counted once, and non-positive ids are skipped.
            if (recordId <= 0 || recordIds.contains(recordId)) {
                continue;
            }
            recordIds.add(recordId);
            String signstatus = record.getString("billstatus");
            //如果已签收
            if (!("C".equalsIgnoreCase(signstatus) || "D".equalsIgnoreCase(signstatus))) {
                continue;
            }
            // A LinkedHashSet keeps source bill numbers in first-seen order without repeats. Two
            // signed records from bill X give just "X" in the message.
            signnumbers.add(record.getString("deliverydetail.srcbillnumber"));
        }

        if (!signnumbers.isEmpty()) {
            //已签收不允许反审核
            throw new KDBizException(String.format(ResManager.loadKDString("渠道出库单 [%s] 已下推的发货记录已签收，不允许反审核",
                    "ChannelOutBillUnAuditOp_1", "occ-ococic-opplugin",
                    new Object[0]), String.join(",", signnumbers)));
        }
        // Any exception inside this block, including the one built from the delete result below,
        // is rethrown with the "failed to delete delivery records" prefix.
        try {

            if (recordIds.size() > 0) {
                OperationResult oResult = OperationServiceHelper.executeOperate("delete", "ocbsoc_delivery_record", recordIds.toArray(), OperateOption.create());
                if (oResult != null && !oResult.isSuccess()) {
                    String msg = "";
                    List<IOperateInfo> errorInfoList = oResult.getAllErrorOrValidateInfo();
                    if (errorInfoList != null && errorInfoList.size() > 0) {
                        for (IOperateInfo errofInfo : errorInfoList) {
                            // Because msg starts empty, joining the messages "a" and "b" gives
                            // ";a;b".
                            msg = String.join(";", msg, errofInfo.getMessage());
                        }
                    }
                    // Falls back to the result's overall message when no per-row message was
                    // collected.
                    if (StringUtils.isEmpty(msg)) {
                        msg = oResult.getMessage();
                    }
                    // When both sources are empty, the failed result passes without an exception.
                    if (StringUtils.isNotEmpty(msg)) {
                        throw new KDBizException(msg);
                    }
                }
            }
        } catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("删除发货记录失败：%s",
                    "ChannelOutBillUnAuditOp_2", "occ-ococic-opplugin",
                    new Object[0]), e.getMessage()));
        }

    }

}
