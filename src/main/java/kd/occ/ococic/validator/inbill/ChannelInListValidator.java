/*
 * Validates channel inbound list bills, where each data entity carries its own item, lot, serial,
 * base quantity, material and auxiliary property on the header. validate calls mustInputCheck
 * first. That method reports missing lot, serial and auxiliary-property values and blanks those
 * fields when the item, channel or material does not use them. snCheck runs second, so it only
 * sees serials that survived this clearing. snCheck rejects serials repeated within the batch. It
 * then loads the serial master records for the remaining serials by number and checks both their
 * status and that their item, auxiliary property, lot, project and dates match the bill.
 */
package kd.occ.ococic.validator.inbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;

/**
 * 渠道入库单验证
 */
public class ChannelInListValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The call order matters: swapping the two checks would validate serial numbers that
        // mustInputCheck is about to blank.
        ExtendedDataEntity[] extendedDataEntityArray = this.getDataEntities();
        // 必录校验
        mustInputCheck(extendedDataEntityArray);

        // 序列号有效性校验
        snCheck(extendedDataEntityArray);
    }

    /**
     * 必录校验
     */
    private void mustInputCheck(ExtendedDataEntity[] extendedDataEntityArray) {

        if (extendedDataEntityArray == null || extendedDataEntityArray.length <= 0) {
            return;
        }

        // 1.所有单据
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(extendedDataEntityArray);

        // 获取渠道不控制序列号
        Set<Long> inChannelIdSet = billDynObjList.stream().map(r -> r.getLong("inchannelid_id")).collect(Collectors.toSet());
        // The channel setting is fetched once for every distinct inbound channel in the batch,
        // instead of once per bill.
        Map<Long, Boolean> channelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(inChannelIdSet);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityArray) {
            // 1.单据头信息
            DynamicObject bill = extendedDataEntity.getDataEntity();

            // 2.商品信息
            DynamicObject item = bill.getDynamicObject("itemid");

            // 3.商品启用批号，批号必录，否则清空
            String lotNumber = bill.getString("lotnumber");
            // When the item uses lots, an empty lot only raises an error. Otherwise any lot that
            // was entered is erased on the bill itself, so the cleared value is what gets saved.
            if (item.getBoolean("enablelot")) {
                if (StringUtils.isEmpty(lotNumber)) {
                    // 商品启用批号，批号必录
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品启用批号，批号必录。", "ChannelInListValidator_0", "occ-ococic-opplugin"));
                }
            } else {
                bill.set("lotnumber", "");
            }

            // 4.商品启用序列号，序列号必录，基本单位数量必须为1，否则清空
            long inChannelId = bill.getLong("inchannelid_id");
            boolean channelIsNotContorlSN = channelIsNotContorlSnMap.get(inChannelId);
            // Serial rules apply only when the item uses serials and the bill's inbound channel is
            // not marked as exempt from serial control. Either condition failing sends the bill to
            // the clearing branch.
            if (item.getBoolean("enableserial") && !channelIsNotContorlSN) {
                String serialNumber = bill.getString("serialnumber");
                if (StringUtils.isEmpty(serialNumber)) {
                    // 商品启用序列号，序列号必录
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品启用序列号，系列号必录。", "ChannelInListValidator_1", "occ-ococic-opplugin"));
                }

                BigDecimal baseqty = bill.getBigDecimal("baseqty");
                // compareTo ignores scale, so a base quantity of 1.00 passes, while 2 or 0.5 is
                // rejected. A missing serial and a wrong quantity each add their own error.
                if (BigDecimal.ONE.compareTo(baseqty) != 0) {
                    // 商品启用序列号，基本单位数量必须等于1
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品启用序列号，基本单位数量必须等于1。", "ChannelInListValidator_2", "occ-ococic-opplugin"));
                }
            } else {
                // Clearing the serial here also keeps this bill out of snCheck's duplicate and
                // master-record checks.
                bill.set("serialnumber", "");
            }

            // 5.物料启用辅助属性，辅助属性必录，否则清空
            DynamicObject material = bill.getDynamicObject("materialid");

            // Without a material the auxiliary property is neither required nor cleared.
            if (material != null) {
                if (material.getBoolean("isuseauxpty")) {
                    // A zero auxiliary-property key is treated as not entered.
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(bill, "auxptyid") == 0L) {
                        // 物料启用辅助属性，辅助属性必录！
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品物料启用辅助属性，辅助属性必录。", "ChannelInListValidator_3", "occ-ococic-opplugin"));
                    }
                } else {
                    // The auxiliary property is cleared both through the helper's key setter and
                    // by nulling the reference field.
                    DynamicObjectUtils.setDynamicObjectLPkValue(bill, "auxptyid", 0L);
                    bill.set("auxptyid", null);
                }
            }
        }
    }

    /**
     * 序列号有效性校验：校验序列号主档状态
     */
    private void snCheck(ExtendedDataEntity[] extendedDataEntityArray) {
        if (extendedDataEntityArray == null || extendedDataEntityArray.length <= 0) {
            return;
        }

        // 1.building序列号Map<序列号, 入库清单>
        Map<String, List<ExtendedDataEntity>> groupBySNExtendedDataEntityMap = Arrays.stream(extendedDataEntityArray)
                .filter(r -> StringUtils.isNotEmpty(r.getDataEntity().getString("serialnumber")))
                .collect(Collectors.groupingBy(r -> r.getDataEntity().getString("serialnumber"), Collectors.toList()));

        // 2.序列号重复校验
        Set<String> billSNSet = new HashSet<>(extendedDataEntityArray.length);
        // Bills are grouped by non-empty serial number. A serial held by exactly one bill goes
        // into billSNSet; a serial held by several bills marks every one of those bills. For
        // example, bills A and B with S1 and bill C with S2 give errors on A and B, and only S2 is
        // queried.
        for (Map.Entry<String, List<ExtendedDataEntity>> groupBySNExtendedDataEntityEntry : groupBySNExtendedDataEntityMap.entrySet()) {
            // 2.1 序列号
            final String snNumber = groupBySNExtendedDataEntityEntry.getKey();
            // 2.2 入库单序列值
            List<ExtendedDataEntity> extendedDataEntityList = groupBySNExtendedDataEntityEntry.getValue();
            if (CollectionUtils.isEmpty(extendedDataEntityList)) {
                continue;
            }
            int size = extendedDataEntityList.size();
            if (size == 1) {
                billSNSet.add(snNumber);
                continue;
            }
            // 2.3 序列号重复，直接返回错误提示
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("渠道入库清单中序列号%s存在重复。", "ChannelInListValidator_4", "occ-ococic-opplugin"), snNumber));
            }
        }

        // 3.无不重复的序列号时不再校验
        if (CollectionUtils.isEmpty(billSNSet)) {
            // When every serial is empty or duplicated, the master query is skipped.
            return;
        }

        // 4.序列号必须是在途、渠道出库状态，否则报错，请检查
        Map<String, List<DynamicObject>> snDynObjMap = this.getSNMainFileDynObjMap(billSNSet);

        // 5.在途状态：1-在途，2-入库，默认1
        String inWay = "1";
        // inWay is fixed to "1" here, so only the in-transit rules below take effect for these
        // bills.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityArray) {
            // 5.1 单据头
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 5.2 序列号
            String serialnumber = bill.getString("serialnumber");
            // Bills whose serial was reported as duplicated are skipped, so they receive only the
            // duplicate error.
            if (StringUtils.isEmpty(serialnumber) || !billSNSet.contains(serialnumber)) {
                continue;
            }
            // 5.3 序列号主档数据
            List<DynamicObject> snDynObjList = snDynObjMap.get(serialnumber);
            // A serial with no master record raises no error in this method.
            if (CollectionUtils.isEmpty(snDynObjList)) {
                continue;
            }
            // Several master records may share a number, and each one is checked against the same
            // bill.
            for (DynamicObject snDynObj : snDynObjList) {
                String snStatus = snDynObj.getString("snstatus");
                String snNumber = snDynObj.getString("number");
                // An in-stock serial is reported as already in stock. Any status other than in
                // transit or channel outbound is reported as wrong. Both cases use continue, so
                // the consistency check runs only for serials whose status passed.
                if ("1".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                    // 在途入库，状态为入库校验
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("渠道入库清单中序列号%s已在库。", "ChannelInListValidator_5", "occ-ococic-opplugin"), snNumber));
                    continue;
                } else if ("1".equals(inWay) && !(SnStatusEnum.ONWAY.getValue().equals(snStatus) || SnStatusEnum.CHANNELOUTSTOCK.getValue().equals(snStatus))) {
                    // 在途入库，状态只能为在途和渠道出库状态
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("渠道入库清单中序列号%s不为在途或渠道出库状态，请检查。", "ChannelInListValidator_6", "occ-ococic-opplugin"), snNumber));
                    continue;
                } else if ("2".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                    // 入库，状态只能为入库状态
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("渠道入库清单中序列号%s不在库。", "ChannelInListValidator_7", "occ-ococic-opplugin"), snNumber));
                    continue;
                }

                // 6.入库单组合信息(商品/辅助属性/批号/项目号/生产日期/有效期)
                long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "itemid");
                // The bill side uses project 0 and null dates, while the master side formats its
                // own production and effective dates with the same helper and flags. As a result,
                // the two keys match only if the master's formatted dates equal the formatted null
                // values.
                long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "auxptyid");
                String lotNum = bill.getString("lotnumber");
                long projectId = 0;
                Date productDate = DateUtils.getDataFormat(null, true);
                Date effectDate = DateUtils.getDataFormat(null, false);
                // The keys join item, auxiliary property, lot, project, production date and
                // effective date in that order. For example, bill item 10 with lot L1 against a
                // master record with item 10 and lot L2 differs in the third part and raises the
                // mismatch error.
                String billEntryKey = StringUtils.join("_", new Object[]{itemId, auxptyId, lotNum, projectId, productDate, effectDate});

                // 7.序列号主档组合信息(商品/辅助属性/批号/项目号/生产日期/有效期)
                String snKey = StringUtils.join("_", new Object[]{
                        DynamicObjectUtils.getDynamicObjectLPkValue(snDynObj, "itemid"),
                        DynamicObjectUtils.getDynamicObjectLPkValue(snDynObj, "auxptyid"),
                        snDynObj.getString("lotnum"),
                        DynamicObjectUtils.getDynamicObjectLPkValue(snDynObj, "projectid"),
                        DateUtils.getDataFormat(snDynObj.getDate("productdate"), true),
                        DateUtils.getDataFormat(snDynObj.getDate("effectivedate"), false)
                });

                // 8.信息一致性校验
                if (!billEntryKey.equals(snKey)) {
                    // 渠道入库清单中序列号%s与商品、辅助属性、批号、项目号、生产日期、有效期至不一致。
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("渠道入库清单序列号%s与商品、辅助属性、批号、项目号、生产日期、有效期至不一致。", "ChannelInListValidator_8", "occ-ococic-opplugin"), snNumber));
                }
            }
        }

    }


    /**
     * 获取序列号Map
     */
    private Map<String, List<DynamicObject>> getSNMainFileDynObjMap(Set<String> billSNSet) {

        // 1.获取查询条件
        QFilter filter = new QFilter("number", "in", billSNSet.toArray());

        // 2.查询单据
        DynamicObject[] snDynObjs = BusinessDataServiceHelper.load(
                "ococic_snmainfile",
                String.join(",", "id",
                        "number",
                        "snstatus",
                        "lotid",
                        "lotnum",
                        "itemid",
                        "auxptyid",
                        "auxptyid",
                        "projectid",
                        "productdate",
                        "effectivedate"),
                new QFilter[]{filter});

        // Grouping by number keeps every master record that shares a number, which is why snCheck
        // loops over a list for each serial.
        return Arrays.stream(snDynObjs).collect(Collectors.groupingBy(r -> r.getString("number"), Collectors.toList()));
    }
}
