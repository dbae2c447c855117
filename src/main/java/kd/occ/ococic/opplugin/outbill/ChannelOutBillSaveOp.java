/*
 * Handles the saving of channel out bills. At transaction start it splits the batch by
 * "outdirection": "2" counts as reverse and any other value, null included, counts as forward. For
 * forward bills, each serial sub-entry's serialid is filled from the serial master file whose
 * number matches. For reverse bills, it first saves lot master data and serial master files, then
 * writes the returned lot and serial ids back onto the entries, matched by item id and number. The
 * two instance lists carry the split from beginOperationTransaction into handlerBillEntities.
 */
package kd.occ.ococic.opplugin.outbill;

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
import kd.occ.ococic.validator.outbill.ChannelOutBillLotValidatorNew;
import kd.occ.ococic.validator.outbill.StockoutBillSaveValidator;

/**
 * @description 渠道出库单-保存
 */
public class ChannelOutBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 保存反方向的渠道出库单集合
     * */
    protected List<DynamicObject> oppositeOutBillEntities = new ArrayList<>(8);

    /**
     * 保存正方向的渠道出库单集合
     * */

    protected List<DynamicObject> forwardOutBillEntities = new ArrayList<>(8);

    /**
     * @description 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // billtypeid, lotnumber and the "chnloutbill_sn" sub-entry with serialnumber and serialid
        // are read in handlerBillEntities.
        List<String> keys = new ArrayList<>(32);
        keys.add("billno");
        keys.add("billtypeid");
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
        keys.add("billentry.seq");
        keys.add("auxptyid");
        keys.add("stockid");
        keys.add("stockaddrid");
        keys.add("srcbillentryid");
        // 序列号档案备注
        keys.add("serialcomment");
        // 子单据体
        keys.add("chnloutbill_sn");
        // 出库日期
        keys.add("outdate");
        keys.add("materielid");
        keys.add("auxptyunitid");
        keys.add("present");
        keys.add("saleorgchannelid");
        e.getFieldKeys().addAll(keys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockoutBillSaveValidator());
        // 添加批次校验校验器
        e.addValidator(new ChannelOutBillLotValidatorNew());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // 区分正方向、反方向的渠道出库单，如果方向不同，不能放在同一个集合的之上
        for ( DynamicObject dataEntity : dataEntities ) {
            // The direction is compared as a string through isOppositeDirection, so a null value
            // lands in the forward list.
            if ( isOppositeDirection((String) dataEntity.get("outdirection")) ) {
                oppositeOutBillEntities.add(dataEntity);
            } else {
                forwardOutBillEntities.add(dataEntity);
            }
        }
        // 按照出库方向去处理序列号的逻辑
        handlerBillEntities(oppositeOutBillEntities,false);
        handlerBillEntities(forwardOutBillEntities,true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * 处理单据实体集合
     * */
    protected void handlerBillEntities(List<DynamicObject> entities,boolean isOutWay){
        // An empty list needs no work.
        if(CollectionUtils.isEmpty(entities)) return;

        // 正方向：按序列号查询SN档案并回填
        if ( isOutWay ) {

            for ( DynamicObject entity : entities ) {
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
                for ( DynamicObject entry : entries ) {

                    DynamicObject item = entry.getDynamicObject("itemid");
                    // Only entries whose item has enableserial set are filled; entries without an
                    // item are skipped.
                    if (null != item && item.getBoolean("enableserial")) {

                        DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");

                        for ( DynamicObject subEntry : subEntries ) {
                            String snNumber = subEntry.getString("serialnumber");
                            // 查询SN序列号
                            DynamicObject[] sns = BusinessDataServiceHelper.load(
                                    "ococic_snmainfile", "id", new QFilter[] {
                                            new QFilter("number", "=", snNumber)
                                    });
                            if (sns != null && sns.length > 0) {
                                Long snId = (Long) sns[0].getPkValue();
                                subEntry.set("serialid_id",snId);
                            }
                        }
                    }

                }
            }
        } else {
            // 回写走入进来的单据实体的批次id
            List<LotVO> lotVOS = LotHelper.saveLotByDynamicObjects(oppositeOutBillEntities, "ococic_channeloutbill");

            /**
             * key 物料id
             * value:key 批次号
             * value:value 批次id
             * */
            Map<Long, Map<String,Long>> itemIdAndLotMap = new HashMap<>();
            // Builds item id to lot number to lot id. For example, lots A1 (id 10) and A2 (id 11)
            // of item 5 give {5: {A1: 10, A2: 11}}; a repeated number keeps the last id.
            for ( LotVO vo : lotVOS ) {
                itemIdAndLotMap.putIfAbsent(vo.getItemID(),new HashMap<>());
                itemIdAndLotMap.get(vo.getItemID()).put(vo.getNumber(),vo.getLotID());
            }

            if(!CollectionUtils.isEmpty(lotVOS)){
                for ( DynamicObject entity : entities ) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");

                    for ( DynamicObject entry : entries ) {
                        // 更新批次
                        Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();
                        String lotNumber = entry.getString("lotnumber");

                        Map<String, Long> lotNumberIdMap = itemIdAndLotMap.get(itemId);
                        if(!CollectionUtils.isEmpty(lotNumberIdMap)){
                            // An entry whose lot number is not among the returned lots gets
                            // lotid_id set to null; items missing from the map are left untouched.
                            Long lotId = lotNumberIdMap.get(lotNumber);
                            entry.set("lotid_id",lotId);
                        }
                    }
                }
            }

            List<DynamicObject> updateSnEntities = new ArrayList<>();
            for(DynamicObject outBillEntity:oppositeOutBillEntities){
                long billtypeid = outBillEntity.getLong("billtypeid.id");
                DynamicObject outchannel = outBillEntity.getDynamicObject("outchannelid");
                String invcontrolmode = outchannel.getString("invcontrolmode");
                // This is the same rule the audit uses to choose bills for posting: mode "B" bills
                // are skipped unless they have this fixed bill type.
                if ( StringUtils.equals(invcontrolmode, "B") && billtypeid != 1640631427215145984L ) {
                    continue;
                }
                updateSnEntities.add(outBillEntity);
            }

            // 反方向主数据SN保存处理。
            List<SnMainFileVO> snMainFileVOS = SnMainFileHelper.saveSnMainFileBySave(updateSnEntities, "ococic_channeloutbill");

            /**
             * key 物料ID
             * value:key SN序列号
             * value:value SNid
             * */
            Map<Long, Map<String,Long>> itemIdAndSNMap = new HashMap<>();
            // Same shape as the lot map: item id to serial number to serial master file id.
            for ( SnMainFileVO vo : snMainFileVOS ) {
                itemIdAndSNMap.putIfAbsent(vo.getItemID(),new HashMap<>());
                itemIdAndSNMap.get(vo.getItemID()).put(vo.getNumber(),vo.getSnMainFileID());
            }

            if(!CollectionUtils.isEmpty(snMainFileVOS)){

                for ( DynamicObject entity : entities ) {

                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");

                    for ( DynamicObject entry : entries ) {
                        Long itemId = (Long) entry.getDynamicObject("itemid").getPkValue();

                        Map<String, Long> snNumberIdMap = itemIdAndSNMap.get(itemId);
                        if(!CollectionUtils.isEmpty(snNumberIdMap)){

                            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");

                            for ( DynamicObject subEntry : subEntries ) {
                                String snNumber = subEntry.getString("serialnumber");

                                // Serial numbers that the save did not return get serialid_id set
                                // to null.
                                Long snId = snNumberIdMap.get(snNumber);
                                subEntry.set("serialid_id",snId);
                            }
                        }
                    }
                }
            }
        }

    }

    protected boolean isOppositeDirection(String directionCode){
        return "2".equals(directionCode);
    }
}
