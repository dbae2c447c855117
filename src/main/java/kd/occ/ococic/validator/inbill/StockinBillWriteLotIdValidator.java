/*
 * Walks every entry row of each bill being validated. For each row that needs a lot, it looks the
 * lot up from the row and its lot number and stores the lot on the row. When the lookup finds
 * nothing, it adds an error naming the row. This validator therefore writes data as well as
 * checking it.
 */
package kd.occ.ococic.validator.inbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道入库单提交: 按商品、辅助属性、批号回写批次id, 批次不存在时报错
 */
public class StockinBillWriteLotIdValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject item = row.getDynamicObject("itemid");
                String lotNumber = row.getString("lotnumber");
                // Rows are skipped without any error when they have no item, when the item has
                // lots turned off, or when the lot number is blank.
                if (item == null || !item.getBoolean("enablelot") || StringUtils.isEmpty(lotNumber)) {
                    continue;
                }
                DynamicObject lot = LotHelper.getLot(row, lotNumber);
                if (lot == null) {
                    // Row numbers in the message are 1-based: the entry at index 0 is reported as
                    // row 1.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，批号%2$s不存在，请检查。",
                            "StockinBillWriteLotIdValidator_0", "occ-ococic-opplugin"), i + 1, lotNumber));
                    continue;
                }
                row.set("lotnumberid", lot);
            }
        }
    }
}
