/*
 * Stops the unaudit of channel outbound bills when a serial number on their entries has been used
 * by later business. getNotUnAuditSnFileIdSet gathers the serial master ids from each entry's
 * chnloutbill_sn rows and loads all ococic_snmovetrack records for them in one query. It treats
 * the track with the highest id as the latest and marks a serial unless that track points to the
 * same bill id, entry id and entity type. validate stores the marked set in a field and then
 * checks each bill, adding one error for every serial row whose id is in the set.
 */
package kd.occ.ococic.validator.outbill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 渠道出货单反审核序列号校验
 */
public class ChannelOutBillUnAuditSNValidator extends AbstractValidator {
	
	/**
	 * 不可反审核的序列号主档id集合
	 */
	private Set<Long> notUnAuditSnFileIdSet = new HashSet<>();

	/**
	 * 序列号校验
	 * 
	 */
	@Override
	public void validate() {
		
		//查询出序列号主档id，如果序列号存在后继业务，就不可以反审核
		notUnAuditSnFileIdSet = this.getNotUnAuditSnFileIdSet(this.dataEntities);
		
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		
		//逐单执行处理
		for (ExtendedDataEntity dataEntity: dataEntities) {
			checkCanNotUnAuditEntity(dataEntity);
		}
	}
	
	/**
	 * 逐单处理可反审核状态
	 */
	private void checkCanNotUnAuditEntity(ExtendedDataEntity dataEntity) {
		DynamicObject billDynObj = dataEntity.getDataEntity();
		DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(entryColl)) {
			return;
		}
		long snFileId = 0l;
		String tipMsg = "";	//提示用户的错误信息
		String itemNumber = "";
		for (DynamicObject entryDynObj: entryColl) {
			DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
			// Entries without an item are skipped, matching the collection pass, so their serials
			// are never marked.
			if (itemDynObj == null || itemDynObj.getLong("id") == 0) {
				continue;
			}
			DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
			itemNumber = itemDynObj.getString("number");
			for (DynamicObject snEntryDynObj: snEntryColl) {
				snFileId = snEntryDynObj.getLong("serialid_id");
				// One error is added per blocked serial row, so an entry with three blocked
				// serials produces three messages for the same item number.
				if (notUnAuditSnFileIdSet.contains(snFileId)) {
					tipMsg = String.format(ResManager.loadKDString("商品编码为%s的序列号已发生后续业务。", "ChannelOutBillUnAuditSNValidator_0", "occ-ococic-opplugin"), itemNumber);
					// The error is tied to the bill's primary key and entity index with code
					// "errorcode_001" at Error level; the entry itself is named only by the item
					// number in the text.
					ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(),"errorcode_001", ResManager.loadKDString("序列号检查", "ChannelOutBillUnAuditSNValidator_1", "occ-ococic-opplugin"), 
									tipMsg, ErrorLevel.Error);
					this.validateResult.addErrorInfo(erroInfo);
				}
			}
		}
	}
	
	/**
	 * 获取到不可反审核序列号主档id集合
	 * 
	 * 不可反审核条件：序列号存在后继业务
	 */
	private Set<Long> getNotUnAuditSnFileIdSet(ExtendedDataEntity[] billDataEntities) {
		long snFileId = 0l;
		Set<Long> billSNSet = new HashSet<>();
		//收集单据中所有的序列号，用以查询序列号主档中是否最后关联当前单据，如果不是最后（汇总后），就不可反审核
		for (ExtendedDataEntity dataEntity: billDataEntities) {
			DynamicObject billDynObj = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
			if (entryColl == null || entryColl.size() <= 0) {
				continue;
			}
			for (DynamicObject entryDynObj: entryColl) {
				DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
				//没商品，就没必要检查
				if (itemDynObj == null || itemDynObj.getLong("id") == 0) {
					continue;
				}
				DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
				for (DynamicObject snEntryDynObj: snEntryColl) {
					snFileId = snEntryDynObj.getLong("serialid_id");
					// A serial id of 0 means no serial was chosen, so it is left out of the query.
					if (snFileId > 0) {
						billSNSet.add(snFileId);
					}
				}
			}
		}
		//找到的主档，有任一条序列号不为当前单据最后业务，都不可反审核
		Set<Long> notUnAuditSnFileIdSet = new HashSet<>();
		//没有序列号，可以认定可反审核
		if (CollectionUtils.isEmpty(billSNSet)) {
			// With no serials on any bill, nothing is blocked and the track query is skipped.
			return notUnAuditSnFileIdSet;
		}
		
		//查询找到的所有关联的序列号主档，排序找最后一条关联序列号轨迹，与当前单据进行比对	
		//查出序列号主档id集合中所有的业务轨迹
		QFilter snFileIdFilter = new QFilter("snmainfileid", "in", billSNSet.toArray());
		
		DynamicObject[] trackDynObjs = BusinessDataServiceHelper.load("ococic_snmovetrack", String.join(",","id", "snmainfileid", "billid", "billentryid", "billentityid"), new QFilter[] {snFileIdFilter});
		
		List<DynamicObject> snDynObjTrackList = new ArrayList<>();
		if (trackDynObjs != null && trackDynObjs.length > 0) {
			for (DynamicObject snTrackDynObj: trackDynObjs) {
				snDynObjTrackList.add(snTrackDynObj);
			}
		} else {
			// No tracks at all means no serial can be blocked.
			return notUnAuditSnFileIdSet;
		}
		
		//汇总序列号集合中所有主档的业务轨迹，并按主档id分组
		Map<Long, List<DynamicObject>> snTrackDynObjMap = snDynObjTrackList.stream().collect(Collectors.groupingBy(snTrackDynObj -> snTrackDynObj.getLong("snmainfileid_id")));
		
		DynamicObject trackDynObj = null;
		//用当前单据与最后一条业务比较，如果相等，就可反审核，否则不可反审核
		//逐单收集所有不可反审核的序列号id
		for (ExtendedDataEntity dataEntity: billDataEntities) {
			DynamicObject billDynObj = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
			if (entryColl == null || entryColl.size() <= 0) {
				continue;
			}
			for (DynamicObject entryDynObj: entryColl) {
				DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
				if (itemDynObj == null || itemDynObj.getLong("id") == 0) {
					continue;
				}
				DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("chnloutbill_sn");
				for (DynamicObject snEntryDynObj: snEntryColl) {
					snFileId = snEntryDynObj.getLong("serialid_id");
					//查询主档中最后一条业务轨迹，去对比，如果不是出货单，或者出货单是别的单据，都不能反审核
					snDynObjTrackList = snTrackDynObjMap.get(snFileId);
					if (snDynObjTrackList != null) {
						// Sorting by id in ascending order puts the latest track at the end.
						// Example: tracks with ids 10 (this entry) and 15 (another bill) leave 15
						// as the latest, so the serial is marked.
						snDynObjTrackList = snDynObjTrackList.stream().sorted(Comparator.comparing(snTrackDynObj -> snTrackDynObj.getLong("id"))).collect(Collectors.toList());
						trackDynObj = snDynObjTrackList.get(snDynObjTrackList.size() - 1);
						// All three must match: bill id, entry id, and the bill's entity type name
						// against billentityid_id.
						if (trackDynObj.getLong("billid") == billDynObj.getLong("id")
								&& trackDynObj.getLong("billentryid") == entryDynObj.getLong("id")
								&& billDynObj.getDataEntityType().getName().equals(trackDynObj.getString("billentityid_id"))) {
							continue;
						} else {
							notUnAuditSnFileIdSet.add(snFileId);
						}
					}
				}
			}
		}
		return notUnAuditSnFileIdSet;
	}
}
