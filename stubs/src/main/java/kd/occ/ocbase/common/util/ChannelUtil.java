/** Stand-in for the base module (kd.occ.ocbase): channel settings, read from the channel records (ocdbd_channel). */
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChannelUtil {

    /**
     * For every channel id asked, whether the channel does not control serial numbers (its
     * notcontrolsn flag); false when there is no such channel (id 0 included). One query.
     */
    public static Map<Long, Boolean> queryChannelIsNotControlSN(Set<Long> channelIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long channelId : channelIds) {
            result.put(channelId, Boolean.FALSE);
        }
        DynamicObjectCollection channels = QueryServiceHelper.query("ocdbd_channel", "id,notcontrolsn",
                new QFilter[]{new QFilter("id", "in", channelIds)});
        for (DynamicObject channel : channels) {
            result.put(channel.getLong("id"), channel.getBoolean("notcontrolsn"));
        }
        return result;
    }
}
