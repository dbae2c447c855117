/*
 * Validates channel stock-in bills before an operation runs, adding an error message against the
 * bill for each failed rule instead of throwing. validate first collects the in-channel ids of all
 * bills and fetches, in one call, whether each channel skips serial-number control. It then checks
 * each bill's header fields and walks its entry rows. Each row goes through required-field checks,
 * which stop at the first failure, and then lot-number checks that query the lot archive
 * ococic_lot and its move-track records. For inbound direction "1", the lot checks may delete a
 * lot, or on save and submit write the matched lot id into the row's lotnumberid field.
 */
package kd.occ.ococic.validator.inbill;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.util.StringUtils;

/**
 * Runs over the dataEntities supplied by the validator framework. Each addErrorMessage call
 * attaches to one ExtendedDataEntity, so a single bill can collect several messages from its
 * header and rows during one pass.
 */
public class StockinBillCommonValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 前置数据
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(this.dataEntities);
        // Collecting into a set means a channel shared by many bills is listed once. The map built
        // from it is keyed by these same ids and is read per row in checkEntryCompulsory.
        Set<Long> inChannelIdSet = billDynObjList.stream().map(r -> r.getLong("inchannelid_id")).collect(Collectors.toSet());
        // A value of true in this map means the in-channel does not control serial numbers. It is
        // queried once for all bills here rather than once per row.
        Map<Long, Boolean> channelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(inChannelIdSet);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            // 单据头必填校验
            validateBillHeader(dataEntity, entity);
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
            // An empty entry collection only adds this error. The row loop below then runs zero
            // times, so the bill gets its header errors plus this one.
            if (entries.size() == 0) {
                // 添加错误提示信息
                this.addErrorMessage(dataEntity, ResManager.loadKDString("至少要有一条分录", "StockinBillCommonValidator_0", "occ-ococic-opplugin", new Object[0]));
            }

            // The 0-based index is passed down so messages can show a 1-based row number; index 0
            // prints as row 1. Null rows are skipped without any message.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                if (entry != null) {
                    validateEntryData(dataEntity, entry, i, channelIsNotContorlSnMap);
                }
            }
        }
    }


    /**
     * The header checks are independent: each missing field adds its own message and none returns
     * early, so one bill can report several missing fields at once.
     */
    private void validateBillHeader(ExtendedDataEntity dataEntity, DynamicObject entity) {
        String billno = entity.getString("billno");
        if (billno == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少入库单号", "StockinBillCommonValidator_1", "occ-ococic-opplugin", new Object[0]));
        }
        DynamicObject billtypeid = entity.getDynamicObject("billtypeid");
        if (billtypeid == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少单据类型", "StockinBillCommonValidator_2", "occ-ococic-opplugin", new Object[0]));
        }
        Object inchannelid = entity.getString("inchannelid");
        if (inchannelid == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少入库渠道", "StockinBillCommonValidator_3", "occ-ococic-opplugin", new Object[0]));
        }
        // Resource key StockinBillCommonValidator_4 is also used for saleorg below, so a bill
        // missing both org and saleorg shows the same text twice.
        Object org = entity.getString("org");
        if (org == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少销售组织", "StockinBillCommonValidator_4", "occ-ococic-opplugin", new Object[0]));
        }
        Object inway = entity.getString("inway");
        if (inway == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少入库方向", "StockinBillCommonValidator_5", "occ-ococic-opplugin", new Object[0]));
        }

        // 单据类型为ococic_in_sys009时校验供货渠道必填，否则校验销售组织必填
        if (null != billtypeid) {
            String billTypeNumber = billtypeid.getString("number");
            if ("ococic_in_sys009".equals(billTypeNumber)) {
                Object supplychannelid = entity.getString("supplychannelid");
                if (supplychannelid == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少供货渠道", "StockinBillCommonValidator_6", "occ-ococic-opplugin", new Object[0]));
                }
            } else {
                Object saleOrg = entity.getString("saleorg");
                if (saleOrg == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少销售组织", "StockinBillCommonValidator_4", "occ-ococic-opplugin", new Object[0]));
                }
            }
        }

        Object intype = entity.getString("intype");
        if (intype == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少入库方式", "StockinBillCommonValidator_7", "occ-ococic-opplugin", new Object[0]));
        }
        Object instocktime = entity.getString("instocktime");
        if (instocktime == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少入库日期", "StockinBillCommonValidator_8", "occ-ococic-opplugin", new Object[0]));
        }
        Object settlecurrencyid = entity.getString("settlecurrencyid");
        if (settlecurrencyid == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("缺少币别", "StockinBillCommonValidator_9", "occ-ococic-opplugin", new Object[0]));
        }
    }

    /**
     * Both checks always run for a row. A row that fails a required field can therefore still
     * receive lot-number errors.
     */
    private void validateEntryData(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo, Map<Long, Boolean> channelIsNotContorlSnMap) {
        checkEntryCompulsory(dataEntity, rowObj, rowNo, channelIsNotContorlSnMap);
        checkItemLotNumber(dataEntity, rowObj, rowNo);
    }

    // region 单据体必录校验
    private void checkEntryCompulsory(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo, Map<Long, Boolean> channelIsNotContorlSnMap) {
        // Every check in this method returns on failure, so a row reports at most one
        // required-field problem. The order is: item, auxiliary property, unit, quantity, base
        // unit, base quantity, warehouse, location, stock status, stock type, owner, owner type,
        // keeper, keeper type, serials, dates. Fixing one problem can reveal the next.
        DynamicObject itemid = (DynamicObject) rowObj.get("itemid");
        if (null == itemid) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，商品编码不存在", "StockinBillCommonValidator_32", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject material = itemid.getDynamicObject("material");
        if (material != null) {
            // Reads the material's isuseauxpty flag from bd_material, one query per row that has a
            // material. If no material record is found, the auxiliary property is not required.
            DynamicObject bdmaterial = QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[]{new QFilter("id", "=", material.getPkValue())});
            if (bdmaterial != null) {
                boolean isUseAuxPty = bdmaterial.getBoolean("isuseauxpty");// 是否启用辅助属性
                if (isUseAuxPty) {
                    DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");// 辅助属性值, 必录
                    if (auxpty == null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，辅助属性未填写", "StockinBillCommonValidator_33", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                        return;
                    }
                }
            }
        }

        DynamicObject unitid = (DynamicObject) rowObj.get("unitid");
        if (unitid == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，计量单位不存在", "StockinBillCommonValidator_34", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        BigDecimal qty = (BigDecimal) rowObj.get("qty");
        // Only a negative qty fails here, so zero passes, whereas baseqty below must be strictly
        // positive. Example: qty 0 with baseqty 5 passes; qty 0 with baseqty 0 fails on base
        // quantity.
        if (BigDecimal.ZERO.compareTo(qty) > 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，数量不正确，请检查", "StockinBillCommonValidator_35", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject baseunitid = (DynamicObject) rowObj.get("baseunitid");
        if (baseunitid == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，基本计量单位不存在", "StockinBillCommonValidator_36", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        BigDecimal baseqty = (BigDecimal) rowObj.get("baseqty");
        if (BigDecimal.ZERO.compareTo(baseqty) >= 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，基本数量不正确，请检查", "StockinBillCommonValidator_37", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject warehouse = (DynamicObject) rowObj.get("warehouse");
        if (warehouse == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，仓库不存在，请检查", "StockinBillCommonValidator_38", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        // When the warehouse's enablelocation flag is true, a location is required; otherwise
        // locationid is not checked.
        Boolean locationStatus = (Boolean) warehouse.get("enablelocation");
        if (locationStatus) {
            DynamicObject location = (DynamicObject) rowObj.get("locationid");
            if (location == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，仓库已启用仓位，请检查仓位是否输入", "StockinBillCommonValidator_39", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                return;
            }
        }

        DynamicObject stockstatus = (DynamicObject) rowObj.get("stockstatus");
        if (stockstatus == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，库存状态不存在", "StockinBillCommonValidator_40", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject stocktype = (DynamicObject) rowObj.get("stocktype");
        if (stocktype == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，库存类型不存在", "StockinBillCommonValidator_41", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject ownerid = (DynamicObject) rowObj.get("ownerid");
        if (ownerid == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，货主不存在", "StockinBillCommonValidator_42", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        String ownertype = (String) rowObj.get("ownertype");
        if (ownertype == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，货主类型不存在", "StockinBillCommonValidator_43", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        DynamicObject keeperid = (DynamicObject) rowObj.get("keeperid");
        if (keeperid == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，保管者不存在", "StockinBillCommonValidator_44", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        String keepertype = (String) rowObj.get("keepertype");
        if (keepertype == null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，保管者类型不存在", "StockinBillCommonValidator_45", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
            return;
        }

        // 入库方式不为G、商品启用序列号且入库渠道管控序列号时，序列号必填
        DynamicObject bill = dataEntity.getDataEntity();
        // This in type comes from the bill-type parameter, not from the header intype field that
        // was checked for presence earlier.
        String inType = this.getBillTypeParamInType(bill);
        long inChannelId = bill.getLong("inchannelid_id");
        // Relies on the map built in validate holding this bill's in-channel id, since the value
        // is unboxed to a primitive boolean.
        boolean channelIsNotContorlSN = channelIsNotContorlSnMap.get(inChannelId);

        boolean enableserial = itemid.getBoolean("enableserial"); // 是否启用序列号
        // Serials are required only when all three conditions hold: the in type is not G (case
        // ignored), the item has enableserial, and the channel controls serials. Example: in type
        // g on a serial item in a controlled channel skips this check.
        if (!"G".equalsIgnoreCase(inType) && enableserial && !channelIsNotContorlSN) {
            DynamicObjectCollection subRowObj = rowObj.getDynamicObjectCollection("subentryentity");
            if (subRowObj.size() == 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，商品已启用序列号，请填写序列号", "StockinBillCommonValidator_46", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                return;
            }
        }

        //校验生产日期和有效期
        Date producedate = rowObj.getDate("producedate");
        Date expirydate = rowObj.getDate("expirydate");
        // The dates are compared only when both are set. Equal production and expiry dates pass,
        // because after is strict.
        if(producedate != null && expirydate!= null){
            if(producedate.after(expirydate)){
                addErrorMessage(dataEntity,String.format(ResManager.loadKDString("第%s行，生产日期大于有效期",
                        "StockinBillCommonValidator_47", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                return;
            }
        }

    }

    /**
     * Lot checks apply only to items with enablelot. The order is: a non-empty lot number, then a
     * banned-lot lookup, then, by inbound direction, either the archive handling for "1" or the
     * existence and item-match check.
     */
    private void checkItemLotNumber(ExtendedDataEntity dataEntity, DynamicObject rowObj, int rowNo) {
        if (rowObj == null || rowObj.get("itemid") == null) {
            return;
        }
        DynamicObject item = (DynamicObject) rowObj.get("itemid");
        boolean enableFlag = item.getBoolean("enablelot");
        if(enableFlag){
            String lotNum = (String) rowObj.get("lotnumber");
            //校验批号不能为空
            if(StringUtils.isEmpty(lotNum)){
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号为空，请检查",
                        "StockinBillCommonValidator_48", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                return;
            }

            Long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid");
            // The lot number is known to be non-empty at this point, because the isEmpty check
            // above returned otherwise.
            String LotNumber = rowObj.get("lotnumber").toString();

            Long auxptyId = null;
            // The material id is read through the item. When it is not greater than zero, or the
            // material does not use auxiliary properties, auxptyId stays null and no
            // auxiliary-property filter is built for the banned-lot query.
            Long MaterialId = ((DynamicObject) rowObj.get("itemid")).getLong("material.id");
            if (MaterialId > 0) {
                QFilter filter = new QFilter("id", "=", MaterialId);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bd_material",
                        "isuseauxpty", new QFilter[]{filter});
                if (dynamicObject != null) {
                    boolean isUseAuxPty = dynamicObject.getBoolean("isuseauxpty");
                    if (isUseAuxPty) {
                        DynamicObject auxpty = (DynamicObject) rowObj.get("auxptyid");
                        if (auxpty != null) {
                            auxptyId = auxpty.getLong("id");
                        }
                    }
                }
            }


            // 校验批号是否禁用
            checkWhetherLotNumBanned(dataEntity, itemId, LotNumber, rowNo,auxptyId);

            // 入库方向为"1"时处理已有批号档案，否则校验批号是否存在
            if (isInWay(dataEntity, rowNo)) {
                // isInWay also adds an error when inway is missing. A bill without inway can
                // therefore get that message once per lot-controlled row, in addition to the
                // header message.
                checkInWayBatchArchive(dataEntity, rowNo, rowObj);
            } else {
                checkItemBatchNumberExists(dataEntity, rowNo, rowObj);
            }
        }
    }

    /**
     * Loads lots of this item and number whose enable field is "0", narrowed by auxptyid when one
     * is given. Any match adds an error, but checkItemLotNumber still goes on to the
     * direction-specific checks.
     */
    private void checkWhetherLotNumBanned(ExtendedDataEntity dataEntity, Long itemid, String number, int rowNo,Long auxptyId) {
        // 检查是否存在状态为禁用的批次号
        QFilter filterItemId = new QFilter("itemid", "=", itemid);
        QFilter filterId = new QFilter("number", "=", number);
        QFilter filterEnable = new QFilter("enable", "=", "0");
        //添加过滤辅助属性
        QFilter filterAuxptyid=null;
        if(auxptyId != null)
        {
           filterAuxptyid = new QFilter("auxptyid", "=", auxptyId);
        }
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{filterItemId, filterId, filterEnable, filterAuxptyid});
        if (null != result && result.length > 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行,商品存在禁用的批号，请检查",
                    "StockinBillCommonValidator_49", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
        }
    }

    /**
     * Used when inway is not "1", where the lot must already exist. A lot with this item and
     * number is required first. checkLotNumber then looks up its id, and an id of 0 reports a
     * lot/item mismatch.
     */
    private void checkItemBatchNumberExists(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        // 判断批号是否存在，若不存在则不允许保存
        boolean status = false;

        if (null != rowObj) {
            status = checkLotExist((String) rowObj.get("lotnumber"), rowObj);

            if (!status) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行，批号不存在，不允许保存", "StockinBillCommonValidator_50", "occ-ococic-opplugin", new Object[0]),
                                rowNo + 1));
                return;
            }

            // 判断批号和商品是否是同一商品
            Long lotID = checkLotNumber(DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid"), rowObj.get("lotnumber").toString());
            if (lotID == 0L) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行，批号与商品不一致，请检查", "StockinBillCommonValidator_51", "occ-ococic-opplugin", new Object[0]),
                                rowNo + 1));
                return;
            }
        }
    }

    /**
     * Handles inbound direction "1". If no lot with this number exists for the item, nothing is
     * done, so a new lot number passes. Otherwise lots are queried by number and item to get their
     * id and auxptyid.
     */
    private void checkInWayBatchArchive(ExtendedDataEntity dataEntity, int rowNo, DynamicObject rowObj) {
        if (rowObj != null) {
            //如果批号记录不存在，则直接返回不进行处理
            boolean existFlag = checkLotExist(rowObj.get("lotnumber").toString(), rowObj);
            if(!existFlag){
                return;
            }
            long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(rowObj, "itemid");
            String LotNumber = rowObj.get("lotnumber").toString();
            DynamicObjectCollection lotColl = QueryServiceHelper.query("ococic_lot", String.join(",", "id", "auxptyid"), new QFilter[]{new QFilter("number", "=", LotNumber).and(new QFilter("itemid", "=", itemId))});

            if(CommonUtils.isNull(lotColl)){
                // checkQtyFromLotTrace returns 0 when no lot id is found, and 1 when the lot has
                // fewer than two move-track records.
                Long lotTraceCode = checkQtyFromLotTrace(itemId, rowObj);
                // The code from checkQtyFromLotTrace decides what happens when the lot exists by
                // number but the id/auxptyid query came back empty. 2 means the lot already has
                // two or more move-track records, so the row is rejected. Otherwise the lot is
                // deleted.
                if(lotTraceCode.compareTo(1L) > 0){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号与商品不一致，请检查",
                            "StockinBillCommonValidator_51", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
                    return;
                }
                else if(lotTraceCode.compareTo(2L) < 0){
                    // Codes 0 and 1 both satisfy the branch condition. The lot id is looked up
                    // again by number and item and passed to LotHelper.deleteLot with the entity
                    // name ococic_channelinbill.
                    Long lotId = getLotIdFromLotTbl(itemId, rowObj);
                    List<Long> ids = new ArrayList<Long>();
                    ids.add(lotId);
                    LotHelper.deleteLot(ids, "ococic_channelinbill");
                }
                else if(lotTraceCode.compareTo(0L) == 0){
                    return;
                }
            }
            else{
                // 保存、提交时按辅助属性回填批号档案
                if("save".equals(getOperateKey())||"submit".equals(getOperateKey()))
                {
                    // The row's auxptyid selects a group of lots sharing that auxptyid, and the
                    // first lot id in the group is written to lotnumberid. Example: lots {id 10,
                    // aux 5} and {id 11, aux 7} with row aux 7 set lotnumberid to 11. If no group
                    // matches, the field is left unchanged. Other operation keys never write back.
                    long auxptyId = DynamicObjectUtils.getPkValue(rowObj, "auxptyid");
                    //按照auxptyid分组
                    Map<Long, List<DynamicObject>> lotMap = lotColl.stream()
                            .collect(Collectors.groupingBy(obj -> obj.getLong("auxptyid")));
                    List<DynamicObject> list = lotMap.get(auxptyId);
                    if(!CommonUtils.isNull(list))
                    {
                        rowObj.set("lotnumberid",list.get(0).getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the first lot matching number and item, or 0 when none is found.
     */
    private Long getLotIdFromLotTbl(Long itemid, DynamicObject rowObj){
        Long LotId = 0L;
        String LotNumber = rowObj.get("lotnumber").toString();

        QFilter filterLotNumber = new QFilter("number", "=", LotNumber);
        QFilter filterItemId = new QFilter("itemid", "=", itemid);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{filterLotNumber, filterItemId});
        if (null != result && result.length > 0) {
            LotId = result[0].getLong("id");
        }

        return LotId;
    }


    /**
     * Finds the first lot by number and item, then loads its ococic_lotmovetrack records. The
     * result is 0 with no lot, 1 with fewer than two records, and 2 otherwise, including when the
     * load returns null.
     */
    private Long checkQtyFromLotTrace(Long itemid, DynamicObject rowObj){
        Long lotTraceCode = 0L;
        String LotNumber = rowObj.get("lotnumber").toString();
        Long LotId = 0L;

        QFilter filterLotNumber = new QFilter("number", "=", LotNumber);
        QFilter filterItemId = new QFilter("itemid", "=", itemid);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{filterLotNumber, filterItemId});
        if (null != result && result.length > 0) {
            LotId = result[0].getLong("id");
        }

        if(LotId.compareTo(0L) > 0){
            QFilter filterLotId = new QFilter("lotid", "=", LotId);
            DynamicObject[] rs = BusinessDataServiceHelper.load("ococic_lotmovetrack","id", new QFilter[]{filterLotId});
            if(rs != null && rs.length < 2){
                lotTraceCode = 1L;
            }
            else
            {
                lotTraceCode = 2L;
            }
        }

        return lotTraceCode;
    }

    /**
     * Returns false for a null row or a missing item without querying. Otherwise it returns true
     * when at least one lot matches the item id and number.
     */
    private Boolean checkLotExist(String number, DynamicObject rowObj) {
        boolean status = false;

        if(rowObj == null)
            return status;

        DynamicObject itemid = (DynamicObject) rowObj.get("itemid");
        if(itemid == null)
            return status;

        QFilter filterItemId = new QFilter("itemid", "=", itemid.getLong("id"));
        QFilter filterNumber = new QFilter("number", "=", number);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{filterItemId, filterNumber});
        if (null != result && result.length > 0) {
            status = true;
        }

        return status;
    }

    /**
     * Returns the first matching lot's id, or 0 when none matches. The caller treats 0 as no lot
     * for this item and number.
     */
    private Long checkLotNumber(Long itemid, String number) {
        Long rs = 0L;

        QFilter filterItemId = new QFilter("itemid", "=", itemid);
        QFilter filterLotnumber = new QFilter("number", "=", number);

        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id", new QFilter[]{filterItemId, filterLotnumber});
        if(null != result && result.length > 0)
        {
            rs = result[0].getLong("id");
        }

        return rs;
    }

    /**
     * Only inway "1" counts as inbound. A null inway adds a row-numbered error and returns false,
     * so that row then goes through the existence check instead.
     */
    private boolean isInWay(ExtendedDataEntity dataEntity, int rowNo){
        String inWay = dataEntity.getDataEntity().getString("inway");
        if(inWay == null){
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行, 入库方向不存在",
                    "StockinBillCommonValidator_52", "occ-ococic-opplugin", new Object[0]), rowNo + 1));
        }
        if("1".equals(inWay)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 取单据类型参数中的入库方式
     */
    private String getBillTypeParamInType(DynamicObject bill) {
        DynamicObject billType = DynamicObjectUtils.getDynamicObject(bill, "billtypeid");
        // The parameter is looked up by the bill type's primary key under the ococic_channelinbill
        // entity. The intype value read from it decides the serial-number rule in
        // checkEntryCompulsory.
        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ococic_channelinbill", DynamicObjectUtils.getPkValue(billType));
        return DynamicObjectUtils.getString(billTypeParam, "intype");//入库方式
    }

    // endregion
}
