/*
 * Posts audited inventory report bills to the channel inventory account, but only bills whose
 * report channel uses inventory control mode "B". At transaction start it collects the qualifying
 * bill ids and passes them with the entity key "ococic_inventoryreport" to ChannelInvAccHelper. If
 * any errors come back, it records them on the operation result and empties the data entities, so
 * no bill of the batch goes on with the audit.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.occ.ococic.business.channelinv.ChannelInvAccHelper;
import kd.occ.ococic.util.CommonUtils;

/**
* @description 库存汇报单审核更新渠道库存账
*
*/
public class InventoryReportAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // 待获取的入账参数的源单ID
        List<Long> billIdList = new ArrayList<>(bills.length);
        for ( DynamicObject bill : bills ) {
            DynamicObject reportchannel = bill.getDynamicObject("reportchannelid");
            String invcontrolmode = reportchannel.getString("invcontrolmode") ;
            // Bills whose channel has any other mode are not posted here, so the helper may
            // receive an empty id list.
            if(StringUtils.equals(invcontrolmode,"B")){
                billIdList.add(bill.getLong("id"));
            }
        }

        Map<Long, List<String>> errorMessageData = ChannelInvAccHelper.updateChannelInvAccByBillAudit(billIdList,"ococic_inventoryreport");
        if(!CommonUtils.isNull(errorMessageData)){
            for(Map.Entry<Long, List<String>> errorMessageEntry : errorMessageData.entrySet()){
                List<String> errorMessages = errorMessageEntry.getValue();
                // For every error entry, the entry's first message is added to each bill of the
                // batch, not only to the bill named by the entry key, so one failure marks every
                // bill.
                for ( DynamicObject bill : bills ) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
                            bill.getPkValue());
                    errorInfo.setMessage(errorMessages.get(0));
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            // 将待更新渠道库存账的集合设置为空
            e.setDataEntities(new DynamicObject[0]);
        }
    }

}
