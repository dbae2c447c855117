/*
 * Stops channel inbound bills from being un-audited when any of their serial numbers has since
 * been moved by other business. getNotUnAuditSnFileIdSet runs over the whole batch before any
 * error is raised. It collects every positive serial file id from all bills' item rows and loads
 * their movement track records in one query. It keeps an id when its newest track record (the
 * largest record id) does not point back to the same bill, bill row and bill entity type. validate
 * then walks the same rows again and adds one error for each serial row whose id is in that set.
 */
package kd.occ.ococic.validator.inbill;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description  渠道入库单反审核单序列号 校验器  
 */
public class ChannelInBillUnAuditSNValidator extends AbstractValidator{

	@Override
	public void validate() {


		ExtendedDataEntity[] billDataEntities = this.dataEntities;
		// 1.验证单据数组
		if(billDataEntities == null || billDataEntities.length == 0) {
			// An empty or missing batch has nothing to check, so no query is made.
			return;
		}

		// 序列号档案表主键:发生过变动的序列号集合
		Set<Long> notUnAuditSnFileIdSet = this.getNotUnAuditSnFileIdSet(billDataEntities);

		// 添加错误信息
		long snFileId = 0L;
		String tipMsg = "";
		String itemNumber = "";
		for(ExtendedDataEntity dataEntity :billDataEntities){
			DynamicObject billDynObj = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
			if(entryColl !=null && entryColl.size()>0){
				for(DynamicObject entryDynObj :entryColl){
					// 1.验证商品ID
					DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
					// Rows without an item are skipped here exactly as in
					// getNotUnAuditSnFileIdSet, so both passes see the same serial rows.
					if(itemDynObj==null || itemDynObj.getLong("id") == 0){
						continue;
					}
					// 2.序列号分录
					DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
					// 2.1 提醒用户的商品代码
					itemNumber = itemDynObj.getString("number");
					// 2.2 遍历校验
					for(DynamicObject snEntryDynObj :snEntryColl){
						snFileId = snEntryDynObj.getLong("serialid_id");
						// 发生过变动的序列号中包含该序列号，添加错误信息
						if(notUnAuditSnFileIdSet.contains(snFileId)){
							// The set is keyed by serial file id across the whole batch, so a
							// serial flagged for one row is reported on every row in the batch
							// that carries it. The message names the item code, not the serial.
							tipMsg = String.format(ResManager.loadKDString("商品编码为%s的序列号已发生后续业务。", "ChannelInBillUnAuditSNValidator_0", "occ-ococic-opplugin"), itemNumber);
							//提示用户商品-编码-序列号
							ValidationErrorInfo erroInfo = new ValidationErrorInfo("", billDynObj.getPkValue(), dataEntity.getDataEntityIndex(),dataEntity.getRowIndex(),
									"errorcode_001", ResManager.loadKDString("序列号检查", "ChannelInBillUnAuditSNValidator_1", "occ-ococic-opplugin"), tipMsg, ErrorLevel.Error);
							// The error is tied to the bill's primary key and the entity's own
							// index and row index, not to the item or serial row.
							this.validateResult.addErrorInfo(erroInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取所有的发生过变动的序列号表主键
	 */
	private Set<Long> getNotUnAuditSnFileIdSet(ExtendedDataEntity[] billDataEntities){
		// 1.所有单据的商品分录上选取的所有序列号
		long snFileId = 0L;
		Set<Long> billSNSet = new HashSet<>();
		for(ExtendedDataEntity dataEntity :billDataEntities){
			DynamicObject billDynObj = dataEntity.getDataEntity();
			DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
			if(entryColl !=null && entryColl.size()>0){
				for(DynamicObject entryDynObj :entryColl){
					// 1.验证商品ID
					DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
					if(itemDynObj==null || itemDynObj.getLong("id") == 0){
						continue;
					}
					// 2.序列号分录
					DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
					for(DynamicObject snEntryDynObj :snEntryColl){
						snFileId = snEntryDynObj.getLong("serialid_id");
						// A zero id means no serial was picked on that row, so it is left out of
						// the query.
						if(snFileId>0){
							billSNSet.add(snFileId);
						}
					}
				}
			}
		}
		Set<Long> notUnAuditSnFileIdSet = new HashSet<>();
		// With no serials in the batch, the empty result means no row is rejected, and the track
		// query is never run.
		if(billSNSet.size()==0){
			return notUnAuditSnFileIdSet;
		}

		// 2.发生的业务不在当前单据上的所有序列号
		// 2.1 查询序列号明细业务记录表中的变动跟踪记录，每个上述序列号只取最后一个跟踪记录的单据信息
		// 2.1.1查询条件  数组
		QFilter snFileIdFilter = new QFilter("snmainfileid", "in", billSNSet.toArray());
		// Only the fields needed for the comparison are loaded: the record id used for ordering,
		// plus the bill, bill row and entity type that the record points to.
		DynamicObject[] trackDynObjs = BusinessDataServiceHelper.load(
				"ococic_snmovetrack",
				String.join(",", "id", "snmainfileid", "billid", "billentryid", "billentityid"),
				new QFilter[]{ snFileIdFilter });
		List<DynamicObject> snDynObjTrackList = new ArrayList<>();
		// When no track records exist at all, the set stays empty and every serial row passes.
		if(trackDynObjs !=null && trackDynObjs.length>0){
			for(DynamicObject snTrackDynObj :trackDynObjs){
				snDynObjTrackList.add(snTrackDynObj);
			}

			// 2.1.2 构建 Map<序列号档案表主键, List<变动跟踪记录表>>
			Map<Long, List<DynamicObject>> snTrackDynObjMap = snDynObjTrackList.stream().collect(Collectors.groupingBy(snTrackDynObj -> snTrackDynObj.getLong("snmainfileid_id")));
			// 2.1.3 遍历判断是否与当前单据/单据行/实体一致
			DynamicObject trackDynObj = null;
			// The records are grouped by serial file id (read from snmainfileid_id), so each
			// serial row below looks up only its own history.
			for(ExtendedDataEntity dataEntity :billDataEntities){
				DynamicObject billDynObj = dataEntity.getDataEntity();
				DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("billentry");
				if(entryColl !=null && entryColl.size()>0){
					for(DynamicObject entryDynObj :entryColl){
						// 1.验证商品ID
						DynamicObject itemDynObj = entryDynObj.getDynamicObject("itemid");
						if(itemDynObj==null || itemDynObj.getLong("id") == 0){
							continue;
						}
						// 2.序列号分录
						DynamicObjectCollection snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
						for(DynamicObject snEntryDynObj :snEntryColl){
							snFileId = snEntryDynObj.getLong("serialid_id");
							// 1.1 获取跟踪记录表
							snDynObjTrackList = snTrackDynObjMap.get(snFileId);
							// A serial with no track record has never moved, so it is not flagged.
							if(snDynObjTrackList==null){
								continue;
							}
							// 1.2 获取主键为最大值的跟踪记录
							snDynObjTrackList = snDynObjTrackList.stream().sorted(Comparator.comparing((DynamicObject snTrackDynObj)->snTrackDynObj.getLong("id"))).collect(Collectors.toList());
							// Records are sorted by id ascending and the last one is taken as the
							// latest. For example, with records 5 and 9 for serial 101, record 9
							// decides.
							trackDynObj = snDynObjTrackList.get(snDynObjTrackList.size()-1);
							// Any one mismatch flags the serial. For example, if record 9 points
							// to bill 7, row 70 and this entity type, a row of bill 7 at row 70
							// passes. The same serial on row 71 or on another bill is flagged.
							if(trackDynObj.getLong("billid")!=billDynObj.getLong("id")
									|| trackDynObj.getLong("billentryid")!=entryDynObj.getLong("id")
									|| !billDynObj.getDataEntityType().getName().equals(trackDynObj.getString("billentityid_id"))){
								notUnAuditSnFileIdSet.add(snFileId);
							}
						}
					}
				}
			}
		}
		return notUnAuditSnFileIdSet;
	}
}
