/*
 * Validates channel allotment bills on save, submit and audit. Save first fills in missing keys,
 * allotment type, calculation type and summed base quantity on the source rows, then runs the same
 * structural check that submit runs. That check takes one of two paths. If rule-allotment
 * sub-entries exist, it checks their uniqueness, their quantities and the channel scope of each
 * allotment detail. Otherwise the plain source entries must exist, be unique and carry non-empty,
 * non-duplicated channel scopes. Audit reads the sales org's allotment control type and turns a
 * failed pre-audit check into a fatal error or a warning.
 */
package kd.occ.ococic.validator.allotbill;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.allotbill.AllotType;
import kd.occ.ocbase.common.enums.allotbill.CalculateType;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;
import kd.occ.ococic.business.allotbill.AllotBillHandler;

/***
 * 渠道分配单校验器
 */
public class AllotBillValidator extends BatchFastValidator {
    @Override
    public void save(ExtendedDataEntity[] datas) {
        super.save(datas);
        // Import handling runs before the check because the duplicate test on source entries
        // groups by "ckey", which handleDataFromImport fills in when it is empty.
        for (ExtendedDataEntity data : datas) {
            // 处理渠道分配单从导入进来的数据
            this.handleDataFromImport(data);
            // 检查渠道分配单
            this.checkAllotBill(data);
        }
    }

    @Override
    public void submit(ExtendedDataEntity[] datas) {
        // Submit skips import handling, so it checks the keys and quantities as they were stored.
        super.submit(datas);
        for (ExtendedDataEntity data : datas) {
            // 检查渠道分配单
            this.checkAllotBill(data);
        }
    }

    @Override
    public void audit(ExtendedDataEntity[] datas) {
        super.audit(datas);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 参数分配控制
            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "org");
            // The control type is looked up per bill from its "org" id. Strong control blocks the
            // audit with a fatal error, warning control only asks the user to confirm, and any
            // other type skips the check entirely.
            ControlType controlType = CustomerParamsUtil.getAllotControlType(saleOrgId);
            switch (controlType) {
                case STRONG_CONTROL:
                    // A false result from checkBeforeAudit means, per the message, that updating
                    // the sellable-quantity result table would leave a negative available
                    // quantity.
                    if (!AllotBillHandler.checkBeforeAudit(bill)) {
                        this.addFatalErrorMessage(data, ResManager.loadKDString("更新可销量结果表会产生负可用量,审核失败。", "AllotBillValidator_0", "occ-ococic-opplugin"));
                    }
                    break;
                case WARNNING:
                    if (!AllotBillHandler.checkBeforeAudit(bill)) {
                        this.addWarningMessage(data, ResManager.loadKDString("更新可销量结果表会产生负可用量,是否继续?", "AllotBillValidator_1", "occ-ococic-opplugin"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 检查渠道分配单
     */
    private void checkAllotBill(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        // 规则分配子分录
        DynamicObjectCollection sEntries = bill.getDynamicObjectCollection("sentryentity");
        // A non-empty "sentryentity" chooses the rule-allotment path, and "entryentity" is then
        // not examined at all.
        if (!CollectionUtils.isEmpty(sEntries)) {
            // 校验规则分配子分录 - 库存组织+仓库+物料+辅助属性 是否唯一
            Map<String, List<DynamicObject>> groupedSEntries = sEntries.stream().collect(Collectors.groupingBy(r -> String.join("#",
                    new String[]{// 库存组织
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "stockorg1"),
                            // 仓库
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "warehouse1"),
                            // 物料
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "material1"),
                            // 辅助属性
                            DynamicObjectUtils.getDynamicObjectSPkValue(r, "auxpty1")})));
            // Groups holding more than one row are duplicates. If rows 1 and 3 share a key, and
            // rows 2 and 5 share another, the message lists "(1,3) (2,5)".
            List<List<DynamicObject>> filterSEntries = groupedSEntries.values().stream().filter(r -> r.size() > 1).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(filterSEntries)) {
                this.addErrorMessage(data, MessageFormat.format(ResManager.loadKDString("分配源 第{0}行,库存组织、仓库、 物料、 辅助属性 重复,请修正。", "AllotBillValidator_2", "occ-ococic-opplugin"),
                        String.join(" ", filterSEntries.stream().map(r -> MessageFormat.format("({0})", String.join(",", r.stream().map(y -> y.getString("seq")).collect(Collectors.toList())))).collect(Collectors.toList()))));
            }
            for (DynamicObject sEntry : sEntries) {
                // 已分配基本数量 需等于 可用基本数量
                if (sEntry.getBigDecimal("allotbaseqty1").compareTo(sEntry.getBigDecimal("sumbaseqty1")) != 0) {
                    this.addErrorMessage(data, MessageFormat.format(ResManager.loadKDString("分配源 第{0}行 已分配基本数量需等于可用基本数量,请修正.", "AllotBillValidator_3", "occ-ococic-opplugin"), sEntry.getString("seq")));
                }
                // 下分配明细
                DynamicObjectCollection pEntries = sEntry.getDynamicObjectCollection("pentryentity");
                // 渠道范围校验
                pEntries.stream().filter(r -> StringUtils.isEmpty(r.getString("ckey2")))
                        .forEach(r -> this.addErrorMessage(data, MessageFormat.format(ResManager.loadKDString("分配源 第{0}行下分配明细第{1}行,渠道范围 为空,请修正。", "AllotBillValidator_4", "occ-ococic-opplugin"), sEntry.getString("seq"), r.getString("seq"))));
                // 校验下分配明细 - 商品 + 渠道范围 是否唯一
                Map<String, List<DynamicObject>> groupedPEntries = pEntries.stream().filter(r -> StringUtils.isNotEmpty(r.getString("ckey2"))).collect(Collectors.groupingBy(r -> String
                        .join("#", new String[]{DynamicObjectUtils.getDynamicObjectSPkValue(r, "item2"), r.getString("ckey2")})));
                // Only rows with a non-empty "ckey2" were grouped, so a row with an empty scope is
                // reported once by the empty-scope check above and never as a duplicate.
                List<List<DynamicObject>> filterPEntries = groupedPEntries.values().stream().filter(r -> r.size() > 1).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(filterPEntries)) {
                    // At most one duplicate error is raised per source row. It lists every
                    // duplicate group of detail seq numbers, joined by spaces.
                    this.addErrorMessage(data, MessageFormat.format(ResManager.loadKDString("分配源 第{0}行下分配明细第{1}行,商品、渠道范围 重复,请修正。", "AllotBillValidator_5", "occ-ococic-opplugin"),
                            sEntry.getString("seq"),
                            String.join(" ", filterPEntries.stream().map(r -> MessageFormat.format("({0})", String.join(",", r.stream().map(y -> y.getString("seq")).collect(Collectors.toList())))).collect(Collectors.toList()))));
                }
            }
        } else {
            // Fallback path for bills without rule-allotment sub-entries.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entries)) {
                // Neither the sub-entry collection nor the entry collection has rows, so nothing
                // else is checked.
                this.addErrorMessage(data, ResManager.loadKDString("分配源、分配明细、渠道范围为空。", "AllotBillValidator_6", "occ-ococic-opplugin"));
            } else {
                // 校验分配源 - 库存组织，仓库，物料，辅助属性，基本单位，商品，渠道范围 是否唯一
                Map<String, List<DynamicObject>> groupedEntries = entries.stream().collect(Collectors.groupingBy(r -> String
                        .join("#", new String[]{
                                // 库存组织
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "stockorg"),
                                // 仓库
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "warehouse"),
                                // 物料
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "material"),
                                // 辅助属性
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "auxpty"),
                                // 基本单位
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "baseunit"),
                                // 商品
                                DynamicObjectUtils.getDynamicObjectSPkValue(r, "item"),
                                // 渠道范围
                                r.getString("ckey")
                        })));
                List<List<DynamicObject>> filterEntries = groupedEntries.values().stream().filter(r -> r.size() > 1).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(filterEntries)) {
                    // Unlike the sub-entry path, this message does not name the offending rows.
                    // The key joins seven values with "#", including the channel-scope key.
                    this.addErrorMessage(data, ResManager.loadKDString("分配源,分配明细,渠道范围 存在重复数据.", "AllotBillValidator_7", "occ-ococic-opplugin"));
                }
                // The two flags make each problem reported at most once per bill, however many
                // entries show it.
                boolean isChannelScopeEmpty = false;
                boolean isChannelScopeRepeat = false;
                for (DynamicObject entry : entries) {
                    // 渠道范围
                    DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                    // The first entry with an empty scope sets the flag and skips the repeat test.
                    // Later empty entries fall through to it, but an empty scope cannot show a
                    // repeat.
                    if (!isChannelScopeEmpty && CollectionUtils.isEmpty(subEntries)) {
                        isChannelScopeEmpty = true;
                        continue;
                    }
                    // The repeat test compares the count of distinct channel ids with the scope
                    // row count. Channels A, B, A give a set of 2 against 3 rows, so the flag is
                    // set. After that, later entries skip building the set.
                    if (!isChannelScopeRepeat) {
                        // 渠道范围中的渠道
                        Set<Long> channelIdSet = subEntries.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "channel")).collect(Collectors.toSet());
                        // 检查渠道是否重复
                        if (channelIdSet.size() != subEntries.size()) {
                            isChannelScopeRepeat = true;
                        }
                    }
                }
                if (isChannelScopeEmpty) {
                    this.addErrorMessage(data, ResManager.loadKDString("渠道范围 存在 空数据.", "AllotBillValidator_8", "occ-ococic-opplugin"));
                }
                if (isChannelScopeRepeat) {
                    this.addErrorMessage(data, ResManager.loadKDString("渠道范围 存在 重复数据.", "AllotBillValidator_9", "occ-ococic-opplugin"));
                }
            }
        }
    }

    /***
     * 处理从导入功能来的数据（补全分配源的标识、分配类型、计算方式及合计基本数量）
     */
    private void handleDataFromImport(ExtendedDataEntity data) {
        // Every field is filled only when it is empty, so values already present on an entry are
        // left unchanged.
        DynamicObject bill = data.getDataEntity();
        // 分配源
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // 分配源合计基本数量
        Map<String, BigDecimal> sKey2SumBaseQtyMap = new HashMap<>(entries.size());
        // Within one entry, "skey" is filled before it is read for summing below, so entries with
        // generated keys are totalled too.
        for (DynamicObject entry : entries) {
            // 渠道范围
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            // 相同主键标识
            if (StringUtils.isEmpty(entry.getString("skey"))) {
                // The source-row key is built from the entry itself. Entries with equal keys are
                // treated as the same allotment source.
                entry.set("skey", AllotBillHandler.getSKey(entry));
            }
            // 渠道范围标识
            if (StringUtils.isEmpty(entry.getString("ckey"))) {
                // The channel-scope key is derived from the entry's channel-scope sub-entries.
                entry.set("ckey", AllotBillHandler.getCkey(subEntries));
            }
            // 关联下分配标识
            if (StringUtils.isEmpty(entry.getString("pkey"))) {
                entry.set("pkey", AllotBillHandler.getPKey(entry));
            }
            // 确定分配类型
            if (StringUtils.isEmpty(entry.getString("allottype"))) {
                // A null allotment type leaves "allottype" empty.
                AllotType allotType = AllotBillHandler.getAllotType(subEntries);
                if (allotType != null) {
                    entry.set("allottype", allotType.toString());
                }
            }
            // 同一相同主键标识下，累计基本数量。
            String sKey = entry.getString("skey");
            // Base quantities are summed per skey. Two entries with key K and base quantities 30
            // and 20 give K → 50.
            if (sKey2SumBaseQtyMap.containsKey(sKey)) {
                sKey2SumBaseQtyMap.put(sKey, sKey2SumBaseQtyMap.get(sKey).add(entry.getBigDecimal("baseqty")));
            } else {
                sKey2SumBaseQtyMap.put(sKey, entry.getBigDecimal("baseqty"));
            }
            // 确定计算方式
            int percent = entry.getInt("percent");
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            CalculateType calculateType = CalculateType.parse(entry.getString("calculatetype"));
            // A by-percent entry with percent 0 and a non-zero base quantity is switched to
            // by-quantity. For example, percent 0 with baseqty 40 becomes BY_QTY. A zero or null
            // base quantity keeps by-percent.
            if (CalculateType.BY_PERCENT == calculateType && percent == 0 && baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0) {
                entry.set("calculatetype", CalculateType.BY_QTY.toString());
            }
        }
        // 分配源合计基本数量
        for (DynamicObject entry : entries) {
            // This second pass is needed because a key's total is only complete after the first
            // pass has seen every entry.
            BigDecimal sumBaseQty = entry.getBigDecimal("sumbaseqty");
            // 如果分配源合计基本数量有值，跳过
            if (sumBaseQty == null || sumBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                String sKey = entry.getString("skey");
                // Every entry sharing a key gets the same total, e.g. both K entries receive 50.
                entry.set("sumbaseqty", sKey2SumBaseQtyMap.get(sKey));
            }
        }
    }
}
