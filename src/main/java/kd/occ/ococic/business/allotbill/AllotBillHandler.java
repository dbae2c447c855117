package kd.occ.ococic.business.allotbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.enums.allotbill.AllotType;
import kd.occ.ocbase.common.enums.allotbill.CalculateType;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description 渠道分配单: 分配源标识、渠道范围标识、分配类型及审核前可用量检查
 */
public class AllotBillHandler {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * The source's own key: stock org, warehouse, material and aux property ids joined with "_".
     */
    public static String getSKey(DynamicObject entry) {
        return String.join("_", DynamicObjectUtils.getDynamicObjectSPkValue(entry, "stockorg"),
                DynamicObjectUtils.getDynamicObjectSPkValue(entry, "warehouse"),
                DynamicObjectUtils.getDynamicObjectSPkValue(entry, "material"),
                DynamicObjectUtils.getDynamicObjectSPkValue(entry, "auxpty"));
    }

    /**
     * The channel scope's key: its distinct channel ids sorted and joined with ",", e.g. "10,20"
     * for channels 20, 10; empty for no channels.
     */
    public static String getCkey(DynamicObjectCollection subEntries) {
        return getChannelIds(subEntries).stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The key linking a source row to its lower allocation: skey, item id and ckey joined with "#".
     */
    public static String getPKey(DynamicObject entry) {
        return String.join("#", entry.getString("skey"),
                DynamicObjectUtils.getDynamicObjectSPkValue(entry, "item"), entry.getString("ckey"));
    }

    /**
     * One channel in the scope gives SINGLE_CHANNEL, several MULTI_CHANNEL, none null.
     */
    public static AllotType getAllotType(DynamicObjectCollection subEntries) {
        int count = getChannelIds(subEntries).size();
        if (count == 0) {
            return null;
        }
        return count == 1 ? AllotType.SINGLE_CHANNEL : AllotType.MULTI_CHANNEL;
    }

    /**
     * False when a source (rows of one skey) would get a negative available quantity: the baseqty of
     * its rows by quantity plus the share of its sumbaseqty taken by its rows by percent together
     * above its sumbaseqty.
     */
    public static boolean checkBeforeAudit(DynamicObject bill) {
        // skey -> {sumbaseqty, baseqty of the rows by quantity, percent of the rows by percent},
        // compared as baseqty + sumbaseqty * percent / 100 with sumbaseqty
        Map<String, BigDecimal[]> sources = new HashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            BigDecimal[] sums = sources.computeIfAbsent(entry.getString("skey"),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            sums[0] = sums[0].max(entry.getBigDecimal("sumbaseqty"));
            if (CalculateType.parse(entry.getString("calculatetype")) == CalculateType.BY_PERCENT) {
                sums[2] = sums[2].add(entry.getBigDecimal("percent"));
            } else {
                sums[1] = sums[1].add(entry.getBigDecimal("baseqty"));
            }
        }
        for (BigDecimal[] sums : sources.values()) {
            if (sums[1].add(sums[0].multiply(sums[2]).divide(HUNDRED)).compareTo(sums[0]) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The distinct, sorted ids of the channels in the scope rows; rows without a channel are left out.
     */
    private static Set<Long> getChannelIds(DynamicObjectCollection subEntries) {
        Set<Long> channelIds = new TreeSet<>();
        if (subEntries != null) {
            for (DynamicObject subEntry : subEntries) {
                long channelId = DynamicObjectUtils.getDynamicObjectLPkValue(subEntry, "channel");
                if (channelId != 0L) {
                    channelIds.add(channelId);
                }
            }
        }
        return channelIds;
    }
}
