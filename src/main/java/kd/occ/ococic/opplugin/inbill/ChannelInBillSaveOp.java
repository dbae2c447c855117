/*
 * Saves channel inbound bills and fills in their lot and serial references. Bills are split by
 * inway: "1" goes to BillEntities, and any other value, including null, goes to RedBillEntities.
 * For BillEntities, lots are saved for all of them and serial masters for those passing the
 * in-channel/bill-type test. Maps keyed by item id, then number, are built from the returned value
 * objects, and the ids are written into entry lotnumberid_id and subentry serialid_id. For
 * RedBillEntities, lots are saved without writing ids back. Each serial number of a serial-enabled
 * item is looked up one at a time.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;
import kd.occ.ococic.pojo.LotVO;
import kd.occ.ococic.pojo.SnMainFileVO;
import kd.occ.ococic.validator.inbill.ChannelInBillSNValidator;
import kd.occ.ococic.validator.inbill.StockinBillCommonValidator;
import kd.occ.ococic.validator.sn.SerialNumberSaveValidator;

/**
 * @Description: 渠道入库单保存
 **/

public class ChannelInBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded into the bills the validators and beginOperationTransaction
        // receive; inway decides which branch each bill takes.
        e.getFieldKeys().add("supplychannelid");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billtypeid");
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
        e.getFieldKeys().add("billtypeid");
        e.getFieldKeys().add("intype");
        e.getFieldKeys().add("settlecurrencyid");
        e.getFieldKeys().add("materialid");
        e.getFieldKeys().add("instocktime");//入库时间
        e.getFieldKeys().add("serialcomment");//追溯记录

        e.getFieldKeys().add("ispresent"); //是否赠品
        e.getFieldKeys().add("billentry.seq");//分录顺序

        e.getFieldKeys().add("saleorg");
        e.getFieldKeys().add("sellorgchannel");

        e.getFieldKeys().add("inway");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered in order: common inbound checks, serial-number checks, then serial-number
        // save checks.
        super.onAddValidators(e);
        // 校验方案设置
        e.addValidator(new StockinBillCommonValidator());
        e.addValidator(new ChannelInBillSNValidator());
        e.addValidator(new SerialNumberSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // BillEntities holds bills with inway "1"; RedBillEntities holds all others.
        List<DynamicObject> BillEntities = new ArrayList<>();
        List<DynamicObject> RedBillEntities = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // isInWay is true only for the exact string "1".
            if(isInWay((String) dataEntity.get("inway"))){
                BillEntities.add(dataEntity);
            }else {
                RedBillEntities.add(dataEntity);
            }
        }
        if(!CollectionUtils.isEmpty(BillEntities)){
            // 批次档案保存
            List<LotVO> lotVOS = LotHelper.saveLotByDynamicObjects(BillEntities, "ococic_channelinbill");
            Map<Long,Map<String,Long>> itemIdAndLotMap = new HashMap<>();
            for(LotVO vo:lotVOS){
                // Builds item id → lot number → lot id. If two value objects share an item and
                // number, the later one wins; for example item 100 with "L1"→5 and then "L1"→7
                // keeps 7.
                itemIdAndLotMap.putIfAbsent(vo.getItemID(),new HashMap<>());
                itemIdAndLotMap.get(vo.getItemID()).put(vo.getNumber(),vo.getLotID());
            }
            //SN主档保存
            List<DynamicObject> updateSnEntities=new ArrayList<>();
            // Same test as in the audit. Bills whose in-channel mode is "B" get serial masters
            // only when their bill type id matches the fixed id.
            for(DynamicObject billEntity:BillEntities){
                long billtypeid = billEntity.getLong("billtypeid.id");
                DynamicObject inchannel = billEntity.getDynamicObject("inchannelid");
                String invcontrolmode = inchannel.getString("invcontrolmode");
                if(!StringUtils.equals(invcontrolmode,"B") || billtypeid==1640633200499768320L) {
                    updateSnEntities.add(billEntity);
                }
            }
            // updateSnEntities may be empty; the helper is still called with it.
            List<SnMainFileVO> snMainFileVOS = SnMainFileHelper.saveSnMainFileBySave(updateSnEntities, "ococic_channelinbill");
            Map<Long,Map<String,Long>> itemIdAndSNMap = new HashMap<>();
            for(SnMainFileVO vo:snMainFileVOS){
                itemIdAndSNMap.putIfAbsent(vo.getItemID(),new HashMap<>());
                // Builds item id → serial number → serial master id, with the same last-wins rule
                // as the lot map.
                itemIdAndSNMap.get(vo.getItemID()).put(vo.getNumber(),vo.getSnMainFileID());
            }
            // The write-back walks BillEntities only. An entry is touched only if its item id is a
            // key in the lot or SN map.
            if(!CollectionUtils.isEmpty(snMainFileVOS) || !CollectionUtils.isEmpty(lotVOS)){
                //设置批次和SN
                for (DynamicObject entity : BillEntities) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entries) {
                        // The cast needs itemid set on every entry with a Long primary key.
                        Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
                        String lotNumber = entry.getString("lotnumber");
                        Map<String, Long> lotNumberIdMap = itemIdAndLotMap.get(itemId);
                        if(!CollectionUtils.isEmpty(lotNumberIdMap)){
                            // If the entry's lot number is not in its item's map, get returns null
                            // and null is written. For example, map {"L1":5} with lot "L2" sets
                            // lotnumberid_id to null.
                            Long lotId = lotNumberIdMap.get(lotNumber);
                            entry.set("lotnumberid_id",lotId);
                        }
                        Map<String, Long> snNumberIdMap = itemIdAndSNMap.get(itemId);
                        if(!CollectionUtils.isEmpty(snNumberIdMap)){
                            // Every serial subentry of the entry is updated. A serial number
                            // missing from the map writes null, just as for lots.
                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject subEntry : subEntries) {
                                String snNumber = subEntry.getString("serialnumber");
                                Long snId = snNumberIdMap.get(snNumber);
                                subEntry.set("serialid_id",snId);
                            }
                        }
                    }
                }
            }
        }
        if(!CollectionUtils.isEmpty(RedBillEntities)){
            // The returned lot value objects are not kept, so lot ids are not written back for
            // these bills.
            LotHelper.saveLotByDynamicObjects(RedBillEntities, "ococic_channelinbill");
            for(DynamicObject entity:RedBillEntities){
                DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entryColl){
                    DynamicObject item = entry.getDynamicObject("itemid");
                    //SN对象
                    if(null != item  && item.getBoolean("enableserial")){
                        DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject subEntry : subEntries) {
                            String snNumber = subEntry.getString("serialnumber");
                            // One query per serial number, matched on number alone. When several
                            // masters match, the first returned is used; when none match,
                            // serialid_id is left as it was.
                            DynamicObject[] sns = BusinessDataServiceHelper.load("ococic_snmainfile", "id",
                                    new QFilter[]{new QFilter("number", "=", snNumber)});
                            if(sns!=null&&sns.length>0){
                                Long snId = (Long) sns[0].getPkValue();
                                subEntry.set("serialid_id",snId);
                            }
                        }
                    }
                }
            }
        }
    }
    //正向入库单据判断
    private boolean isInWay(String directionCode){
        // Because the literal comes first, a null directionCode returns false instead of throwing.
        if("1".equals(directionCode)){
            return true;
        }
        return false;
    }

    /**
     * Overridden with an empty body, so no post-transaction work runs on save.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
