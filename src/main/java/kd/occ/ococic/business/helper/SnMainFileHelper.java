package kd.occ.ococic.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.pojo.SnMainFileVO;
import kd.occ.ococic.util.StringUtils;

/**
 * @description 序列号主档 (ococic_snmainfile) 及其变动跟踪 (ococic_snmovetrack), 按渠道入库单或渠道出库单
 */
public class SnMainFileHelper {

    private static final String SN_MAIN_FILE = "ococic_snmainfile";

    private static final String SN_TRACK = "ococic_snmovetrack";

    private static final String OUT_BILL = "ococic_channeloutbill";

    /**
     * Master field, in-bill row field, out-bill row field: item, lot, project and dates.
     */
    private static final String[][] ITEM_FIELDS = {
            {"itemid", "itemid", "itemid"},
            {"auxptyid", "auxptyid", "auxptyid"},
            {"projectid", "projectid", "projectid"},
            {"lotnum", "lotnumber", "lotnumber"},
            {"productdate", "producedate", "productdate"},
            {"effectivedate", "expirydate", "expiredate"}};

    /**
     * Master field, in-bill row field, out-bill row field: where the serial is.
     */
    private static final String[][] PLACE_FIELDS = {
            {"channelstockid", "warehouse", "stockid"},
            {"channellocationid", "locationid", "stockaddrid"},
            {"channelstockstatusid", "stockstatus", "stockstatusid"},
            {"channelstocktypeid", "stocktype", "stocktypeid"},
            {"ownertype", "ownertype", "ownertype"},
            {"ownerid", "ownerid", "ownerid"},
            {"keepertype", "keepertype", "keepertype"},
            {"keeperid", "keeperid", "keeperid"}};

    /**
     * For each serial sub-row of the bills: the master of its number and item, created on way
     * when missing; a master that the bill itself made takes the row's current lot. Returns one
     * SnMainFileVO per serial.
     */
    public static List<SnMainFileVO> saveSnMainFileBySave(List<DynamicObject> bills, String entity) {
        List<SnMainFileVO> snMainFileVOs = new ArrayList<>();
        if (CollectionUtils.isEmpty(bills)) {
            return snMainFileVOs;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject[] rowAndSn : getSerialRows(bill, entity)) {
                DynamicObject snMainFile = getOrNewSnMainFile(bill, rowAndSn[0], rowAndSn[1], entity);
                if (snMainFile.getLong("hbillid") == bill.getLong("id")) {
                    SaveServiceHelper.save(new DynamicObject[]{snMainFile});
                }
                snMainFileVOs.add(new SnMainFileVO(rowAndSn[0].getLong("itemid_id"),
                        rowAndSn[1].getString("serialnumber"), snMainFile.getLong("id")));
            }
        }
        return snMainFileVOs;
    }

    /**
     * Loads the bills; each serial's master (created when missing) goes in stock (in bill inway
     * "1", out bill outdirection "2") or out to the channel (otherwise) at the row's stock place,
     * with a move track of the bill row.
     */
    public static void saveSnMainFileByAudit(List<Long> billIds, String entity) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billentry", new QFilter("id", "in", billIds).toArray());
        boolean isOutBill = OUT_BILL.equals(entity);
        List<DynamicObject> tracks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            boolean inStock = isOutBill ? "2".equals(bill.getString("outdirection")) : "1".equals(bill.getString("inway"));
            String snStatus = (inStock ? SnStatusEnum.INSTOCK : SnStatusEnum.CHANNELOUTSTOCK).getValue();
            for (DynamicObject[] rowAndSn : getSerialRows(bill, entity)) {
                DynamicObject snMainFile = getOrNewSnMainFile(bill, rowAndSn[0], rowAndSn[1], entity);
                snMainFile.set("snstatus", snStatus);
                copyFields(snMainFile, rowAndSn[0], PLACE_FIELDS, entity);
                SaveServiceHelper.save(new DynamicObject[]{snMainFile});

                DynamicObject track = BusinessDataServiceHelper.newDynamicObject(SN_TRACK);
                track.set("snmainfileid", snMainFile);
                track.set("billid", bill.getLong("id"));
                track.set("billentryid", rowAndSn[0].getLong("id"));
                track.set("billentityid_id", entity);
                track.set("snstatus", snStatus);
                tracks.add(track);
            }
        }
        SaveServiceHelper.save(tracks.toArray(new DynamicObject[0]));
    }

    /**
     * Removes the serial tracks of these bills of the entity; each master takes the status of its
     * newest remaining track, on way when none is left.
     */
    public static void saveSnMainFileByUnAudit(List<Long> billIds, String entity) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        QFilter billFilter = new QFilter("billid", "in", billIds).and("billentityid", "=", entity);
        Set<Long> snMainFileIds = new HashSet<>();
        for (DynamicObject track : QueryServiceHelper.query(SN_TRACK, "snmainfileid", billFilter.toArray())) {
            snMainFileIds.add(track.getLong("snmainfileid"));
        }
        DeleteServiceHelper.delete(SN_TRACK, billFilter.toArray());
        if (snMainFileIds.isEmpty()) {
            return;
        }
        // 剩余跟踪记录按id排序, 最新的在后
        DynamicObjectCollection leftTracks = QueryServiceHelper.query(SN_TRACK, "id,snmainfileid,snstatus",
                new QFilter("snmainfileid", "in", snMainFileIds).toArray());
        leftTracks.sort(Comparator.comparingLong(track -> track.getLong("id")));
        Map<Long, String> lastStatus = new HashMap<>();
        for (DynamicObject track : leftTracks) {
            lastStatus.put(track.getLong("snmainfileid"), track.getString("snstatus"));
        }
        DynamicObject[] snMainFiles = BusinessDataServiceHelper.load(SN_MAIN_FILE, "id,snstatus",
                new QFilter("id", "in", snMainFileIds).toArray());
        for (DynamicObject snMainFile : snMainFiles) {
            snMainFile.set("snstatus", lastStatus.getOrDefault(snMainFile.getLong("id"), SnStatusEnum.ONWAY.getValue()));
        }
        SaveServiceHelper.save(snMainFiles);
    }

    /**
     * Deletes the masters these bills created (hbillid) that have no track.
     */
    public static void deleteSnMainFile(List<Long> billIds, String entity) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        Set<Long> snMainFileIds = new HashSet<>();
        for (DynamicObject snMainFile : QueryServiceHelper.query(SN_MAIN_FILE, "id", new QFilter("hbillid", "in", billIds).toArray())) {
            snMainFileIds.add(snMainFile.getLong("id"));
        }
        if (snMainFileIds.isEmpty()) {
            return;
        }
        for (DynamicObject track : QueryServiceHelper.query(SN_TRACK, "snmainfileid", new QFilter("snmainfileid", "in", snMainFileIds).toArray())) {
            snMainFileIds.remove(track.getLong("snmainfileid"));
        }
        if (!snMainFileIds.isEmpty()) {
            DeleteServiceHelper.delete(SN_MAIN_FILE, new QFilter("id", "in", snMainFileIds).toArray());
        }
    }

    /**
     * The master of the sub-row's number and the row's item; when missing a new, unsaved one on
     * way, made by this bill from the row and the sub-row. A master that this bill made takes the
     * row's current lot.
     */
    private static DynamicObject getOrNewSnMainFile(DynamicObject bill, DynamicObject row, DynamicObject sn, String entity) {
        String number = sn.getString("serialnumber");
        DynamicObject snMainFile = getSnMainFile(row, number);
        if (snMainFile != null) {
            if (snMainFile.getLong("hbillid") == bill.getLong("id")) {
                snMainFile.set("lotid", getRowLot(row));
            }
            return snMainFile;
        }
        snMainFile = BusinessDataServiceHelper.newDynamicObject(SN_MAIN_FILE);
        snMainFile.set("number", number);
        snMainFile.set("snstatus", SnStatusEnum.ONWAY.getValue());
        snMainFile.set("hbillid", bill.getLong("id"));
        copyFields(snMainFile, row, ITEM_FIELDS, entity);
        copyFields(snMainFile, row, PLACE_FIELDS, entity);
        snMainFile.set("auxsno", sn.get("auxsno"));
        snMainFile.set("auxsnt", sn.get("auxsnt"));
        snMainFile.set("lotid", getRowLot(row));
        return snMainFile;
    }

    /**
     * The master of this number and the row's item, or null.
     */
    public static DynamicObject getSnMainFile(DynamicObject row, String number) {
        QFilter filter = new QFilter("number", "=", number).and("itemid", "=", row.getLong("itemid_id"));
        return BusinessDataServiceHelper.loadSingle(SN_MAIN_FILE, "id,number,snstatus,itemid", filter.toArray());
    }

    /**
     * The lot of the row's item, aux property and lot number (保存时批次id尚未回写到分录); null when none.
     */
    private static DynamicObject getRowLot(DynamicObject row) {
        String lotNumber = row.getString("lotnumber");
        return StringUtils.isEmpty(lotNumber) ? null : LotHelper.getLot(row, lotNumber);
    }

    /**
     * Copies the row fields (in-bill or out-bill names, by entity) onto the master fields.
     */
    private static void copyFields(DynamicObject snMainFile, DynamicObject row, String[][] fields, String entity) {
        int column = OUT_BILL.equals(entity) ? 2 : 1;
        for (String[] field : fields) {
            snMainFile.set(field[0], row.get(field[column]));
        }
    }

    /**
     * Row and sub-row pairs of the bill's serials: sub-rows with a number (subentryentity of the
     * in bill, chnloutbill_sn of the out bill) of rows whose item has serials.
     */
    private static List<DynamicObject[]> getSerialRows(DynamicObject bill, String entity) {
        String snEntryKey = OUT_BILL.equals(entity) ? "chnloutbill_sn" : "subentryentity";
        List<DynamicObject[]> rowAndSns = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject item = row.getDynamicObject("itemid");
            if (item == null || !item.getBoolean("enableserial")) {
                continue;
            }
            for (DynamicObject sn : row.getDynamicObjectCollection(snEntryKey)) {
                if (StringUtils.isNotEmpty(sn.getString("serialnumber"))) {
                    rowAndSns.add(new DynamicObject[]{row, sn});
                }
            }
        }
        return rowAndSns;
    }
}
