/*
 * Cleans up after channel inbound bills are deleted. Once the delete transaction ends, the
 * serial-number masters and lot records created for every deleted bill id are removed. Bills whose
 * first entry names "ocbsoc_delivery_record" as source entity get extra handling: any serial
 * masters whose hbillid points at them have hbillid reset to 0 and are saved again.
 */
package kd.occ.ococic.opplugin.inbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.business.helper.SnMainFileHelper;

/**
 * @Description: 渠道入库单删除
 **/
public class ChannelInBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");//追溯单号
        e.getFieldKeys().add("itemid");
        e.getFieldKeys().add("lotnumberid");//批次 lotnumberid.id
        e.getFieldKeys().add("lotnumber");//批次号
        e.getFieldKeys().add("projectid");//项目
        e.getFieldKeys().add("producedate");//生产日期
        e.getFieldKeys().add("expirydate");//过期日期
        e.getFieldKeys().add("serialqty");//序列号数量
        e.getFieldKeys().add("serialnumber");//序列号
        e.getFieldKeys().add("serialid");//序列号
        e.getFieldKeys().add("serialunit");//单位
        // srcbillentity is read in endOperationTransaction to decide which bills need the hbillid
        // reset.
        e.getFieldKeys().add("srcbillentity");//源单实体标识
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds no validators beyond whatever the base class registers.
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] inBillDynObjs = e.getDataEntities();
        // With no bills there is nothing to clean up, so neither helper is called.
        if (inBillDynObjs == null || inBillDynObjs.length <= 0) {
            return;
        }
        List<Long> billIdList = new ArrayList<Long>(inBillDynObjs.length);
        List<Long> haveSrcBillList = new ArrayList<Long>(inBillDynObjs.length);
        for (DynamicObject billDynObj : inBillDynObjs) {
            DynamicObjectCollection entry = billDynObj.getDynamicObjectCollection("billentry");
            // Only the first entry is checked. A bill with no entries is never put in
            // haveSrcBillList, but its id is still added to billIdList.
            if(!entry.isEmpty() && "ocbsoc_delivery_record".equals(entry.get(0).getString("srcbillentity"))){
                 haveSrcBillList.add(billDynObj.getLong("id"));
            }
            billIdList.add(billDynObj.getLong("id"));
        }
        if (billIdList != null && billIdList.size() > 0) {
            //删除SN主档
            SnMainFileHelper.deleteSnMainFile(billIdList,"ococic_channelinbill");
            //删除批次档案
            LotHelper.deleteLot(billIdList,"ococic_channelinbill");
        }
        if(haveSrcBillList!=null&&haveSrcBillList.size()>0){
            // 查询字段
            String selectField = String.join(",", "id","hbillid");
            // 查询过滤条件
            QFilter filter = new QFilter("hbillid", "in",haveSrcBillList);
            // 查询
            DynamicObject[] snlist = BusinessDataServiceHelper.load("ococic_snmainfile", selectField, filter.toArray());
            if(snlist!=null&&snlist.length>0){
                for(DynamicObject sn:snlist){
                    // 0L detaches the serial master from the deleted bill without deleting the
                    // master itself.
                    sn.set("hbillid",0L);
                }
                // All matched serial masters are saved in one call.
                SaveServiceHelper.save(snlist);
            }
        }
    }
}
