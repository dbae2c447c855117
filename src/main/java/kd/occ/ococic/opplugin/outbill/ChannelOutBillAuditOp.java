/*
 * Handles the audit of channel out bills. It preloads the fields that later steps read and
 * registers serial, lot and inventory account validators. At transaction start it posts selected
 * bills to the channel inventory account and, only if that returns no errors, saves serial master
 * files and lot master data. At transaction end it picks the bills that need a delivery and runs
 * "confirmdelivery" on them, throwing when that fails. The two transaction events share only the
 * data entities array, so emptying it at the start leaves the end step with nothing to do.
 */
package kd.occ.ococic.opplugin.outbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.validator.invacc.InvAccUpdateAuditValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillLotValidator;
import kd.occ.ococic.validator.outbill.ChannelOutBillSNValidator;

/**
 * @description 渠道出库单-审核
 *
 */
public class ChannelOutBillAuditOp extends AbstractOperationServicePlugIn {

    /**
     * @description 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The list covers header fields read at the start, such as billtypeid and outchannelid,
        // entry fields read at the end, such as srcbillentity and srcbillid, and the
        // "chnloutbill_sn" sub-entry fields used when serial master files are written.
        List<String> keys = new ArrayList<>(32);
        keys.add("itemid");
        keys.add("auxptyid");
        keys.add("lotid");
        keys.add("lotnumber");
        keys.add("stockid");
        keys.add("stockaddrid");
        keys.add("stocktypeid");
        // 库存状态
        keys.add("stockstatusid");
        keys.add("ownerid");
        keys.add("ownertype");
        keys.add("keeperid");
        keys.add("keepertype");
        keys.add("projectid");
        keys.add("productdate");
        keys.add("expiredate");
        keys.add("baseunitid");
        keys.add("basequantity");
        keys.add("unitid");
        keys.add("quantity");
        keys.add("auxptyunitid");
        keys.add("auxquantity");
        keys.add("outdirection");
        keys.add("org");
        keys.add("saleorgchannelid");
        keys.add("orderchannelid");
        keys.add("outchannelid");
        keys.add("billno");
        // 序列号数量
        keys.add("snquantity");
        // 序列号
        keys.add("serialnumber");
        // 序列号档案
        keys.add("serialid");
        keys.add("snunit");
        keys.add("materielid");
        keys.add("creator");
        keys.add("createtime");
        // 参照来源源单分录id
        keys.add("srcbillentryid");
        // 序列号档案备注
        keys.add("serialcomment");
        // 子单据体
        keys.add("chnloutbill_sn");
        keys.add("billentry.seq");
        // 出库日期
        keys.add("outdate");
        // 是否赠品
        keys.add("present");
        // 来源单据
        keys.add("srcbillentity");
        keys.add("srcbillid");
        // 单据类型
        keys.add("billtypeid");
        e.getFieldKeys().addAll(keys);
    }

    /**
     * 新增校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加SN校验校验器
        e.addValidator(new ChannelOutBillSNValidator());
        // 添加批次校验校验器
        e.addValidator(new ChannelOutBillLotValidator());
        e.addValidator(new InvAccUpdateAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // 待获取的入账参数的源单ID
        List<Long> billIdList = new ArrayList<>(bills.length);
        for ( DynamicObject bill : bills ) {
            long billtypeid = bill.getLong("billtypeid.id");
            DynamicObject outchannel = bill.getDynamicObject("outchannelid");
            String invcontrolmode = outchannel.getString("invcontrolmode");
            // A bill is posted when its out channel is not in mode "B", or when its bill type is
            // this fixed id whatever the mode. For example, a mode "B" bill of another type is
            // left out of posting, and also out of the serial master file save below, because that
            // save takes the same id list.
            if ( !StringUtils.equals(invcontrolmode, "B") || billtypeid == 1640631427215145984L ) {
                billIdList.add(bill.getLong("id"));
            }
        }

        // 更新渠道库存账
        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList,"ococic_channeloutbill");
        // Any error from the inventory account update stops the whole batch. Emptying the data
        // entities leaves no bill for the later steps, including delivery creation in
        // endOperationTransaction, and the return skips the serial and lot writes below.
        if(!CommonUtils.isNull(errorMessageData)){
            for(Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()){
                List<String> errorMessages = errorMessageEntry.getValue();
                // Each message becomes its own error, tied to the bill id given by the entry key.
                for ( String errorMessage : errorMessages ) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
                            errorMessageEntry.getKey());
                    errorInfo.setMessage(errorMessage);
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // 将待更新渠道库存账的集合设置为空
            e.setDataEntities(new DynamicObject[0]);
            return;
        }

        // 根据出库单SN分录，新增或者回写主档序列号档案
        SnMainFileHelper.saveSnMainFileByAudit(billIdList,"ococic_channeloutbill");
        // 根据单据实体，更新批次主档数据
        LotHelper.saveLotByDynamicObjects(Arrays.asList(bills),"ococic_channeloutbill");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataArray = e.getDataEntities();

        // The array is empty after a failed posting at the start, so in that case no delivery is
        // created.
        if (dataArray != null && dataArray.length > 0) {

            List<DynamicObject> dataList = Arrays.asList(dataArray);

            // 需要生成配送单的单据
            List<DynamicObject> needCreateDelivery = new ArrayList<>();

            // 调拨单id对应的渠道出库单
            Map<Long,DynamicObject> transBillOutStockMap = new HashMap<>();

            for ( DynamicObject data : dataList ) {
                DynamicObjectCollection billEntry = data.getDynamicObjectCollection("billentry");
                // 当业务单据分录为空的时候，跳过后续操作
                if (CollectionUtils.isEmpty(billEntry)) continue;

                // 渠道出库单的单据类型id
                long billtypeid = DynamicObjectUtils.getPkValue(data.getDynamicObject("billtypeid"));

                // 订货渠道，存在时需要生成配送单
                DynamicObject orderchannel = data.getDynamicObject("orderchannelid");
                // 先获取渠道出库单分录的第一行分录的源单类型
                String srcbillEntity = billEntry.get(0).getString("srcbillentity");
                if("ococic_transbill".equals(srcbillEntity)){
                    // The map is keyed by the transfer bill id, so when two out bills come from
                    // the same transfer bill, only the last one stays in the map.
                    transBillOutStockMap.put(billEntry.get(0).getLong("srcbillid"),data);
                }else {
                    if(orderchannel!=null){
                        // Any other bill gets a delivery only when it has an order channel and its
                        // bill type differs from this fixed id.
                        if(billtypeid != 1028198029112451072L){
                            needCreateDelivery.add(data);
                        }
                    }
                }

            }

            // 调拨单按配送方式决定是否生成配送单
            if(!transBillOutStockMap.isEmpty()){
                String selectFields = String.join(",","transmode","id");
                QFilter filter = new QFilter("id", "in", transBillOutStockMap.keySet());
                // One query covers all source transfer bills. Only those whose transmode is "1"
                // add their out bill to the delivery list; transfer bills that the query does not
                // return add nothing.
                DynamicObjectCollection transBillEntity = QueryServiceHelper.query("ococic_transbill", selectFields, filter.toArray());
                if(transBillEntity!=null && !transBillEntity.isEmpty()){
                    for ( DynamicObject transBill : transBillEntity ) {
                        if("1".equals(transBill.getString("transmode"))){
                            needCreateDelivery.add(transBillOutStockMap.get(transBill.getLong("id")));
                        }
                    }
                }

            }

            if(needCreateDelivery != null && !needCreateDelivery.isEmpty()){
                // 执行生成配送单的操作
                OperationResult result = OperationServiceHelper.executeOperate("confirmdelivery",
                        "ococic_channeloutbill",
                        needCreateDelivery.toArray(new DynamicObject[needCreateDelivery.size()]), CommonUtils.getOperateOption());

                // 判断操作对象集合的配送单是否生成成功
                if(!result.isSuccess()){
                    // Throwing stops the audit and reports the joined error text from the delivery
                    // operation.
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
                }
            }
        }
        super.endOperationTransaction(e);
    }
}
