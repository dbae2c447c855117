/*
 * Checks the serial numbers entered on channel outbound bills and adds an error to the validation
 * result for each rule a bill breaks. validate first runs checkSNNumberDuplication over the whole
 * batch to find serial numbers repeated within a bill or across bills. Next, getSNDynObjMap reads
 * the serial master records for every entered number in one query and groups them by an item key.
 * Each bill not in status C is then walked entry by entry and serial row by serial row. Rows are
 * matched against master records loaded per number and counted into a per-entry set. Each entry is
 * then compared with its declared serial quantity and with the in-stock rules for direction "1" or
 * "2". getBillTypeParamOutType supplies the bill-type out type that can exempt entries without
 * serial rows.
 */
package kd.occ.ococic.validator.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道出库单序列号校验
 */
public class ChannelOutBillSNValidator extends AbstractValidator {
    @Override
    public void validate() {
        // An empty or missing batch produces no errors and also skips the master-file query below.
        if (null == this.dataEntities || dataEntities.length == 0) {
            return;
        }

        //检查单据内的序列号是否唯一
        checkSNNumberDuplication(dataEntities);

        // Master-file records for every non-empty serial number in the whole batch are loaded
        // once, grouped by the item key that each entry builds. Those lists feed the status checks
        // near the end.
        Map<String, List<DynamicObject>> snDynObjMap = getSNDynObjMap(dataEntities);

        // These working variables are declared once and reused for every bill, entry and serial
        // row; each is assigned in the loop before it is read, so nothing carries over from a
        // previous entry.
        String snNumber = "";
        String key = "";
        long itemId = 0;
        long auxptyId = 0;
        String lotNum = "";
        long projectId = 0;
        Date productDate = null;
        Date effectDate = null;
        String snStatus = "";
        String tipMsg = "";
        String outWay = "";
        String itemNumber = "";
        List<DynamicObject> snDynObjList = null;
        // The batch is turned into plain bill objects only to collect the outgoing channel ids, so
        // the channel setting is fetched with a single call for all bills instead of once per
        // bill.
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(this.dataEntities);
        Set<Long> outChannelIdSet = billDynObjList.stream().map(billObj -> billObj.getLong("outchannelid_id"))
                .collect(Collectors.toSet());
        // Maps each outgoing channel id to whether that channel does not control serial numbers; a
        // true value exempts every entry of that bill from the serial checks below.
        Map<Long, Boolean> channelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(outChannelIdSet);
        // One set shared by all entries: it is cleared per entry and holds the distinct non-empty
        // serial numbers that the direction rules accepted for that entry.
        Set<String> snNumberSet = new HashSet<>();
        // Label used by the fatal row errors below: continuing it abandons the remaining serial
        // rows and entries of the current bill, including their quantity and status checks, and
        // moves on to the next bill.
        billLoop:
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            //跳过单据状态为C的单据
            String billStatus = billDynObj.getString("billstatus");
            // Bills in status C are skipped here, but their serial numbers still took part in the
            // batch duplicate check and in the master-file query above.
            if ("C".equalsIgnoreCase(billStatus)) {
                continue;
            }
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            if (!CollectionUtils.isEmpty(entryColl)) {
                // seq counts only the entries that reach the serial checks; entries skipped for a
                // missing item, an id of 0 or an exemption do not advance it, so the row number in
                // messages can differ from the entry's position.
                int seq = 0;
                // Direction "1" is treated as outbound and "2" as return throughout; any other
                // value adds nothing to the counted set, so such an entry is only compared against
                // a serial count of zero.
                outWay = billDynObj.getString("outdirection");//操作方向：出库/退库
                // Read once per bill from the bill-type parameter; only the value "F" matters,
                // letting entries without serial rows skip all checks.
                String outType = this.getBillTypeParamOutType(billDynObj);//获取单据类型参数内的出库方式
                long outChannelId = billDynObj.getLong("outchannelid_id");
                // The lookup uses this bill's outgoing channel id, which was part of the set
                // queried before the loop.
                boolean channelIsNotContorlSN = channelIsNotContorlSnMap.get(outChannelId);
                for (DynamicObject entryDynObj : entryColl) {
                    DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                    // Entries without an item, or whose item has id 0, are ignored entirely and do
                    // not receive a row number.
                    if (itemDynObj == null) {
                        continue;
                    }
                    if (itemDynObj.getLong("id") == 0) {
                        continue;
                    }
                    // The ids come from the entry's reference fields; the same six fields are read
                    // from master records in the outbound key comparison and in getSNDynObjMap.
                    itemId = entryDynObj.getLong("itemid_id");
                    auxptyId = entryDynObj.getLong("auxptyid_id");
                    lotNum = entryDynObj.getString("lotnumber");
                    projectId = entryDynObj.getLong("projectid_id");
                    // Dates are normalised the same way as in snKey and getSNDynObjMap, so this key can
                    // equal a master-file key. All three key builds must keep the same field
                    // order, separator and date flags.
                    productDate = DateUtils.getDataFormat(entryDynObj.getDate("productdate"), true);
                    effectDate = DateUtils.getDataFormat(entryDynObj.getDate("expiredate"), false);
                    // Item key of this entry, made of item, auxiliary property, lot number,
                    // project and the two dates; it is compared with each master record on
                    // outbound rows and used to look up this entry's group in snDynObjMap.
                    key = StringUtils.join("_", itemId, auxptyId, lotNum, projectId, productDate, effectDate);
                    // Declared serial quantity of the entry; after the rows are walked it is
                    // compared with the number of distinct accepted serials, not with the raw row
                    // count.
                    BigDecimal snQty = entryDynObj.getBigDecimal("snquantity");
                    DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                    // Counts accepted serial rows including repeats, so that a gap to the set size
                    // reveals duplicates.
                    int snCount = 0;
                    // Emptying the shared set keeps serials of the previous entry out of this
                    // entry's counts.
                    snNumberSet.clear();
                    // Shown 1-based in messages; it advances for every serial row, blank ones
                    // included, so message numbers follow the serial sub-entry order.
                    int subSeq = 0;
                    //未录入序列号信息且出库方式为F，或渠道不控制序列号时，不进行后续校验
                    if (CollectionUtils.isEmpty(snEntryColl) && "F".equalsIgnoreCase(outType) || channelIsNotContorlSN) {
                        continue;
                    }
                    for (DynamicObject snEntryDynObj : snEntryColl) {
                        //子分录下的商品信息进行数据校验
                        DynamicObject snUnit = entryDynObj.getDynamicObject("snunit");
                        if (snUnit == null) {
                            tipMsg = String.format(
                                    ResManager.loadKDString("第%1$s行分录商品的序列号单位不能为空。", "ChannelOutBillSNValidator_23",
                                            "occ-ococic-opplugin", new Object[]{}),
                                    seq + 1);
                            // This ends validation of this bill only; the next bill is checked.
                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(),
                                    dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(),
                                    "errorcode_001",
                                    ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                            "occ-ococic-opplugin", new Object[]{}),
                                    tipMsg,
                                    ErrorLevel.Error);
                            this.validateResult.addErrorInfo(erroInfo);
                            // Leaving through billLoop skips the quantity and status checks of
                            // this and all later entries of the bill, so a bill reports at most
                            // one of these fatal row errors.
                            continue billLoop;
                        }
                        snNumber = snEntryDynObj.getString("serialnumber");
                        // Blank serial rows are neither looked up nor counted, although subSeq
                        // still advances past them.
                        if (StringUtils.isNotEmpty(snNumber)) {
                            // The master file is loaded once per serial row. The stock, owner and
                            // keeper fields requested here are used by the stock place check below.
                            DynamicObject[] snDynObjs = BusinessDataServiceHelper.load(
                                    "ococic_snmainfile",
                                    String.join(",", "id", "number", "snstatus", "lotid", "lotnum", "itemid",
                                            "auxptyid", "auxptyid", "projectid", "productdate", "effectivedate"
                                            , "channelstockid", "channellocationid", "channelstockstatusid"
                                            , "channelstocktypeid", "ownertype", "ownerid", "keepertype", "keeperid"),
                                    new QFilter[]{new QFilter("number", "=", snNumber)});
                            // Outbound direction "1" requires the serial number to exist already.
                            // A missing one stops the validation of this bill.
                            if (snDynObjs.length == 0 && "1".equals(outWay)) {
                                tipMsg = String.format(
                                        ResManager.loadKDString("第%1$s行分录商品的序列号子分录，第%2$s行不存在。",
                                                "ChannelOutBillSNValidator_12", "occ-ococic-opplugin",
                                                new Object[]{}), seq + 1, subSeq + 1);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                        billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                        dataEntity.getRowIndex(),
                                        "errorcode_001",
                                        ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                                "occ-ococic-opplugin", new Object[]{}),
                                        tipMsg,
                                        ErrorLevel.Error);
                                this.validateResult.addErrorInfo(erroInfo);
                                continue billLoop;
                            }

                            //出库序列号如果在序列号表中已经存在，还需要检查其基础信息是否一致
                            if (snDynObjs.length > 0 && "1".equals(outWay)) {
                                // Only the first record loaded for this number is compared.
                                DynamicObject snDynObj = snDynObjs[0];
                                String snKey = StringUtils.join("_",
                                        snDynObj.getLong("itemid_id"),
                                        snDynObj.getLong("auxptyid_id"),
                                        snDynObj.getString("lotnum"),
                                        snDynObj.getLong("projectid_id"),
                                        DateUtils.getDataFormat(snDynObj.getDate("productdate"), true),
                                        DateUtils.getDataFormat(snDynObj.getDate("effectivedate"), false));
                                // The master record must carry the same item key as the entry. For
                                // example, a record on lot L02 against an entry on lot L01 fails
                                // here and stops the validation of this bill.
                                if (!key.equals(snKey)) {
                                    tipMsg = String.format(
                                            ResManager.loadKDString("第%1$s行，序列号与商品或辅助属性不一致，请检查。",
                                                    "ChannelOutBillSNValidator_13", "occ-ococic-opplugin",
                                                    new Object[]{}),
                                            subSeq + 1);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                            dataEntity.getRowIndex(),
                                            "errorcode_002",
                                            ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                                    "occ-ococic-opplugin", new Object[]{}),
                                            tipMsg,
                                            ErrorLevel.Error);
                                    this.validateResult.addErrorInfo(erroInfo);
                                    continue billLoop;
                                }
                                // On outbound a serial is counted only once it exists and its key
                                // matches; a failed lookup or match has already left the bill.
                                snNumberSet.add(snNumber);
                                snCount++;
                            } else if (snDynObjs.length > 0 && "2".equals(outWay)) {
                                //如果是退库,序列号已经存在于序列号表中,同时此序列号的状态是“在库”，将不允许重复入库
                                DynamicObject snDynObj = snDynObjs[0];
                                // On return a serial already in stock is reported but not fatal:
                                // it is still counted, the place check below still runs and later
                                // entries are still validated.
                                if (SnStatusEnum.INSTOCK.getValue().equals(snDynObj.getString("snstatus"))) {
                                    tipMsg = String.format(ResManager.loadKDString(
                                            "第%1$s行，序列号%2$s状态为“在库”，不允许重复入库，请检查。",
                                            "ChannelOutBillSNValidator_14", "occ-ococic-opplugin",
                                            new Object[]{}),
                                            subSeq + 1, snDynObj.getString("number"));
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                            dataEntity.getRowIndex(),
                                            "errorcode_003",
                                            ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                                    "occ-ococic-opplugin", new Object[]{}),
                                            tipMsg,
                                            ErrorLevel.Error);
                                    this.validateResult.addErrorInfo(erroInfo);
                                }
                                snNumberSet.add(snNumber);
                                snCount++;
                            } else if (snDynObjs.length == 0 && "2".equals(outWay)) {
                                //如果是退库且序列号不存在，只进行数量统计
                                snNumberSet.add(snNumber);
                                snCount++;
                            }
                            // This place check runs for both directions whenever a master record
                            // exists, and on outbound only after the key has matched. All eight
                            // values must agree: for example entry stock 5 against master channel
                            // stock 6 alone raises the error.
                            if (snDynObjs.length > 0) {
                                DynamicObject snDynObj = snDynObjs[0];
                                //校验出库仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者、 是否与序列号表中保持一致
                                if (entryDynObj.getLong("stockid_id") != snDynObj
                                        .getLong("channelstockid_id") ||
                                        entryDynObj.getLong("stockaddrid_id") != snDynObj
                                                .getLong("channellocationid_id") ||
                                        entryDynObj.getLong("stockstatusid_id") != snDynObj
                                                .getLong("channelstockstatusid_id") ||
                                        entryDynObj.getLong("stocktypeid_id") != snDynObj
                                                .getLong("channelstocktypeid_id") ||
                                        !snDynObj.getString("ownertype").equals(
                                                entryDynObj.getString("ownertype")) ||
                                        entryDynObj.getLong("ownerid_id") != snDynObj
                                                .getLong("ownerid_id")
                                        ||
                                        !snDynObj.getString("keepertype").equals(
                                                entryDynObj.getString("keepertype")) ||
                                        entryDynObj.getLong("keeperid_id") != snDynObj
                                                .getLong("keeperid_id")) {
                                    tipMsg = String.format(ResManager.loadKDString(
                                            "第%1$s行，序列号%2$s中的仓库、仓位、库存状态、库存类型、货主类型、货主、保管者类型、保管者与分录行录入数据不一致，请检查。",
                                            "ChannelOutBillSNValidator_15", "occ-ococic-opplugin",
                                            new Object[]{}),
                                            subSeq + 1, snDynObj.getString("number"));
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                            dataEntity.getRowIndex(),
                                            "errordatacode_003",
                                            ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                                    "occ-ococic-opplugin", new Object[]{}),
                                            tipMsg,
                                            ErrorLevel.Error);
                                    // Place mismatches do not leave the bill and the row was
                                    // already counted, so one entry can report one such error per
                                    // serial row.
                                    this.validateResult.addErrorInfo(erroInfo);
                                }
                            }
                        }
                        subSeq++;
                    }
                    // seq is advanced before the entry-level messages, which print it as-is, while
                    // the row-level messages above print seq + 1; both show the same 1-based
                    // number.
                    seq++;
                    itemNumber = itemDynObj.getString("number");
                    //如果主分录中的序列号数量与子分录中的数量不等
                    if (snQty.compareTo(BigDecimal.valueOf(snNumberSet.size())) != 0) {
                        tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号数量与和序列号表记录条数不一致。",
                                        "ChannelOutBillSNValidator_16", "occ-ococic-opplugin",
                                        new Object[]{}),
                                seq, itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                dataEntity.getRowIndex(),
                                "errorcode_002",
                                ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                        "occ-ococic-opplugin", new Object[]{}),
                                tipMsg,
                                ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                    }
                    //如果序列号分录中的记录存在重复的序列号
                    if (snNumberSet.size() < snCount) {
                        tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号存在重复。",
                                        "ChannelOutBillSNValidator_17", "occ-ococic-opplugin",
                                        new Object[]{}),
                                seq, itemNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                dataEntity.getRowIndex(),
                                "errorcode_004",
                                ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                        "occ-ococic-opplugin", new Object[]{}),
                                tipMsg,
                                ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                    }
                    //序列号数量大于0且与子分录序列号数一致时，校验序列号是否存在及其状态
                    if (snQty.compareTo(BigDecimal.ZERO) > 0 && snQty.compareTo(
                            BigDecimal.valueOf(snNumberSet.size())) == 0) {
                        //出库时对序列号进行校验
                        if (CollectionUtils.isEmpty(snDynObjMap) && "1".equals(outWay)) {
                            // The template is loaded and formatted in two steps; this error is
                            // raised when the batch query found no master record at all and the
                            // bill is outbound.
                            tipMsg = ResManager.loadKDString(
                                    "第%1$s行分录中商品编码为%2$s的序列号不存在。",
                                    "ChannelOutBillSNValidator_18", "occ-ococic-opplugin",
                                    new Object[]{});
                            tipMsg = String.format(tipMsg, seq, itemNumber);
                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                    billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                    dataEntity.getRowIndex(),
                                    "errorcode_005",
                                    ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                            "occ-ococic-opplugin", new Object[]{}),
                                    tipMsg,
                                    ErrorLevel.Error);
                            this.validateResult.addErrorInfo(erroInfo);
                        }
                        if (!CollectionUtils.isEmpty(snDynObjMap)) {
                            // The list holds every master record in the batch sharing this item
                            // key; only this entry's serials are checked.
                            snDynObjList = snDynObjMap.get(key);
                            // A key without master records gives a null list and no status checks.
                            // On returns the key was never compared in the row loop, so a returned
                            // serial whose master record carries another key is not in this list
                            // and only the row-level in-stock check applied to it.
                            if (snDynObjList != null) {
                                for (DynamicObject snDynObj : snDynObjList) {
                                    snStatus = snDynObj.getString("snstatus");
                                    snNumber = snDynObj.getString("number");
                                    // The list may hold records of other entries or bills with the
                                    // same key; skipping them keeps each status error tied to one
                                    // of this entry's own serials.
                                    if (!snNumberSet.contains(snNumber)) {
                                        continue;
                                    }
                                    //出库时对序列号状态进行校验，序列号状态必须为“在库”
                                    if ("1".equals(outWay) && !SnStatusEnum.INSTOCK.getValue()
                                            .equals(snStatus)) {
                                        // Outbound serials must be in stock; each one that is not
                                        // adds its own error and the loop goes on to the next
                                        // record.
                                        tipMsg = String.format(
                                                ResManager.loadKDString(
                                                        "第%1$s行分录中商品编码为%2$s的序列号%3$s不在库。",
                                                        "ChannelOutBillSNValidator_19",
                                                        "occ-ococic-opplugin", new Object[]{}),
                                                seq, itemNumber, snNumber);
                                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                                billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                                dataEntity.getRowIndex(),
                                                "errorcode_006",
                                                ResManager.loadKDString("序列号检查",
                                                        "ChannelOutBillSNValidator_1",
                                                        "occ-ococic-opplugin", new Object[]{}),
                                                tipMsg,
                                                ErrorLevel.Error);
                                        this.validateResult.addErrorInfo(erroInfo);
                                    }
                                    //退库时对序列号状态进校验，序列号状态必须为“不在库”
                                    if ("2".equals(outWay) && SnStatusEnum.INSTOCK.getValue()
                                            .equals(snStatus)) {
                                        // Returned serials must not be in stock; since the row
                                        // loop already reported in-stock returns, a returned
                                        // serial whose master key matches this entry is reported
                                        // under both errorcode_003 and errorcode_007.
                                        tipMsg = String.format(ResManager
                                                        .loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已在库。",
                                                                "ChannelOutBillSNValidator_20",
                                                                "occ-ococic-opplugin", new Object[]{}),
                                                seq, itemNumber, snNumber);
                                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                                billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),
                                                dataEntity.getRowIndex(),
                                                "errorcode_007",
                                                ResManager.loadKDString("序列号检查",
                                                        "ChannelOutBillSNValidator_1",
                                                        "occ-ococic-opplugin", new Object[]{}),
                                                tipMsg,
                                                ErrorLevel.Error);
                                        this.validateResult.addErrorInfo(erroInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查所有单据里的序列号是否唯一
     */
    private void checkSNNumberDuplication(ExtendedDataEntity[] billDataEntities) {
        // Numbers seen so far in the current bill; it is cleared per bill, so repeats across
        // different entries of one bill are caught as well as repeats within one entry.
        Set<String> snNumberSet = new HashSet<>();
        //整个单据范围内序列号与单据编号的映射
        Map<String, String> allBillSnNumMap = new HashMap<>();
        // Every bill is scanned in batch order whatever its status; a number first met in an
        // earlier bill is reported against the later bill.
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObjectCollection entries = billDataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            snNumberSet.clear();
            int i = 0;
            for (DynamicObject entry : entries) {
                // i is advanced before any skip, so it is the 1-based position of the entry among
                // all entries, unlike seq in validate.
                i++;
                DynamicObject item = entry.getDynamicObject("itemid");
                if (null == item) {
                    continue;
                }
                // Only items with serial management enabled take part here; validate itself does
                // not test this flag.
                if (!item.getBoolean("enableserial")) {
                    continue;
                }
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject subEntry : subEntries) {
                    //判断分录中的序列号是否有重复
                    String snNumber = subEntry.getString("serialnumber");
                    // Blank serial rows are not serial numbers and are not compared.
                    if (StringUtils.isEmpty(snNumber)) {
                        continue;
                    }
                    // A repeat inside the current bill is reported with the entry position, and
                    // the cross-bill branch is then skipped, so one occurrence yields one error.
                    if (snNumberSet.contains(snNumber)) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("第%1$s行分录中商品的序列号%2$s重复。",
                                        "ChannelOutBillSNValidator_21", "occ-ococic-opplugin",
                                        new Object[]{}),
                                i, snNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                billDataEntity.getDataEntity().getPkValue(), billDataEntity.getDataEntityIndex(),
                                billDataEntity.getRowIndex(),
                                "errorcode_008",
                                ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                        "occ-ococic-opplugin", new Object[]{}),
                                tipMsg,
                                ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                    } else if (allBillSnNumMap.containsKey(snNumber)) {
                        //判断整个单据范围内的序列号是否有重复 (a repeat inside this bill is reported above only)
                        String tipMsg = String.format(
                                ResManager.loadKDString("单据:%1$s与单据：%2$s,有重复的序列号%3$s。",
                                        "ChannelOutBillSNValidator_22", "occ-ococic-opplugin",
                                        new Object[]{}),
                                billDataEntity.getDataEntity().getString("billno"),
                                allBillSnNumMap.get(snNumber),
                                snNumber);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                billDataEntity.getDataEntity().getPkValue(), billDataEntity.getDataEntityIndex(),
                                billDataEntity.getRowIndex(),
                                "errorcode_008",
                                ResManager.loadKDString("序列号检查", "ChannelOutBillSNValidator_1",
                                        "occ-ococic-opplugin", new Object[]{}),
                                tipMsg,
                                ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                    }
                    // Recorded after both checks so the first occurrence never reports itself. The
                    // map is overwritten with the current bill number, so a number found in bills
                    // B1, B2 and B3 reports B2 against B1 and then B3 against B2.
                    snNumberSet.add(snNumber);
                    allBillSnNumMap.put(snNumber, billDataEntity.getDataEntity().getString("billno"));
                }
            }
        }
    }

    /**
     * 从单据主分录中获取所有出库商品的序列号，查询序列号表记录并按商品唯一key分组
     */
    private Map<String, List<DynamicObject>> getSNDynObjMap(ExtendedDataEntity[] billDataEntities) {
        DynamicObjectCollection snEntryColl;
        String snNumber = "";
        Set<String> snNumberSet = new HashSet<String>();
        DynamicObjectCollection entryColl = null;
        // Numbers are taken from every bill and entry with a non-zero item, without the status C,
        // enableserial or exemption filters used elsewhere, so the query covers every number that
        // validate later looks for.
        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            entryColl = billDynObj.getDynamicObjectCollection("billentry");
            // Bills without entries contribute nothing.
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (itemDynObj == null) {
                    continue;
                }
                if (itemDynObj.getLong("id") == 0) {
                    continue;
                }
                snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snNumber = snEntryDynObj.getString("serialnumber");
                    // The set drops repeats across rows and bills, so each number appears only
                    // once in the IN filter.
                    if (StringUtils.isNotEmpty(snNumber)) {
                        snNumberSet.add(snNumber);
                    }
                }
            }
        }
        // All numbers go into one IN filter, so the master file is read once for the whole batch.
        QFilter filter = new QFilter("number", "in", snNumberSet.toArray());
        // Only key and status fields are requested; the stock and owner fields needed by the place
        // check are loaded per serial inside validate.
        DynamicObject[] snDynObjs = BusinessDataServiceHelper.load("ococic_snmainfile",
                String.join(",", "id", "number", "snstatus", "lotid", "lotnum", "itemid", "auxptyid",
                        "auxptyid", "projectid", "productdate", "effectivedate"),
                new QFilter[]{filter});
        List<DynamicObject> snDynObjList = new ArrayList<>();
        // A null or empty result leaves the list empty, which yields an empty map that validate
        // tests before its status checks.
        if (snDynObjs != null && snDynObjs.length > 0) {
            for (DynamicObject snDynObj : snDynObjs) {
                snDynObjList.add(snDynObj);
            }
        }
        // Grouping uses the key layout of the entry key, so lookups by an entry's key find the
        // master records of that item, lot, project and dates.
        Map<String, List<DynamicObject>> snDynObjMap = snDynObjList.stream().collect(
                Collectors.groupingBy(snObj -> StringUtils.join("_", snObj.getLong("itemid_id"),
                        snObj.getLong("auxptyid_id"), snObj.getString("lotnum"),
                        snObj.getLong("projectid_id"),
                        DateUtils.getDataFormat(snObj.getDate("productdate"), true),
                        DateUtils.getDataFormat(snObj.getDate("effectivedate"), false))));
        // Records with identical key fields share one list, for example two serials of the same
        // item on lot L01 with the same project and dates.
        return snDynObjMap;
    }

    /**
     * 获取单据类型参数中的出库方式
     *
     * @param bill 渠道出库单
     */
    private String getBillTypeParamOutType(DynamicObject bill) {
        // The bill's type reference is read through DynamicObjectUtils, and its primary key
        // selects the parameter set of the channel outbound bill entity.
        DynamicObject billType = DynamicObjectUtils.getDynamicObject(bill, "billtypeid");
        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ococic_channeloutbill",
                DynamicObjectUtils.getPkValue(billType));
        // The out type is returned as stored; validate compares it only with "F".
        return DynamicObjectUtils.getString(billTypeParam, "outtype");
    }
}
