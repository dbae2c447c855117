/*
 * Checks the serial-number sub-rows of every bill entry in a batch and adds each problem as an
 * error to the validator's result. It does not stop at the first error. Before looping, validate
 * loads the serial master records for all serials in the batch, and maps each auxiliary serial
 * value already on record to its owning serial. The main loop runs per-entry checks and records
 * every value along with the bills that hold it. After the loop, values repeated across the batch,
 * or owned by another master record, are reported against those bills. The pass also changes bill
 * data: it clears serial data on entries that don't track serials and fills serialid on matched
 * sub-rows.
 */
package kd.occ.ococic.validator.inbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.util.DateUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * 入渠单据序列号校验
 */
public class ChannelInBillSNValidator extends AbstractValidator {

    /**
     * Works in three phases. First the master-file lookups, then one pass over bills and entries
     * that reports entry-level errors and gathers values, then a final pass over the gathered
     * values. The lookups must come before the loop, because the loop clears the sub-rows of some
     * entries, and the lookups read them before that happens.
     */
    @Override
    public void validate() {
        // With no bills there is nothing to query or check, so the method returns before any
        // master-file lookup runs.
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return;
        }
        // 获取序列号主档数据
        DynamicObject[] snDynObjs = getSNMainFileDynObjs(this.dataEntities);
        // 序列号主档中已存在的辅序列号1映射Map
        Map<String, String> existAuxsnoMap = getAuxsnMainFileMap(this.dataEntities, "auxsno");
        // 序列号主档中已存在的辅序列号2映射Map
        Map<String, String> existAuxsntMap = getAuxsnMainFileMap(this.dataEntities, "auxsnt");
        // These scratch values are overwritten on each row and hold no meaning from one entry to
        // the next; tipMsg in particular is rebuilt before every error.
        String snNumber = "";
        String auxsno = "";
        String auxsnt = "";
        String snStatus = "";
        String tipMsg = "";
        String inWay = "";
        String itemNumber = "";
        long itemId = 0L;
        long auxptyId = 0L;
        String lotNum = "";
        long projectId = 0L;
        Date productDate = null;
        Date effectDate = null;
        // These lists gather every non-empty value from all checked sub-rows of all bills, repeats
        // included. The grouping after the loop can then count how often a value occurs across the
        // whole batch, not just within one entry.
        List<String> snList = new ArrayList<>();
        List<String> auxsnoList = new ArrayList<>();
        List<String> auxsntList = new ArrayList<>();
        // The bills holding each value, so a batch-wide repeat fails the bills that hold it.
        Map<String, Set<ExtendedDataEntity>> snEntityMap = new HashMap<>();
        // Keyed by value, each set lists the bills holding it in order of first appearance. A bill
        // holding a value on several sub-rows appears once, so a batch-wide repeat gives one error
        // per bill, not one per row.
        Map<String, Set<ExtendedDataEntity>> auxsnoEntityMap = new HashMap<>();
        Map<String, Set<ExtendedDataEntity>> auxsntEntityMap = new HashMap<>();
        // 在主档中已被其他序列号使用的辅序列号1, by the bill holding it
        Map<ExtendedDataEntity, Set<String>> auxsnoRepeatMap = new LinkedHashMap<>();
        // 在主档中已被其他序列号使用的辅序列号2, by the bill holding it
        Map<ExtendedDataEntity, Set<String>> auxsntRepeatMap = new LinkedHashMap<>();
        // 定义告警提示的业务对象
        DynamicObject alertbillDynObj = null;
        // 将DataEntity转换成DynamicObjectList
        List<DynamicObject> billDynObjList = DynamicObjectUtils.convertDynamicObjList(this.dataEntities);
        // 获取渠道Id集合
        Set<Long> inChannelIdSet = billDynObjList.stream().map(r -> r.getLong("inchannelid_id"))
            .collect(Collectors.toSet());
        // 查询渠道是否不控制序列号
        Map<Long, Boolean> channelIsNotContorlSnMap = ChannelUtil.queryChannelIsNotControlSN(inChannelIdSet);
        // These per-entry sets are cleared at the start of each checked entry. Each set's size is
        // compared to the matching counter to detect repeats inside that one entry.
        Set<String> snNumberSet = new HashSet<>();
        Set<String> auxsnoSet = new HashSet<>();
        Set<String> auxsntSet = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            // After the loop, this holds the last bill in the batch.
            alertbillDynObj = billDynObj;
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            // A bill without entries is skipped, but it has already become the alert bill above.
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            // seq is bumped for every entry that has an item, including entries skipped for not
            // tracking serials. Entries without an item are not counted, so the row numbers in
            // messages count only entries that have an item.
            int seq = 0;
            // The intype comes from the bill type parameter. It is read once per bill and only
            // matters for the intype G skip further down.
            String inType = this.getBillTypeParamInType(billDynObj);
            // 渠道不控制序列号标识, false：需要控制序列号
            long inChannelId = billDynObj.getLong("inchannelid_id");
            // The flag comes from the map built before the loop, keyed by the bill's
            // inchannelid_id.
            boolean channelIsNotContorlSN = channelIsNotContorlSnMap.get(inChannelId);

            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                // Entries with no item, or an item id of 0, are ignored here and in both
                // master-file lookups, and they do not advance seq.
                if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                    continue;
                } 

                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");

                Boolean enableserial = itemDynObj.getBoolean("enableserial");

                // If the item doesn't enable serials, or the channel doesn't control them, the
                // entry's serialqty is set to 0 and its sub-rows are removed from the bill itself.
                // Their values then enter none of the lists or maps, so they take part in no later
                // check.
                if (!enableserial || channelIsNotContorlSN) {
                    // 不启用序列号，序列号数量清空
                    entryDynObj.set("serialqty", 0L);
                    // 清空分录
                    snEntryColl.clear();
                    seq++;
                    continue;
                }

                // serialqty is read before the sub-rows are scanned. It is later compared with the
                // number of distinct non-empty serials, not with the raw sub-row count.
                BigDecimal snQty = entryDynObj.getBigDecimal("serialqty");
                int snCount = 0;
                int auxsnoCount = 0;
                int auxsntCount = 0;
                snNumberSet.clear();
                auxsnoSet.clear();
                auxsntSet.clear();
                // An entry with no sub-rows keeps all counters at zero and empty sets. With
                // serialqty above zero, it then fails the count check unless the intype G skip
                // applies.
                if (snEntryColl != null && snEntryColl.size() > 0) {
                    DynamicObject serialUnit = entryDynObj.getDynamicObject("serialunit");
                    if (serialUnit == null) {
                        tipMsg = ResManager.loadKDString("第%1$s行分录商品的序列号单位不能为空。",
                            "ChannelInBillSNValidator_25", "occ-ococic-opplugin");
                        // seq has not yet been bumped for this entry, so seq + 1 gives the 1-based
                        // row. For example, the third counted entry has seq 2 here and reports row
                        // 3. Later messages run after the bump and use seq directly.
                        tipMsg = String.format(tipMsg, seq + 1);
                        ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                                ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                        this.validateResult.addErrorInfo(erroInfo);
                        // Only this entry's remaining checks are skipped; later entries, later
                        // bills and the batch-wide checks still run.
                        seq++;
                        continue;
                    }
                    // The three values on a sub-row are handled independently. An empty value is
                    // skipped, and a non-empty one is added to the batch list, the value-to-bill
                    // map and the entry set, and is counted.
                    for (DynamicObject snEntryDynObj : snEntryColl) {
                        snNumber = snEntryDynObj.getString("serialnumber");
                        if (StringUtils.isNotEmpty(snNumber)) {
                            snList.add(snNumber);
                            snEntityMap.computeIfAbsent(snNumber, k -> new LinkedHashSet<>()).add(dataEntity);
                            snNumberSet.add(snNumber);
                            snCount++;
                        }
                        auxsno = snEntryDynObj.getString("auxsno");
                        if (StringUtils.isNotEmpty(auxsno)) {
                            auxsnoList.add(auxsno);
                            auxsnoEntityMap.computeIfAbsent(auxsno, k -> new LinkedHashSet<>()).add(dataEntity);
                            auxsnoSet.add(auxsno);
                            auxsnoCount++;
                            String existSn = existAuxsnoMap.get(auxsno);
                            // An auxiliary serial 1 already on record is allowed only when the
                            // master record belongs to the serial number on the same sub-row,
                            // which allows re-entering an existing serial. Any other owner puts
                            // the value on this bill's repeat list.
                            if (null != existSn && !existSn.equals(snNumber)) {
                                auxsnoRepeatMap.computeIfAbsent(dataEntity, k -> new LinkedHashSet<>()).add(auxsno);
                            }
                        }
                        auxsnt = snEntryDynObj.getString("auxsnt");
                        if (StringUtils.isNotEmpty(auxsnt)) {
                            auxsntList.add(auxsnt);
                            auxsntEntityMap.computeIfAbsent(auxsnt, k -> new LinkedHashSet<>()).add(dataEntity);
                            auxsntSet.add(auxsnt);
                            auxsntCount++;
                            // This applies the same ownership rule as auxiliary serial 1, using
                            // the master map for auxiliary serial 2 and comparing against the
                            // serial on the same sub-row.
                            String existSn = existAuxsntMap.get(auxsnt);
                            if (null != existSn && !existSn.equals(snNumber)) {
                                auxsntRepeatMap.computeIfAbsent(dataEntity, k -> new LinkedHashSet<>()).add(auxsnt);
                            }
                        }
                    }
                }
                // From here on, seq equals this entry's 1-based row number.
                seq++;
                itemNumber = itemDynObj.getString("number");
                // 入库类型为G且分录序列号为空时，跳过该行
                if (CollectionUtils.isEmpty(snEntryColl) && "G".equalsIgnoreCase(inType)) {
                    // For intype G, an entry with no sub-rows skips every check below, including
                    // the quantity check, so a nonzero serialqty passes.
                    continue;
                }
                
                // 校验序列号数量
                if (snQty.compareTo(BigDecimal.valueOf(snNumberSet.size())) != 0) {
                    // Raised when serialqty differs from the count of distinct non-empty serials.
                    // For example, serialqty 3 with sub-rows A, A and B gives a set of size 2 and
                    // fails here. The duplicate check below then also fires for the same entry.
                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号数量和序列号表记录条数不一致。",
                        "ChannelInBillSNValidator_10", "occ-ococic-opplugin");
                    tipMsg = String.format(tipMsg, seq, itemNumber);
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002",
                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                    this.validateResult.addErrorInfo(erroInfo);
                }
                
                // 校验序列号是否属于该批号
                String lotNumber = entryDynObj.getString("lotnumber");
                // The lot check runs only when inway is "2" and the entry has a lot number. Each
                // distinct serial is checked with its own master-file query through isSnOfLot, and
                // each miss gives its own error.
                if (null != lotNumber && billDynObj.getString("inway").equals("2")) {
                    for (String eachnumber:snNumberSet){
                        if(!this.isSnOfLot(eachnumber,lotNumber)){
                            tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不属于此批号，请检查。",
                                                "ChannelInBillSNValidator_11", "occ-ococic-opplugin");
                                            tipMsg = String.format(tipMsg, seq, itemNumber,eachnumber);
                                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                                    billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_005",
                                                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                                            this.validateResult.addErrorInfo(erroInfo);

                        }
                    }
                }


                // 序列号重复校验
                if (snNumberSet.size() != snCount) {
                    // Raised when the set is smaller than the counter; for example, sub-rows A and
                    // A give set size 1 against count 2. The continue skips the auxiliary checks
                    // and every master-file check for this entry. Its values are already in the
                    // batch lists, though, so the batch-wide repeat is still reported.
                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号存在重复。",
                        "ChannelInBillSNValidator_12", "occ-ococic-opplugin");
                    tipMsg = String.format(tipMsg, seq, itemNumber);
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                    this.validateResult.addErrorInfo(erroInfo);
                    continue;// 序列号重复, 不用继续循环，跳过本次循环
                }

                // 辅序列号1重复校验
                if (auxsnoSet.size() != auxsnoCount) {
                    // This works like the serial repeat check. The continue here skips the
                    // auxiliary serial 2 check and all master-file checks for this entry.
                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的辅序列号1存在重复。",
                        "ChannelInBillSNValidator_19", "occ-ococic-opplugin");
                    tipMsg = String.format(tipMsg, seq, itemNumber);
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                    this.validateResult.addErrorInfo(erroInfo);
                    continue;// 跳过本次循环
                }
                // 辅序列号2重复校验
                if (auxsntSet.size() != auxsntCount) {
                    // If this check fails, the master-file checks for this entry are skipped as
                    // well.
                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的辅序列号2存在重复。",
                        "ChannelInBillSNValidator_20", "occ-ococic-opplugin");
                    tipMsg = String.format(tipMsg, seq, itemNumber);
                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                    this.validateResult.addErrorInfo(erroInfo);
                    continue;// 跳过本次循环
                }

                // Master-file checks run only when serialqty is above zero. An entry with
                // serialqty 0 that passed the count check has no serials, so nothing here applies
                // to it.
                if (snQty.compareTo(BigDecimal.ZERO) > 0) {
                    inWay = billDynObj.getString("inway");
                    String billstatus = billDynObj.getString("billstatus");
                    if ("2".equals(inWay)) {
                        for(DynamicObject eachSubEntry:snEntryColl){
                            String eachNumber = eachSubEntry.getString("serialnumber");
                            // flag stays false when no master record loaded for the batch has this
                            // sub-row's number. The serial is then reported as not in stock, one
                            // error per sub-row.
                            boolean flag = false;
                            for (DynamicObject snDynObj : snDynObjs) {
                                if(eachNumber.equals(snDynObj.getString("number"))){
                                    flag= true;
                                }
                            }
                            if(!flag){
                                tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不在库，请检查",
                                    "ChannelInBillSNValidator_13", "occ-ococic-opplugin");
                                tipMsg = String.format(tipMsg, seq, itemNumber, eachNumber);
                                ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                    billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002",
                                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                                this.validateResult.addErrorInfo(erroInfo);
                            }

                        }
                    }
                    // Only the serials of this entry's own sub-rows are checked.
                    Set<String> entrySnSet = new HashSet<>(snNumberSet);
                    // Every master record loaded for the whole batch is scanned for each entry,
                    // and records whose number is not among this entry's serials are passed over.
                    for (DynamicObject snDynObj : snDynObjs) {
                        snStatus = snDynObj.getString("snstatus");
                        snNumber = snDynObj.getString("number");
                        if (!entrySnSet.contains(snNumber)) {
                            continue;
                        }
                        // 单据状态不为C时，校验序列号状态
                            if (!(billstatus.equals("C"))) {
                                // Branches are tried in order and at most one error is raised per
                                // master record. An inway other than "1" or "2" reaches the final
                                // else directly. For example, inway "1" with status ONWAY fails
                                // the first two tests, fails the "2" test and goes to the else.
                                if ("1".equals(inWay) && SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s已在库。", "ChannelInBillSNValidator_14",
                                                 "occ-ococic-opplugin");
                                    tipMsg = String.format(tipMsg, seq, itemNumber, snNumber);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                                 billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_004",
                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg,ErrorLevel.Error);
                                    this.validateResult.addErrorInfo(erroInfo); 
                                    
                                } else if ("1".equals(inWay)
                                        && !(SnStatusEnum.ONWAY.getValue().equals(snStatus) 
                                        || SnStatusEnum.CHANNELOUTSTOCK.getValue().equals(snStatus)
                                        )) {
                                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不为在途或渠道出库状态，请检查。",
                                        "ChannelInBillSNValidator_15", "occ-ococic-opplugin");
                                    tipMsg = String.format(tipMsg, seq, itemNumber, snNumber);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_004",
                                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                                    this.validateResult.addErrorInfo(erroInfo); 
                                } else if ("2".equals(inWay) && !SnStatusEnum.INSTOCK.getValue().equals(snStatus)) {
                                    tipMsg = ResManager.loadKDString("第%1$s行分录中商品编码为%2$s的序列号%3$s不在库。", "ChannelInBillSNValidator_16",
                                            "occ-ococic-opplugin");
                                    tipMsg = String.format(tipMsg, seq, itemNumber, snNumber);
                                    ValidationErrorInfo erroInfo = new ValidationErrorInfo("",
                                            billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_005",
                                            ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg,ErrorLevel.Error);
                                    this.validateResult.addErrorInfo(erroInfo);
                                } else {
                                    // snNumberSet is reused here as scratch space. The count and
                                    // duplicate checks for this entry have already read it, and
                                    // it is cleared again for the next entry.
                                    snNumberSet.clear();
                                    for (DynamicObject snEntryDynObj : snEntryColl) {
                                        if (snNumber.equals(snEntryDynObj.getString("serialnumber"))) {
                                            // The master record's id is written into each sub-row
                                            // with this serial, so a later step on the same bill
                                            // can see the link.
                                            snEntryDynObj.set("serialid", snDynObj.getLong("id"));
                                            snNumberSet.add(snEntryDynObj.getString("serialnumber"));
                                        }
                                    }
                                    
                                    if (snNumberSet.size() > 0) {
                                        // These entry attributes are read only when a serial
                                        // matched, which is why they sit inside this block.
                                        itemId = entryDynObj.getLong("itemid_id");
                                        auxptyId = entryDynObj.getLong("auxptyid_id");
                                        lotNum = entryDynObj.getString("lotnumber");
                                        projectId = entryDynObj.getLong("projectid_id");
                                        // Both sides pass their dates through
                                        // DateUtils.getDataFormat with the same flag: true for
                                        // production dates and false for expiry dates. The two
                                        // keys therefore compare like with like.
                                        productDate = DateUtils.getDataFormat(
                                                entryDynObj.getDate("producedate"), true);
                                        effectDate = DateUtils.getDataFormat(
                                                entryDynObj.getDate("expirydate"), false);
                                        // The key joins six values in a fixed order, so any single
                                        // difference in item, auxiliary attribute, lot, project or
                                        // either date gives a different string.
                                        String billEntryKey = StringUtils.join("_", new Object[] {itemId,
                                                auxptyId, lotNum, projectId, productDate,
                                                effectDate});
                        
                                        // The master side uses its own field names (lotnum,
                                        // productdate, effectivedate) in the same order as the
                                        // entry key.
                                        String snKey = StringUtils.join("_", new Object[] {
                                                snDynObj.getLong("itemid_id"),
                                                snDynObj.getLong("auxptyid_id"),
                                                snDynObj.getString("lotnum"),
                                                snDynObj.getLong("projectid_id"),
                                                DateUtils.getDataFormat(
                                                        snDynObj.getDate("productdate"),
                                                        true),
                                                DateUtils.getDataFormat(snDynObj
                                                        .getDate("effectivedate"), false)});
                                        // A mismatch gives one error per serial, naming the entry
                                        // row and that serial.
                                        if (!billEntryKey.equals(snKey)) {
                                            tipMsg = ResManager.loadKDString(
                                                    "第%1$s行分录中商品编码为%2$s的序列号%3$s与商品、辅助属性、批号、项目号、生产日期、有效日期至不一致。",
                                                    "ChannelInBillSNValidator_17",
                                                    "occ-ococic-opplugin");
                                            tipMsg = String.format(tipMsg, seq, itemNumber,
                                                    snNumber);
                                            ValidationErrorInfo erroInfo =
                                                    new ValidationErrorInfo("",
                                                            billDynObj.getPkValue(),
                                                            dataEntity.getDataEntityIndex(),
                                                            dataEntity.getRowIndex(),
                                                            "errorcode_003",
                                                            ResManager.loadKDString("序列号检查",
                                                                    "ChannelInBillSNValidator_1",
                                                                    "occ-ococic-opplugin"),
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

        // 序列号重复校验
        if (snList.size() > 1) {
            // Counts each serial over the whole batch. For example, S1 on one sub-row in bill A
            // and one in bill B gives a count of 2, and each bill gets one error naming S1 and 2.
            // Repeats inside one entry are counted here too, so that entry also gets this error on
            // top of its entry-level one.
            Map<String, Long> result =
                    snList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            if (null != result && result.size() > 0) {
                Iterator<Map.Entry<String, Long>> entries = result.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Long> entry = entries.next();
                    // alertbillDynObj is set for every visited bill, and every serial in snList
                    // came from a visited bill, so this test holds whenever a count above 1 is
                    // found.
                    if (entry.getValue().compareTo(Long.valueOf(1)) > 0 && alertbillDynObj != null) {
                        tipMsg = ResManager.loadKDString("分录中序列号%1$s, 出现%2$s次，请检查。", "ChannelInBillSNValidator_18",
                                "occ-ococic-opplugin");
                        tipMsg = String.format(tipMsg, entry.getKey(), entry.getValue());

                        // Each value was added to snList and snEntityMap at the same step, so the
                        // lookup finds the bills that hold it.
                        for (ExtendedDataEntity snEntity : snEntityMap.get(entry.getKey())) {
                            ValidationErrorInfo erroInfo =
                                    new ValidationErrorInfo("",
                                            snEntity.getDataEntity().getPkValue(), snEntity.getDataEntityIndex(),
                                            snEntity.getRowIndex(), "errorcode_004",
                                            ResManager.loadKDString("序列号检查",
                                                    "ChannelInBillSNValidator_1",
                                                    "occ-ococic-opplugin"),
                                            tipMsg,
                                            ErrorLevel.Error);
                            this.validateResult.addErrorInfo(erroInfo);
                        }
                    }
                }
            }
        }

        // 辅序列号1重复校验
        if (auxsnoList.size() > 1) {
            // This works like the serial repeat check, but over auxiliary serial 1 values.
            Map<String, Long> result =
                    auxsnoList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            if (null != result && result.size() > 0) {
                Iterator<Map.Entry<String, Long>> entries = result.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Long> entry = entries.next();
                    if (entry.getValue().compareTo(Long.valueOf(1)) > 0 && alertbillDynObj != null) {
                        tipMsg = ResManager.loadKDString("分录中辅序列号1 %1$s, 出现%2$s次，请检查。",
                            "ChannelInBillSNValidator_21", "occ-ococic-opplugin");
                        tipMsg = String.format(tipMsg, entry.getKey(), entry.getValue());
                        // Each bill holding the repeated value gets the error once, whatever
                        // number of its sub-rows carry it.
                        for (ExtendedDataEntity auxsnEntity : auxsnoEntityMap.get(entry.getKey())) {
                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                    auxsnEntity.getDataEntity().getPkValue(), auxsnEntity.getDataEntityIndex(), auxsnEntity.getRowIndex(), "errorcode_004",
                                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                            this.validateResult.addErrorInfo(erroInfo); 
                        }
                    }
                }
            }
        }
        // 辅序列号2重复校验
        if (auxsntList.size() > 1) {
            // This works like the serial repeat check, but over auxiliary serial 2 values.
            Map<String, Long> result =
                    auxsntList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            if (null != result && result.size() > 0) {
                Iterator<Map.Entry<String, Long>> entries = result.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Long> entry = entries.next();
                    if (entry.getValue().compareTo(Long.valueOf(1)) > 0 && alertbillDynObj != null) {
                        tipMsg = ResManager.loadKDString("分录中辅序列号2 %1$s, 出现%2$s次，请检查。",
                            "ChannelInBillSNValidator_22", "occ-ococic-opplugin");
                        tipMsg = String.format(tipMsg, entry.getKey(), entry.getValue());
                        for (ExtendedDataEntity auxsnEntity : auxsntEntityMap.get(entry.getKey())) {
                            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                                    auxsnEntity.getDataEntity().getPkValue(), auxsnEntity.getDataEntityIndex(), auxsnEntity.getRowIndex(), "errorcode_004",
                                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
                            this.validateResult.addErrorInfo(erroInfo); 
                        }
                    }
                }
            }
        }
        // 辅序列号1在序列号主档中已存在校验
        for (Map.Entry<ExtendedDataEntity, Set<String>> repeat : auxsnoRepeatMap.entrySet()) {
            // One error per bill, listing all of that bill's auxiliary serial 1 values that belong
            // to a different master serial.
            tipMsg = ResManager.loadKDString("分录中辅序列号1 %1$s, 在商品序列号表中已存在，请检查。", "ChannelInBillSNValidator_23",
                "occ-ococic-opplugin");
            // The set's toString gives a bracketed, comma-separated list, such as [X1, X2], in
            // insertion order.
            tipMsg = String.format(tipMsg, repeat.getValue().toString());
            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                    repeat.getKey().getDataEntity().getPkValue(), repeat.getKey().getDataEntityIndex(), repeat.getKey().getRowIndex(), "errorcode_004",
                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
            this.validateResult.addErrorInfo(erroInfo); 
        }
        // 辅序列号2在序列号主档中已存在校验
        for (Map.Entry<ExtendedDataEntity, Set<String>> repeat : auxsntRepeatMap.entrySet()) {
            // This works like the auxiliary serial 1 report: one error per bill, listing its
            // clashing auxiliary serial 2 values.
            tipMsg = ResManager.loadKDString("分录中辅序列号2 %1$s, 在商品序列号表中已存在，请检查。",
                "ChannelInBillSNValidator_24", "occ-ococic-opplugin");
            tipMsg = String.format(tipMsg, repeat.getValue().toString());
            ValidationErrorInfo erroInfo = new ValidationErrorInfo("", 
                    repeat.getKey().getDataEntity().getPkValue(), repeat.getKey().getDataEntityIndex(), repeat.getKey().getRowIndex(), "errorcode_004",
                    ResManager.loadKDString("序列号检查", "ChannelInBillSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
            this.validateResult.addErrorInfo(erroInfo);
        }
    }
    /**
     * Returns true when at least one master record has both this number and this lot. Each call
     * runs its own query and loads only the id.
     */
    private boolean isSnOfLot(String serialnumber,String lotNum) {
        QFilter snfilter = new QFilter("number" ,"=",serialnumber);
        QFilter lotnumfilter = new QFilter("lotnum" ,"=",lotNum);
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_snmainfile", "id",
        new QFilter[] {lotnumfilter,snfilter});
        return null != result && result.length>0;
    }

    /**
     * Collects the distinct non-empty serials from sub-rows of every entry with an item, whatever
     * its enableserial or channel setting, then loads the master records whose number is among
     * them in one query.
     */
    private DynamicObject[] getSNMainFileDynObjs(ExtendedDataEntity[] billDataEntities) {
        String snNumber = "";
        Set<String> billSNSet = new HashSet<>();

        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            // 如果分录记录不存在，则跳过该单据
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                    continue;
                } 

                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snNumber = snEntryDynObj.getString("serialnumber");
                    if (StringUtils.isNotEmpty(snNumber)) {
                        billSNSet.add(snNumber);
                    }
                }
            }
        }

        // 根据单据中的序列号查询主档中的序列号数据
        QFilter filter = new QFilter("number", "in", billSNSet.toArray());
        // The requested fields are those validate reads from master records: id, number, status,
        // lot, item, attribute, project, both dates and both auxiliary serials.
        DynamicObject[] snDynObjs = BusinessDataServiceHelper
            .load("ococic_snmainfile",
                String.join(",", "id", "number", "snstatus", "lotid", "lotnum", "itemid", "auxptyid",
                    "auxptyid", "projectid", "productdate", "effectivedate", "auxsno", "auxsnt"),
                new QFilter[] {filter});

        // The array holds records for the whole batch. validate narrows it per entry by matching
        // numbers against that entry's serials.
        return snDynObjs;
    }

    /**
     * Gathers the distinct non-empty values of the given auxiliary field from sub-rows of entries
     * with an item. It then queries master rows whose field is among them, and returns a map from
     * each value to the owning master serial number.
     */
    private Map<String, String> getAuxsnMainFileMap(ExtendedDataEntity[] billDataEntities, String auxsnField) {

        String auxsnValue = "";
        Set<String> auxsnValueSet = new HashSet<>();
        Map<String, String> auxsnMap = new HashMap<>();

        for (ExtendedDataEntity dataEntity : billDataEntities) {
            DynamicObject billDynObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
            // 如果分录记录不存在，则跳过该单据
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject entryDynObj : entryColl) {
                DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (null == itemDynObj || itemDynObj.getLong("id") == 0L) {
                    continue;
                } 

                DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    auxsnValue = snEntryDynObj.getString(auxsnField);
                    if (StringUtils.isNotEmpty(auxsnValue)) {
                        auxsnValueSet.add(auxsnValue);
                    }
                }
            }
        }

        // 根据单据中的辅序列号查询主档中的序列号编码
        QFilter filter = new QFilter(auxsnField, "in", auxsnValueSet.toArray());
        DynamicObjectCollection auxsnDoc = QueryServiceHelper.query("ococic_snmainfile",
            String.join(",", "number", auxsnField),
            new QFilter[] {filter});
        // With no match, the empty map means validate finds no owner for any value, so no clash is
        // reported for this field.
        if (CollectionUtils.isEmpty(auxsnDoc)) {
            return auxsnMap;
        }

        for (DynamicObject auxsnDo : auxsnDoc) {
            String auxsn = auxsnDo.getString(auxsnField);
            String snNumber = auxsnDo.getString("number");
            // If two master rows share a value, the later row in the query result replaces the
            // earlier one, so only one owner is kept per value.
            auxsnMap.put(auxsn, snNumber);
        }
        
        return auxsnMap;
    }

    /**
     * Looks up the bill type parameter of ococic_channelinbill for the bill's billtypeid and
     * returns its intype, which validate compares to G.
     */
    private String getBillTypeParamInType(DynamicObject bill) {
        DynamicObject billType = DynamicObjectUtils.getDynamicObject(bill, "billtypeid");
        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ococic_channelinbill",
            DynamicObjectUtils.getPkValue(billType));
        // 获取入库类型
        return DynamicObjectUtils.getString(billTypeParam, "intype");
    }
}
