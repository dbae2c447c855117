/*
 * Checks each entry row of a stock-out bill when it is saved. The quantity must be positive. An
 * auxiliary property is required when the row's material enables one, and that flag is read from
 * bd_material. A location is required when the row's warehouse enables locations. Every check runs
 * on every row, and each failure adds a message to the bill with a one-based row number.
 */
package kd.occ.ococic.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出库单保存校验器
 */
public class StockoutBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Walks every bill in the batch and every row in its "billentry" collection, passing the
        // zero-based index so that messages can show row i + 1.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                validateEntryData(dataEntity,entry,i);
            }
        }
    }

    /**
     * Runs all three checks in turn without stopping at the first failure, so one row can produce
     * up to three separate messages on the same bill.
     */
    private void validateEntryData(ExtendedDataEntity dataEntity,DynamicObject entry,int i) {
        //检查商品数量
        checkItemQuantity(dataEntity,entry, i);
        //检查辅助属性
        checkAssistantProperties(dataEntity,entry, i);
        //检查仓位
        checkStockLocation(dataEntity,entry, i);
    }

    /**
     * 检查仓位的数据
     * @param rowEntity
     * @param i
     */
    private void checkStockLocation(ExtendedDataEntity entity,DynamicObject rowEntity, int i) {
        if(null!=rowEntity){
            DynamicObject stock = rowEntity.getDynamicObject("stockid");
            if(null!=stock){
                boolean enablelocation = stock.getBoolean("enablelocation");
                // A location is required only when the row's warehouse has location management on;
                // rows with no warehouse, or with a warehouse without it, pass.
                if(enablelocation){
                    DynamicObject stockLocation = rowEntity.getDynamicObject("stockaddrid");
                    if(null==stockLocation){
                        //第{0}行，仓位为空，请检查。
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%s行，仓位为空，请检查。", "StockoutBillSaveValidator_4", "occ-ococic-opplugin")
                                , i + 1));
                    }
                }
            }
        }
    }

    /**
     * 检查商品的数量
     * @param rowEntity
     * @param rowNo
     */
    private void checkItemQuantity(ExtendedDataEntity dataEntity,DynamicObject rowEntity, int rowNo) {
        if(null!=rowEntity){
            BigDecimal quantity = (BigDecimal) rowEntity.get("quantity");
            // Rejects null, zero and negative values: quantity 0 gives compareTo 0 and -1 gives 1,
            // both errors, while 2 gives -1 and passes.
            if(null==quantity||BigDecimal.ZERO.compareTo(quantity)>=0){
                //第{0}行， 商品数量不正确，请检查。
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行， 商品数量不正确，请检查。", "StockoutBillSaveValidator_5", "occ-ococic-opplugin")
                        , rowNo + 1));
            }
        }

    }

    /**
     * 检查商品的辅助属性的数据
     * @param rowEntity
     * @param rowNo
     */
    private void checkAssistantProperties(ExtendedDataEntity entity,DynamicObject rowEntity, int rowNo) {
        if(null!=rowEntity){
            DynamicObject item = rowEntity.getDynamicObject("itemid");
            if(null!=item){
                DynamicObject material = item.getDynamicObject("material");
                if(material!=null){
                    // The flag is read from bd_material by the material's primary key rather than
                    // from the loaded item, so there is one query per row that has a material, and
                    // a missing record skips the check.
                    DynamicObject bdmaterial = QueryServiceHelper.queryOne("bd_material", "isuseauxpty", new QFilter[]{new QFilter("id", "=", material.getPkValue())});
                    if(bdmaterial!=null){
                        boolean isUseAuxPty = bdmaterial.getBoolean("isuseauxpty");
                        if(isUseAuxPty){
                            //商品启用了辅助属性，是否为辅助属性为必录，这里判断下辅助属性
                            DynamicObject auxpty = rowEntity.getDynamicObject("auxptyid");
                            // An empty auxiliary property fails only when the material enables it;
                            // rows without an item or material pass.
                            if(null==auxpty){
                                //第{0}行，商品启用【辅助属性】，其为必录字段。
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%s行，商品启用【辅助属性】，其为必录字段。", "StockoutBillSaveValidator_6", "occ-ococic-opplugin")
                                        , rowNo + 1));
                            }
                        }
                    }
                }
            }
        }

    }

}
