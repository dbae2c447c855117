package kd.occ.ococic.business.channelinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description 渠道库存账
 * One account row (ococic_channelinvacc) per channel and stock key (item, aux property, lot number,
 * warehouse, location, stock status, stock type, owner, keeper, project, base unit) with its base
 * quantity. In bills, out bills and inventory reports post to it on audit; unaudit reverses.
 */
public class ChannelInvAccHelper {

    /** 渠道库存账 */
    private static final String ACC_ENTITY = "ococic_channelinvacc";
    /** The account row's channel and quantity fields. */
    private static final String ACC_CHANNEL = "channelid";
    private static final String ACC_QTY = "baseqty";
    /** Reference fields of the stock key, as named on the account, in bill rows and report rows. */
    private static final String[] STOCK_REFS = {"itemid", "auxptyid", "warehouse", "locationid", "stockstatus",
            "stocktype", "ownerid", "keeperid", "projectid", "baseunitid"};
    /** The same fields, in the same order, as named on out bill rows. */
    private static final String[] OUT_STOCK_REFS = {"itemid", "auxptyid", "stockid", "stockaddrid", "stockstatusid",
            "stocktypeid", "ownerid", "keeperid", "projectid", "baseunitid"};
    /** Text fields of the stock key, named alike everywhere. */
    private static final String[] STOCK_TEXTS = {"lotnumber", "ownertype", "keepertype"};

    /**
     * Field names of each bill type. takeAway is the direction value that takes stock away; none
     * (inventory report) means the account row takes the reported quantity.
     */
    private enum BillKind {
        IN("ococic_channelinbill", "inchannelid", "billentry", "baseqty", STOCK_REFS, "inway", "2"),
        OUT("ococic_channeloutbill", "outchannelid", "billentry", "basequantity", OUT_STOCK_REFS, "outdirection", "1"),
        REPORT("ococic_inventoryreport", "reportchannelid", "entryentity", "qty", STOCK_REFS, null, null);

        private final String entity;
        private final String channel;
        private final String entry;
        private final String qty;
        private final String[] refs;
        private final String direction;
        private final String takeAway;

        BillKind(String entity, String channel, String entry, String qty, String[] refs, String direction,
                String takeAway) {
            this.entity = entity;
            this.channel = channel;
            this.entry = entry;
            this.qty = qty;
            this.refs = refs;
            this.direction = direction;
            this.takeAway = takeAway;
        }

        private static BillKind of(String entity) {
            for (BillKind kind : values()) {
                if (kind.entity.equals(entity)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException(entity);
        }
    }

    /** A row of a bill that takes stock away (or reports it): its account row is checked after the bill. */
    private static final class Take {
        private final int rowNo;
        private final String itemNumber;
        private final DynamicObject acc;

        private Take(int rowNo, String itemNumber, DynamicObject acc) {
            this.rowNo = rowNo;
            this.itemNumber = itemNumber;
            this.acc = acc;
        }
    }

    /**
     * 单据审核更新渠道库存账. When any account row would go below zero nothing is posted and the map
     * holds the messages of each bill concerned; otherwise it is empty.
     */
    public static Map<Long, List<String>> updateChannelInvAccByBillAudit(List<Long> billIds, String entity) {
        return update(billIds, entity, true);
    }

    /**
     * 单据反审核冲回渠道库存账: the same as audit, reversed (in and out bills).
     */
    public static Map<Long, List<String>> updateChannelInvAccByBillUnAudit(List<Long> billIds, String entity) {
        return update(billIds, entity, false);
    }

    /**
     * For the validators: the shortfall messages, by bill id, of the bills of channels controlled by
     * bills (invcontrolmode not "B") whose posting (audit) or reversal, on top of the bills before
     * them that fit, would leave an account row below zero. Saves nothing.
     */
    public static Map<Long, List<String>> checkBills(List<DynamicObject> bills, String entity, boolean audit) {
        BillKind kind = BillKind.of(entity);
        List<DynamicObject> billControlled = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject channel = DynamicObjectUtils.getDynamicObject(bill, kind.channel);
            if (!"B".equals(DynamicObjectUtils.getString(channel, "invcontrolmode"))) {
                billControlled.add(bill);
            }
        }
        return compute(billControlled, kind, audit, new LinkedHashMap<String, DynamicObject>());
    }

    private static Map<Long, List<String>> update(List<Long> billIds, String entity, boolean audit) {
        if (CollectionUtils.isEmpty(billIds)) {
            return new LinkedHashMap<>();
        }
        BillKind kind = BillKind.of(entity);
        String fields = String.join(",", "id", "billno", kind.channel, kind.entry)
                + (kind.direction == null ? "" : "," + kind.direction);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, fields,
                new QFilter("id", "in", billIds).toArray());
        Map<String, DynamicObject> accRows = new LinkedHashMap<>();
        Map<Long, List<String>> errors = compute(Arrays.asList(bills), kind, audit, accRows);
        if (errors.isEmpty() && !accRows.isEmpty()) {
            SaveServiceHelper.save(accRows.values().toArray(new DynamicObject[0]));
        }
        return errors;
    }

    /**
     * Posts the bills, in order, onto their account rows in memory (the touched rows go into
     * accRows by stock key, new ones created) and returns, by bill id, the messages of the bills
     * that would leave a row below zero on top of the bills before them; such a bill's posting is
     * taken back. Saves nothing. Unaudit negates the quantities; a report sets each of its keys to
     * the sum of its rows there.
     */
    private static Map<Long, List<String>> compute(List<DynamicObject> bills, BillKind kind, boolean audit,
            Map<String, DynamicObject> accRows) {
        Map<Long, List<String>> errors = new LinkedHashMap<>();
        if (bills.isEmpty()) {
            return errors;
        }
        Map<String, DynamicObject> stored = loadAccRows(bills, kind);
        for (DynamicObject bill : bills) {
            DynamicObject channel = DynamicObjectUtils.getDynamicObject(bill, kind.channel);
            long channelId = DynamicObjectUtils.getPkValue(channel);
            int sign = kind.takeAway != null && kind.takeAway.equals(bill.getString(kind.direction)) ? -1 : 1;
            sign = audit ? sign : -sign;
            // the quantities before this bill, by stock key
            Map<String, BigDecimal> before = new LinkedHashMap<>();
            List<Take> takes = new ArrayList<>();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(kind.entry);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                BigDecimal qty = row.getBigDecimal(kind.qty);
                DynamicObject item = DynamicObjectUtils.getDynamicObject(row, kind.refs[0]);
                if (item == null || (kind.takeAway != null && qty.signum() == 0)) {
                    continue;
                }
                String key = stockKey(channelId, row, kind.refs);
                DynamicObject acc = accRows.get(key);
                if (acc == null) {
                    acc = stored.containsKey(key) ? stored.get(key) : newAccRow(channel, row, kind.refs);
                    accRows.put(key, acc);
                }
                boolean first = !before.containsKey(key);
                if (first) {
                    before.put(key, acc.getBigDecimal(ACC_QTY));
                }
                if (kind.takeAway == null) {
                    // 汇报单: the first row of a key replaces the quantity, the next ones add
                    acc.set(ACC_QTY, first ? qty : acc.getBigDecimal(ACC_QTY).add(qty));
                } else {
                    qty = sign < 0 ? qty.negate() : qty;
                    acc.set(ACC_QTY, acc.getBigDecimal(ACC_QTY).add(qty));
                }
                if (kind.takeAway == null || qty.signum() < 0) {
                    takes.add(new Take(i + 1, item.getString("number"), acc));
                }
            }
            List<String> messages = new ArrayList<>();
            for (Take take : takes) {
                BigDecimal left = take.acc.getBigDecimal(ACC_QTY);
                if (left.signum() < 0) {
                    messages.add(String.format(ResManager.loadKDString("单据%s第%s行，商品%s库存不足，缺少%s。",
                            "ChannelInvAccHelper_0", "occ-ococic-opplugin"), bill.getString("billno"), take.rowNo,
                            take.itemNumber, left.negate().stripTrailingZeros().toPlainString()));
                }
            }
            if (!messages.isEmpty()) {
                errors.put(bill.getLong("id"), messages);
                for (Map.Entry<String, BigDecimal> entry : before.entrySet()) {
                    accRows.get(entry.getKey()).set(ACC_QTY, entry.getValue());
                }
            }
        }
        return errors;
    }

    /** The stored account rows of the bills' channels and items, by stock key. */
    private static Map<String, DynamicObject> loadAccRows(List<DynamicObject> bills, BillKind kind) {
        Set<Long> channelIds = new HashSet<>();
        Set<Long> itemIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            channelIds.add(DynamicObjectUtils.getDynamicObjectLPkValue(bill, kind.channel));
            for (DynamicObject row : bill.getDynamicObjectCollection(kind.entry)) {
                itemIds.add(DynamicObjectUtils.getDynamicObjectLPkValue(row, kind.refs[0]));
            }
        }
        QFilter filter = new QFilter(ACC_CHANNEL, "in", channelIds).and(STOCK_REFS[0], "in", itemIds);
        DynamicObject[] accs = BusinessDataServiceHelper.load(ACC_ENTITY, "id," + ACC_CHANNEL + "," + ACC_QTY + ","
                + String.join(",", STOCK_REFS) + "," + String.join(",", STOCK_TEXTS), filter.toArray());
        Map<String, DynamicObject> stored = new LinkedHashMap<>();
        for (DynamicObject acc : accs) {
            stored.put(stockKey(DynamicObjectUtils.getDynamicObjectLPkValue(acc, ACC_CHANNEL), acc, STOCK_REFS), acc);
        }
        return stored;
    }

    /** The channel and stock key of a row; refs name its reference fields in the order of STOCK_REFS. */
    private static String stockKey(long channelId, DynamicObject row, String[] refs) {
        StringBuilder key = new StringBuilder().append(channelId);
        for (String ref : refs) {
            key.append('|').append(DynamicObjectUtils.getDynamicObjectLPkValue(row, ref));
        }
        for (String text : STOCK_TEXTS) {
            String value = row.getString(text);
            key.append('|').append(value == null ? "" : value);
        }
        return key.toString();
    }

    /** A new account row with the channel and the row's stock key, quantity zero. */
    private static DynamicObject newAccRow(DynamicObject channel, DynamicObject row, String[] refs) {
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject(ACC_ENTITY);
        acc.set(ACC_CHANNEL, channel);
        for (int i = 0; i < refs.length; i++) {
            DynamicObject ref = DynamicObjectUtils.getDynamicObject(row, refs[i]);
            if (ref != null) {
                acc.set(STOCK_REFS[i], ref);
            } else {
                // a reference whose record is not there keeps its id
                DynamicObjectUtils.setDynamicObjectLPkValue(acc, STOCK_REFS[i],
                        DynamicObjectUtils.getPkValue(row, refs[i]));
            }
        }
        for (String text : STOCK_TEXTS) {
            acc.set(text, row.getString(text));
        }
        acc.set(ACC_QTY, BigDecimal.ZERO);
        return acc;
    }
}
