package kd.occ.ococic.business.helper;

import java.util.ArrayList;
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
import kd.occ.ococic.pojo.LotVO;
import kd.occ.ococic.util.StringUtils;

/**
 * @description 批号主档 (ococic_lot) 及其变动跟踪 (ococic_lotmovetrack)
 */
public class LotHelper {

    private static final String LOT = "ococic_lot";

    private static final String LOT_TRACK = "ococic_lotmovetrack";

    /**
     * For each row (billentry) of a lot item with a lot number: the lot of that item, aux property
     * and number, created enabled when missing, and one track of the row (bill id, row id,
     * entity), kept when saved again. Returns one LotVO per such row.
     */
    public static List<LotVO> saveLotByDynamicObjects(List<DynamicObject> bills, String entity) {
        List<LotVO> lotVOs = new ArrayList<>();
        if (CollectionUtils.isEmpty(bills)) {
            return lotVOs;
        }
        List<Long> billIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        // 已有跟踪记录, 按分录id
        Map<Long, DynamicObject> trackByRowId = new HashMap<>();
        for (DynamicObject track : BusinessDataServiceHelper.load(LOT_TRACK, "id,lotid,billid,billentryid,billentityid",
                billFilter(billIds, entity).toArray())) {
            trackByRowId.put(track.getLong("billentryid"), track);
        }
        List<DynamicObject> tracks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject item = row.getDynamicObject("itemid");
                String number = row.getString("lotnumber");
                if (item == null || !item.getBoolean("enablelot") || StringUtils.isEmpty(number)) {
                    continue;
                }
                DynamicObject lot = getOrCreateLot(row, number);
                DynamicObject track = trackByRowId.get(row.getLong("id"));
                if (track == null) {
                    track = BusinessDataServiceHelper.newDynamicObject(LOT_TRACK);
                    track.set("billid", bill.getLong("id"));
                    track.set("billentryid", row.getLong("id"));
                    track.set("billentityid_id", entity);
                }
                track.set("lotid", lot);
                tracks.add(track);
                lotVOs.add(new LotVO(item.getLong("id"), number, lot.getLong("id")));
            }
        }
        SaveServiceHelper.save(tracks.toArray(new DynamicObject[0]));
        return lotVOs;
    }

    /**
     * Removes the lot tracks of these bills of the entity, then the lots they pointed to that have
     * no track left.
     */
    public static void deleteLot(List<Long> billIds, String entity) {
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        QFilter billFilter = billFilter(billIds, entity);
        Set<Long> lotIds = new HashSet<>();
        for (DynamicObject track : QueryServiceHelper.query(LOT_TRACK, "lotid", billFilter.toArray())) {
            lotIds.add(track.getLong("lotid"));
        }
        DeleteServiceHelper.delete(LOT_TRACK, billFilter.toArray());
        if (lotIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection leftTracks = QueryServiceHelper.query(LOT_TRACK, "lotid",
                new QFilter("lotid", "in", lotIds).toArray());
        for (DynamicObject track : leftTracks) {
            lotIds.remove(track.getLong("lotid"));
        }
        if (!lotIds.isEmpty()) {
            DeleteServiceHelper.delete(LOT, new QFilter("id", "in", lotIds).toArray());
        }
    }

    /**
     * The lot of the row's item and aux property with this number; a new enabled one is stored
     * when there is none.
     */
    private static DynamicObject getOrCreateLot(DynamicObject row, String number) {
        DynamicObject lot = getLot(row, number);
        if (lot == null) {
            lot = BusinessDataServiceHelper.newDynamicObject(LOT);
            lot.set("number", number);
            lot.set("itemid", row.get("itemid"));
            lot.set("auxptyid", row.get("auxptyid"));
            lot.set("enable", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{lot});
        }
        return lot;
    }

    /**
     * The lot of the row's item and aux property with this number, or null.
     */
    public static DynamicObject getLot(DynamicObject row, String number) {
        QFilter filter = new QFilter("itemid", "=", row.getLong("itemid_id"))
                .and("auxptyid", "=", row.getLong("auxptyid_id"))
                .and("number", "=", number);
        return BusinessDataServiceHelper.loadSingle(LOT, "id,number,itemid,auxptyid,enable", filter.toArray());
    }

    /**
     * Tracks of these bills of the entity.
     */
    private static QFilter billFilter(List<Long> billIds, String entity) {
        return new QFilter("billid", "in", billIds).and("billentityid", "=", entity);
    }
}
