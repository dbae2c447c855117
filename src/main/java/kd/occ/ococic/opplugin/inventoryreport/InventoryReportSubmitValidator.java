/*
 * Warns on submit when a report has entry rows with zero quantity. For each bill it gathers the
 * "seq" numbers of entries whose "qty" is zero and adds one warning that lists them all.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * @description 提交时检验
 */
public class InventoryReportSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for ( ExtendedDataEntity data : dataEntitys ) {
            // 单据实体
            DynamicObject billDynObj = data.getDataEntity();
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
            // 数量为0的分录行号
            List<Integer> seqList = new ArrayList<>(entryColl.size());
            // 收集数量为0的分录
            for ( DynamicObject entryDynObj : entryColl ) {
                // compareTo is used rather than equals, so 0 and 0.00 both count as zero, while
                // equals would treat them as different because of scale.
                if(entryDynObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0){
                    seqList.add(entryDynObj.getInt("seq"));
                }
            }
            if(!CommonUtils.isNull(seqList)){
                // Row numbers are joined with commas, so rows 2 and 5 give "2,5", which fills the
                // %s of the localized message; this is added as a warning, not as an error.
                String seqStr = StringUtils.join(seqList.toArray(),',');
                addWarningMessage(data, String.format(ResManager.loadKDString("第%s行存在库存为0的分录，请确认", "InventoryReportSubmitValidator_1", "occ-ococic-opplugin", new Object[0]), seqStr));
            }
        }
    }
}
