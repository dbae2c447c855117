/*
 * Checks the serial numbers on the item rows of transfer bills before the operation goes ahead.
 * The in and out channels of all bills are passed to ChannelUtil in one call per direction to
 * learn which of them skip serial control. Each row of each bill is then checked. One-step
 * transfers (transmode "0") of serial items from a channel without serial control into one with it
 * are refused. When the out channel controls serials, the serial count and each serial's status,
 * item, auxiliary property, lot, project and dates must match the row. Otherwise the row's serial
 * data is cleared.
 */
package kd.occ.ococic.validator.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ococic.enums.SnStatusEnum;

public class TransBillSNValidator  extends AbstractValidator {
    @Override
    public void validate()  {
        if(dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //错误提示信息
        String snNumber = "";
        String snStatus = SnStatusEnum.INSTOCK.toString();
        String tipMsg = "";
        String itemNumber = "";
        long itemId = 0L;
        long auxptyId =0L;
        long lotId =0L;
        long projectId =0L;
        Date productDate =null;
        Date effectDate =null;
        //存在重复校验
        List<String> snList = new ArrayList<String>();
        //转换所有表单数据
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(dataEntities);
        
        // Channel ids are gathered for all bills first so that each direction needs one lookup;
        // the per-bill code below only reads the resulting maps.
        Set<Long> outChannelIdSet = billDynObjList.stream().map(r -> r.getLong("outchannelid_id")).collect(Collectors.toSet());
        Map<Long,Boolean> outChannelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(outChannelIdSet);//调出渠道是否不需要管控序列号
        Set<Long> inChannelIdSet = billDynObjList.stream().map(r -> r.getLong("inchannelid_id")).collect(Collectors.toSet());
        Map<Long,Boolean> inChannelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(inChannelIdSet);//调入渠道是否不需要管控序列号

        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject billDynObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("itementry");
            if(entryColl==null||entryColl.isEmpty()){
                continue;
            }
            
            // Counts rows from 1 as the loop advances, gives the row number shown in messages, and
            // restarts for each bill.
            int seq=0;
            long outChannelId = billDynObj.getLong("outchannelid_id");
            boolean outChannelIsNotContorlSN = outChannelIsNotContorlSnMap.get(outChannelId);
            long inChannelId = billDynObj.getLong("inchannelid_id");
            boolean inChannelIsNotContorlSN = inChannelIsNotContorlSnMap.get(inChannelId);
            String transmode = billDynObj.getString("transmode");
            
            for (DynamicObject entryDynObj : entryColl) {
                seq++;
                // 获取分录的商品
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if(itemDynObj!=null&&itemDynObj.getLong("id")!=0L){

                    //调出渠道不需要序列号，调入渠道控制序列号
                    if(outChannelIsNotContorlSN && !inChannelIsNotContorlSN&&"0".equals(transmode)){
                        if(itemDynObj.getBoolean("enableserial")){
                            tipMsg = ResManager.loadKDString("调入渠道需要商品序列号，不能执行一键调拨，请选用分步调拨。", "TransBillSNValidator_8", "occ-ococic-opplugin");
                            this.addErrorMessage(dataEntity,tipMsg);
                            continue;
                        }
                    }                    
                    
                    itemNumber = itemDynObj.getString("number");
                    //商品启用序列号且调出渠道控制序列号
                    DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    // Full serial checks run only when the item uses serials and the out channel
                    // controls them; otherwise the else branch below empties the row's serial
                    // data.
                    if(itemDynObj.getBoolean("enableserial")&&!outChannelIsNotContorlSN){
                        // The declared serial quantity must equal the number of serial sub-rows.
                        // compareTo ignores scale, so 3.00 against three rows passes, while 3
                        // against two rows fails and skips the per-serial checks.
                        if(entryDynObj.getBigDecimal("serialqty").compareTo(BigDecimal.valueOf(snEntryColl.size()))!=0){
                            tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号数量和序列号表记录条数不一致。", "TransBillSNValidator_0", "occ-ococic-opplugin");
                            this.addErrorMessage(dataEntity, String.format(tipMsg,seq,itemNumber));
                            continue;
                        }

                        // Row values are captured once and compared with each serial record below;
                        // the serial's project is matched against the row's out project.
                        snStatus = SnStatusEnum.INSTOCK.toString();
                        itemId =entryDynObj.getLong("itemid_id");
                        auxptyId = entryDynObj.getLong("auxptyid_id");
                        lotId = entryDynObj.getLong("lotid_id");
                        projectId = entryDynObj.getLong("outprojectid_id");
                        productDate = entryDynObj.getDate("productdate");
                        effectDate = entryDynObj.getDate("expiredate");
                        for (DynamicObject snEntryDynObj : snEntryColl) {
                            snNumber = snEntryDynObj.getString("serialnumber");
                            DynamicObject pageSerial = snEntryDynObj.getDynamicObject("serialid");
                            tipMsg = "";
                            //不是在库状态
                            if(!snStatus.equals(pageSerial.getString("snstatus"))){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不是在库状态。", "TransBillSNValidator_1", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号商品和调拨单的商品不一致
                            else if(pageSerial.getLong("itemid_id")!=itemId){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s与商品不一致。", "TransBillSNValidator_2", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号商品与调拨单的商品辅助属性不一致
                            else if(pageSerial.getLong("auxptyid_id")!=auxptyId){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s与商品的辅助属性不一致。", "TransBillSNValidator_3", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号商品与调拨单的商品批号不一致
                            else if(pageSerial.getLong("lotid_id")!=lotId){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s与分录的批号不一致。", "TransBillSNValidator_4", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号商品与调拨单的商品项目号不一致
                            else if(pageSerial.getLong("projectid_id")!=projectId){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s与分录的项目号不一致。", "TransBillSNValidator_5", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号商品与调拨单的商品生产日期、有效日期不一致
                            else if(!isSameDate(pageSerial.getDate("productdate"),productDate)||!isSameDate(pageSerial.getDate("effectivedate"),effectDate)){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s与分录的生产日期和有效日期不一致。", "TransBillSNValidator_6", "occ-ococic-opplugin");
                                tipMsg =String.format(tipMsg,seq,itemNumber,snNumber);
                            }
                            //序列号存在重复
                            if(snList.contains(snNumber)){
                                tipMsg = String.format(ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号存在重复。", "TransBillSNValidator_7", "occ-ococic-opplugin"), seq, itemNumber);
                            }
                            // Each serial is recorded even when it fails, so a later repeat of it
                            // is still caught.
                            snList.add(snNumber);
                            if(StringUtils.isNotEmpty(tipMsg)){
                                this.addErrorMessage(dataEntity,tipMsg);
                                // Stops at the first failing serial, so a row gives at most one
                                // serial-level message, and later serials on that row never enter
                                // the duplicate list.
                                break;
                            }
                        }
                    }else{
                        // Setting the quantity to zero and clearing the sub-rows changes the bill
                        // being processed, so serials chosen for an item or channel that does not
                        // track them are dropped.
                        entryDynObj.set("serialqty",BigDecimal.ZERO);
                        snEntryColl.clear();
                    }
                }
            }
        }
    }

    /**
     * Two nulls are equal and a single null is different; otherwise the dates match when
     * DateUtil.formatDate returns equal strings for both, so any part the format leaves out is
     * ignored.
     */
    private boolean isSameDate(Date date1, Date date2) {
        if(date1==null&&date2==null){
            return true;
        }
        if(date1!=null&&date2!=null&&DateUtil.formatDate(date1).equals(DateUtil.formatDate(date2))){
            return true;
        }
        return false;

    }
}
