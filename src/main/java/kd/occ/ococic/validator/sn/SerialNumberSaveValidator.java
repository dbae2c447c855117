/*
 * Checks the serial sub-entries of rows whose item has serials enabled. A blank serial number is
 * an error, and so is a number whose stored master belongs to another item. Each error names the
 * 1-based row. The checks only add messages and change no data.
 */
package kd.occ.ococic.validator.sn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道入库单保存序列号校验: 启用序列号商品的序列号必录, 且不能是其他商品的序列号
 */
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject item = rows.get(i).getDynamicObject("itemid");
                // Rows with no item, or whose item has serials turned off, are not checked at all,
                // even if they carry serial sub-entries.
                if (item == null || !item.getBoolean("enableserial")) {
                    continue;
                }
                for (DynamicObject sn : rows.get(i).getDynamicObjectCollection("subentryentity")) {
                    String snNumber = sn.getString("serialnumber");
                    if (StringUtils.isEmpty(snNumber)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，序列号不能为空。",
                                "SerialNumberSaveValidator_0", "occ-ococic-opplugin"), i + 1));
                        // A blank serial skips the master query, so each blank sub-entry gives
                        // exactly one message.
                        continue;
                    }
                    // 序列号主档属于其他商品
                    for (DynamicObject snMainFile : QueryServiceHelper.query("ococic_snmainfile", "itemid",
                            new QFilter("number", "=", snNumber).toArray())) {
                        if (snMainFile.getLong("itemid") != item.getLong("id")) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，序列号%2$s已属于其他商品。",
                                    "SerialNumberSaveValidator_1", "occ-ococic-opplugin"), i + 1, snNumber));
                            // One message per serial is enough: the loop stops at the first master
                            // of another item, even when several masters share the number.
                            break;
                        }
                    }
                }
            }
        }
    }
}
