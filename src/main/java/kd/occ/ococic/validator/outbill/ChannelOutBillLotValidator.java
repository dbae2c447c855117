/*
 * Checks lot numbers on channel outbound bills before an operation proceeds. validate splits the
 * bills by outbound direction: bills with direction "2" are passed to
 * LotHelper.saveLotByDynamicObjects first and then checked with the opposite flag, and all others
 * are checked directly. Each entry whose item has lot control must carry a lot number that matches
 * an ococic_lot record for that item. On save or submit, the entry's lotid is filled from the
 * record with the same auxiliary property. The currentDataEntity field carries the bill being
 * checked, so errors land on the right bill.
 */
package kd.occ.ococic.validator.outbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ococic.business.helper.LotHelper;
import kd.occ.ococic.util.StringUtils;

public class ChannelOutBillLotValidator extends AbstractValidator {

	/**
	 * Set by doValidatorBillEntities before each bill's entries are checked, so validateLotNumber
	 * can attach errors without receiving the bill as a parameter.
	 */
	private ExtendedDataEntity currentDataEntity = null;
	private List<ExtendedDataEntity> oppositeBills = new ArrayList<>();
	private List<ExtendedDataEntity> normalBills = new ArrayList<>();
	private List<DynamicObject> waitCreateLotNumbers = new ArrayList<>();

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity: dataEntities) {
			if(isOppositiveOutDirection(dataEntity.getDataEntity())){
				oppositeBills.add(dataEntity);
				waitCreateLotNumbers.add(dataEntity.getDataEntity());
			}else{
				normalBills.add(dataEntity);
			}	
		}
		//正常出货单,通过批号主档数据校验
		doValidatorBillEntities(normalBills, false);

		if (!CollectionUtils.isEmpty(oppositeBills)) {
			//生成对碰渠道出货批次单
			LotHelper.saveLotByDynamicObjects(waitCreateLotNumbers, "ococic_channeloutbill");
			doValidatorBillEntities(oppositeBills, true);
		}
	}

	private void doValidatorBillEntities(List<ExtendedDataEntity> dataEntities, boolean isOppositeOut) {
		if (CollectionUtils.isEmpty(dataEntities)) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			currentDataEntity = dataEntity;
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");

			// i is zero-based; the error messages add one, so the first entry is reported as row
			// 1.
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				validateEntryData(entry, i, isOppositeOut);
			}
		}
	}

	private void validateEntryData(DynamicObject entry, int i, boolean isOppositeOut) {

		//校验批次
		validateLotNumber(isOppositeOut, entry, i);
	}


	/**
	 * 校验批号
	 */
	private void validateLotNumber(boolean isOppositiveOut, DynamicObject entry, int i) {
		if (null == entry) {
			return;
		}
		DynamicObject item = entry.getDynamicObject("itemid");
		if (null == item) {
			return;
		}
		boolean enablelot = item.getBoolean("enablelot");
		if (!enablelot) {
			return;
		}
		String lotNum = entry.getString("lotnumber");
		DynamicObject lotId = entry.getDynamicObject("lotid");

		if (StringUtils.isEmpty(lotNum)) {
			addErrorMessage(currentDataEntity, String.format(ResManager.loadKDString("第%s行分录，批号未输入；请检查！", "ChannelOutBillLotValidator_4", "occ-ococic-opplugin"), i + 1));
			return;
		}

		// Looks up lot records by the entry's lot number and item id; several records can share
		// the number and item if their auxiliary properties differ.
		DynamicObjectCollection lotColl = QueryServiceHelper.query("ococic_lot",
				String.join(",", "id", "auxptyid"),
				new QFilter[]{new QFilter("number", "=", lotNum)
						.and(new QFilter("itemid", "=", item.getPkValue()))
				});
		// 对碰单已有lotId，或查到批次主档数据时，批号有效
		if ((isOppositiveOut && null != lotId) || !CommonUtils.isNull(lotColl)) {
			if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())) {
				long auxptyId = DynamicObjectUtils.getPkValue(entry, "auxptyid");
				// Groups the found records by auxiliary property. Example: records with auxptyid 0
				// and 5 and an entry with auxptyid 5 give a one-record list, so lotid becomes that
				// record's id; if nothing matches, lotid is left as it was.
				Map<Long, List<DynamicObject>> lotMap = lotColl.stream().collect(Collectors.groupingBy(lotDynObj -> lotDynObj.getLong("auxptyid")));

				List<DynamicObject> list = lotMap.get(auxptyId);
				if (!CommonUtils.isNull(list)) {
					// 将查询到的批次主档信息的id赋值到结果
					entry.set("lotid", list.get(0).getLong("id"));
				}
			}
			// 对碰单，lotId有值但查询结果为空
			if (isOppositiveOut && lotId != null && CommonUtils.isNull(lotColl)) {
				// lotId有值，但是查询结果为空，说明数据有问题，提示错误
				if (null != lotId) {
					addErrorMessage(currentDataEntity, String.format(ResManager.loadKDString("第%s行分录，批号与商品不一致，请检查。", "ChannelOutBillLotValidator_6", "occ-ococic-opplugin"), i + 1));
					return;
				}
			}
			return;
		}
		// Reached when no lot record was found and the bill is not an opposite bill that already
		// has a lotid.
		addErrorMessage(currentDataEntity, String.format(ResManager.loadKDString("第%s行分录，批号不存在，请检查。", "ChannelOutBillLotValidator_5", "occ-ococic-opplugin"), i + 1));
		return;

	}

	/**
	 * 判断是否是对碰出货方向
	 */
	private boolean isOppositiveOutDirection(DynamicObject entity) {
		if (null == entity) {
			return false;
		}
		String outDirection = entity.getString("outdirection");
		//出货方向1：正向出货，2：对碰出货
		if ("2".equals(outDirection)) {
			return true;
		}
		return false;
	}
}
