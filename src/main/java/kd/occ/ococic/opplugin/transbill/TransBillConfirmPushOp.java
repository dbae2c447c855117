/*
 * Confirms channel transfer bills by generating their channel stock documents before the operation
 * transaction. For each bill, every item entry row is converted by a fixed rule into channel out
 * bills, which are saved, submitted and audited. Unless transmode is "1", the same rows are then
 * converted into channel in bills and processed the same way. If no in bill id comes back, the
 * audited out bills are unaudited and deleted. autoAuditBill and deleteAuditBill share the
 * cleanup: a failed step removes the bills already created for that form and throws, which ends
 * the loop for the remaining bills.
 */
package kd.occ.ococic.opplugin.transbill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.common.pagemodel.ococic.OcocicTransbill;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ococic.validator.transbill.TransBillConfirmValidator;
import kd.occ.ococic.validator.transbill.TransBillSNValidator;

/**
 * @Description 渠道间调拨单确认下推出入库单操作
 */
public class TransBillConfirmPushOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the entry, lot, warehouse, keeper, owner and serial fields the validators check, plus
     * the transmode and channel fields read here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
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
        fieldKeys.add("billtypeid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验渠道未启用控制序列号库存组织的序列号库存
        e.addValidator(new TransBillConfirmValidator());
        //渠道启用序列号且为不控制库存时，序列号必填
        e.addValidator(new TransBillSNValidator());
    }

    /**
     * @Description 下推出库单、入库单并保存、提交、审核
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取校验通过的单据
        DynamicObject[] billDynObjs = e.getDataEntities();
        // With no bill left after validation there is nothing to push.
        if (CommonUtils.isNull(billDynObjs)) {
            return;
        }

        //渠道调拨单确认后生成渠道出入库单
        String outRule = "1321722640557386752";
        String inRule = "1321722769070861312";
        // The source form id is read from the first bill and used for every bill in the batch.
        String formId = billDynObjs[0].getDataEntityType().getName();

        // Each bill is pushed on its own, so its out and in bills can be rolled back without
        // touching the documents of other bills.
        for (DynamicObject billDynObj : billDynObjs) {
            //获取下推行集合
            List<ListSelectedRow> needPushRowList = getNeedPushSelectRowList(new DynamicObject[]{billDynObj});
            //获取并处理出库单下推结果
            List<DynamicObject> pushOutBillList = BotpHelper.getConvertResultBill(needPushRowList, formId, "ococic_channeloutbill", outRule);
            List<Long> outBillIdList = autoAuditBill(pushOutBillList, "ococic_channeloutbill");
            // An empty id list means the out conversion produced no bill, so no in bill is
            // attempted for it either.
            if (CommonUtils.isNull(outBillIdList) || "1".equals(billDynObj.getString("transmode"))) { //调拨方式为1时不生成渠道入库单
                continue;
            }
            List<Long> inBillIdList = null;
            // The finally block runs both when the in push throws and when it returns nothing.
            // inBillIdList stays null on an exception, so the out bills are removed before the
            // exception propagates.
            try {
                //获取并处理入库单下推结果
                List<DynamicObject> pushInBillList = BotpHelper.getConvertResultBill(needPushRowList, formId, "ococic_channelinbill", inRule);
                inBillIdList = autoAuditBill(pushInBillList, "ococic_channelinbill");
            } finally {
                if (CommonUtils.isNull(inBillIdList)) { // 若入库单未生成，反审核并删除出库单
                    // The out bills are audited at this point, so true makes deleteAuditBill
                    // unaudit them before deleting.
                    deleteAuditBill("ococic_channeloutbill", outBillIdList, true);
                }
            }
        }
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * @Description 获取调拨单下推渠道出/入库单所需要下推的行集合
     * @param billDynObjs
     * @return
     */
    private List<ListSelectedRow> getNeedPushSelectRowList(DynamicObject[] billDynObjs) {
        // The capacity assumes about ten entry rows per bill; the list grows if there are more.
        List<ListSelectedRow> needPushRowList = new ArrayList<>(billDynObjs.length * 10);
        for (DynamicObject dynObj : billDynObjs) {
            DynamicObjectCollection entryColl = dynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                // Each item entry row becomes a selected row keyed by the bill id and the entry
                // id, which is the form the conversion helper takes.
                ListSelectedRow selectRow = new ListSelectedRow(dynObj.getLong("id"));
                selectRow.setEntryEntityKey("itementry");
                selectRow.setEntryPrimaryKeyValue(entryDynObj.getLong("id"));
                needPushRowList.add(selectRow);
            }
        }
        return needPushRowList;
    }


    /**
     * @Description 保存、提交、审核
     * @param pushBillList
     * @param formId
     * @return
     */
    private List<Long> autoAuditBill(List<DynamicObject> pushBillList, String formId) {
        // An empty list tells the caller that nothing was generated.
        if (CommonUtils.isNull(pushBillList)) {
            return new ArrayList<>(0);
        }
        String billName = getBillName(formId);

        OperationResult saveResult = OperationServiceHelper.executeOperate("save", formId, pushBillList.toArray(new DynamicObject[pushBillList.size()]), CommonUtils.getOperateOption());
        if (!saveResult.isSuccess()) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}自动保存失败:{1}", "TransBillConfirmPushOp_0", "occ-ococic-opplugin", new Object[0]), billName, CommonUtils.getErrDetail(saveResult)));
        }

        // Only the ids that saved successfully are submitted and audited; each id is turned into a
        // Long through its string form.
        List<Long> billIdList = saveResult.getSuccessPkIds().stream().map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", formId, billIdList.toArray(), CommonUtils.getOperateOption());
        if (!submitResult.isSuccess()) {
            // The bills are only saved at this point, so a plain delete is enough to undo them.
            OperationServiceHelper.executeOperate("delete", formId, billIdList.toArray(), CommonUtils.getOperateOption());
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}自动提交失败:{1}", "TransBillConfirmPushOp_1", "occ-ococic-opplugin", new Object[0]), billName, CommonUtils.getErrDetail(submitResult)));
        }

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", formId, billIdList.toArray(), CommonUtils.getOperateOption());
        if (!auditResult.isSuccess()) {
            // The bills are submitted but not audited, so false makes deleteAuditBill unsubmit
            // them before deleting.
            deleteAuditBill(formId, billIdList, false);
            throw new KDBizException(getAuditMsg(formId, auditResult));
        }
        return billIdList;
    }

    /**
     * @Description 删除单据
     * @param formId
     * @param billIdList
     * @param isAuditSuccess 是否审核成功
     */
    private void deleteAuditBill(String formId, List<Long> billIdList, boolean isAuditSuccess) {
        // The filter is used only by the direct deletes below, which remove rows by id without
        // running the delete operation.
        QFilter qFilter = new QFilter("id", "in", billIdList);
        OperationResult operationResult = null;
        if (isAuditSuccess) {
            // 审核成功，反审核
            operationResult = OperationServiceHelper.executeOperate("unaudit", formId, billIdList.toArray(), CommonUtils.getOperateOption());
        } else {
            // 提交成功，反提交
            operationResult = OperationServiceHelper.executeOperate("unsubmit", formId, billIdList.toArray(), CommonUtils.getOperateOption());
        }
        // When the operation returns no result, the bills are left as they are and no exception is
        // raised.
        if (null == operationResult) {
            return;
        } else if (operationResult.isSuccess()) {
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId, billIdList.toArray(), CommonUtils.getOperateOption());
            if (!deleteResult.isSuccess()) {
                // When the delete operation fails, the rows are removed directly and the delete
                // errors are still reported through an exception.
                DeleteServiceHelper.delete(formId, qFilter.toArray());
                throw new KDBizException(getAuditMsg(formId, deleteResult));
            }
        } else {
            DeleteServiceHelper.delete(formId, qFilter.toArray());
            throw new KDBizException(getAuditMsg(formId, operationResult));
        }

    }

    /**
     * Builds the message from the "automatic audit failed" template, using the form's display name
     * and the result's error detail.
     */
    private String getAuditMsg(String formId, OperationResult operationResult) {
        return MessageFormat.format(ResManager.loadKDString("{0}自动审核失败:{1}", "TransBillConfirmPushOp_2", "occ-ococic-opplugin", new Object[0]), getBillName(formId), CommonUtils.getErrDetail(operationResult));
    }

    /**
     * Any form id other than the channel out bill gets the channel-in name.
     */
    private String getBillName(String formId) {
        return "ococic_channeloutbill".equals(formId) ? ResManager.loadKDString("渠道出库", "TransBillConfirmPushOp_3", "occ-ococic-opplugin", new Object[0]) : ResManager.loadKDString("渠道入库", "TransBillConfirmPushOp_4", "occ-ococic-opplugin", new Object[0]);
    }

}
