/*
 * Validates lot numbers on draft channel outbound bills (billstatus "A") in two passes. The first
 * pass, in queryLotMainFileByEntities, reports entries with no item or no lot number and records
 * the missing-lot rows in lotIdIsNull. It also builds an "itemId,auxId,lotNumber" key per
 * remaining lot-controlled entry. searchLotMainFiles loads the matching ococic_lot records in one
 * OR-combined query and indexes them by lot number as "itemId-auxId" values, both for all lots and
 * for disabled ones. The second pass, in validate, flags disabled lots for every direction, and
 * for forward bills also flags lots that are missing or belong to another item and auxiliary pair.
 */
package kd.occ.ococic.validator.outbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChannelOutBillLotValidatorNew extends AbstractValidator {

	/**
	 * One key per lot-controlled entry that has a lot number, in the form
	 * "itemId,auxId,lotNumber"; rebuilt on each validate call.
	 */
	private List<String> searchKeys;
	// 未填写批号的分录，键为"单据索引-行号"
	private Set<String> lotIdIsNull = new HashSet<>(1);

	@Override
	public void validate() {
		// Counts entries of every bill, drafts or not, only to size the key list and maps.
		int size = 0;
		for (ExtendedDataEntity dataEntity: dataEntities) {
			DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
			size += entries.size();
		}
		searchKeys = new ArrayList<>(size);
		//查询批号主档数据
		Map<String, List<String>> allLotNumberAndItemidsMap = new HashMap<>(size);
		Map<String, List<String>> disableLotNumberAndItemidsMap = new HashMap<>(size);
		// Must run before the loop below, because it fills both maps and lotIdIsNull, which the
		// loop reads.
		this.queryLotMainFileByEntities(this.dataEntities, allLotNumberAndItemidsMap, disableLotNumberAndItemidsMap);

		for (ExtendedDataEntity dataEntity: dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			String billStatus = entity.getString("billstatus");
			if (!"A".equalsIgnoreCase(billStatus)) {
				continue;
			}
			// 是否是正向出货
			boolean isForwardDirection = "1".equals(entity.getString("outdirection"));
			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
			int i = 0;
			for (DynamicObject entry: entries) {
				// Incremented before use, so row numbers are one-based and match the "index-row"
				// keys written to lotIdIsNull.
				i++;
				DynamicObject item = entry.getDynamicObject("itemid");
				if (null == item) {
					continue;
				}
				// 商品没有启用批号管理，跳过
				if (!item.getBoolean("enablelot")) {
					continue;
				}
				// Both maps are keyed by lot number alone, so a list can hold pairs for several
				// items that share the same lot number.
				List<String> allItemIds = allLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
				List<String> disableLotIds = disableLotNumberAndItemidsMap.get(entry.getString("lotnumber"));
				long currentItemId = item.getLong("id");
                long auxId = 0L;
                DynamicObject aux = entry.getDynamicObject("auxptyid");
                if(null != aux){
                auxId = aux.getLong("id");
                }
                // Uses the same "itemId-auxId" form as the map values. Example: item 100 with no
                // auxiliary property gives "100-0".
                String value = currentItemId + "-" + auxId;
				// 禁用，提示错误
				if (!CollectionUtils.isEmpty(disableLotIds) && disableLotIds.contains(value)) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，存在禁用的批号，请检查。", "ChannelOutBillLotValidatorNew_0", "occ-ococic-opplugin"), i));
					continue;
				}
				// 正向出货时
				if (!isForwardDirection) {
					continue;
				}
				// 查询到的数据为空
				if (CollectionUtils.isEmpty(allItemIds)) {
					// Rows with an empty lot number were already reported in the first pass, and
					// skipping them here avoids a second "does not exist" message.
					if (lotIdIsNull.contains(dataEntity.getDataEntityIndex() + "-" + i)) {
						continue;
					}
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号不存在，请检查。", "ChannelOutBillLotValidatorNew_1", "occ-ococic-opplugin"), i));
					continue;
				}
				// The lot number exists, but not for this entry's item and auxiliary property.
				if (!allItemIds.contains(value)) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，批号不一致，请检查。", "ChannelOutBillLotValidatorNew_2", "occ-ococic-opplugin"), i));
					
				}

			}
		}
	}

	private void queryLotMainFileByEntities(ExtendedDataEntity[] dataEntities, Map<String, List<String>> allLotNumberAndItemidsMap, Map<String, List<String>> disableLotNumberAndItemidsMap) {

		StringBuilder key = new StringBuilder();
		for (ExtendedDataEntity dataEntity: dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			String billStatus = entity.getString("billstatus");
			if (!"A".equalsIgnoreCase(billStatus)) {
				continue;
			}
			DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
			int i = 0;
			for (DynamicObject entry: entries) {
				i++;
				DynamicObject item = entry.getDynamicObject("itemid");
				if (null == item) {
					// Only this pass reports a missing item; the second pass silently skips such
					// entries.
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，未选择商品，请检查。", "ChannelOutBillLotValidatorNew_3", "occ-ococic-opplugin"), i));
					continue;
				}
				// 未启用批号管理，跳过
				if (!item.getBoolean("enablelot")) {
					continue;
				}
				String lotNumber = entry.getString("lotnumber");
				// 没有填写批号
				if (StringUtils.isEmpty(lotNumber)) {
					// The key is "bill index-row number", the same form that validate looks up.
					lotIdIsNull.add(dataEntity.getDataEntityIndex() + "-" + i);
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，未填写批号，请检查。", "ChannelOutBillLotValidatorNew_4", "occ-ococic-opplugin"), i));
					continue;
				}
				//批次需要的信息：商品id、辅助属性、批号
				Long itemId = (Long)item.getPkValue();
				key.append(itemId);
				Object auxpty = entry.get("auxptyid");
				if (auxpty instanceof DynamicObject) {
					//获取辅助属性
					Long auxptyId = (Long)((DynamicObject)auxpty).getPkValue();
					// Example key: item 100, auxiliary property 5 and lot L01 give "100,5,L01";
					// with no auxiliary property, the middle part is 0.
					key.append(',').append(auxptyId);
				} else {
					//无辅助属性
					key.append(',').append(0);
				}
				String lotNo = entry.getString("lotnumber");
				key.append(',').append(lotNo);
				searchKeys.add(key.toString());
				//清空，复用key
				key.setLength(0);

			}

		}
		// searchLotMainFiles reads the first key without checking, so it is called only when at
		// least one key exists.
		if (!CollectionUtils.isEmpty(searchKeys)) {
			this.searchLotMainFiles(searchKeys, allLotNumberAndItemidsMap, disableLotNumberAndItemidsMap);
		}
	}

	/**
	 * 查询批次主档
	 */
	private void searchLotMainFiles(List<String> searchKeys, Map<String, List<String>> allLotNumberAndItemidsMap, Map<String, List<String>> disableLotNumberAndItemidsMap) {
		// The first key seeds the filter and every later key is OR-ed in. Example: "100,5,L01"
		// becomes itemid = 100 and auxptyid = 5 and number = "L01".
		QFilter master = new QFilter("itemid", "=", Long.valueOf(searchKeys.get(0).split(",")[0]))
				.and("auxptyid", "=", Long.valueOf(searchKeys.get(0).split(",")[1]))
				.and("number", "=", searchKeys.get(0).split(",")[2]);
		//按商品、辅助属性、批号聚合所有条件
		for (int i = 1; i < searchKeys.size(); i++) {
			String[] keySplit = searchKeys.get(i).split(",");
			master.or(new QFilter("itemid", "=", Long.valueOf(keySplit[0]))
					.and("auxptyid", "=",   Long.valueOf(keySplit[1]))
					.and("number", "=", keySplit[2]));
		}

		DynamicObject[] lots = BusinessDataServiceHelper.load("ococic_lot", "id,number,itemid,enable,auxptyid", master.toArray());
		if (null != lots && lots.length > 0) {
			for (DynamicObject lot: lots) {
				String key = lot.getString("number");
				// Reads the stored foreign-key ids to build the same "itemId-auxId" text that
				// validate compares against.
				String value = lot.getString("itemid_id") + "-" + lot.getString("auxptyid_id");
				boolean isEnable = lot.getBoolean("enable");
				
				// allLotNumberAndItemidsMap receives every lot found. disableLotNumberAndItemidsMap
				// receives only disabled lots.
				allLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
				allLotNumberAndItemidsMap.get(key).add(value);
				if (!isEnable) {
					disableLotNumberAndItemidsMap.putIfAbsent(key, new ArrayList<>());
					disableLotNumberAndItemidsMap.get(key).add(value);
				}
			}
		}
	}
}
