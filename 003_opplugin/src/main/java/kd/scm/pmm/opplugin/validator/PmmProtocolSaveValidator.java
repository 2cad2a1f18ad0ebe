/*
 * Rejects renewal protocols whose effective date is not later than the original protocol's invalid
 * date. A first pass collects the ids of the originals referenced by continueprobillno. One query
 * then loads the originals that have billstatus C, keyed by id string. A second pass compares
 * day-start dates. An original that the query does not return gives no message, and an original
 * with no invaliddate always rejects.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 采购协议保存校验
 */
public class PmmProtocolSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> proIDSet = new HashSet<Long>(1024);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (null != dynamicObject && null != dynamicObject.getDynamicObject("continueprobillno")){
                proIDSet.add(dynamicObject.getDynamicObject("continueprobillno").getLong("id"));
            }
        }

        // The query runs only when at least one bill references an original.
        if (proIDSet.size() > 0){
            Map<String, DynamicObject> srcProtocolMap = new HashMap<String, DynamicObject>(1024);
            QFilter qFilter = new QFilter("id","in", proIDSet);
            qFilter.and(new QFilter("billstatus", "=", "C"));
            DynamicObjectCollection priceprotocols = QueryServiceHelper.query("pmm_protocol",
                    "id,billno,effectdate,invaliddate", qFilter.toArray());
            for (DynamicObject dyn : priceprotocols) {
                // Keys are id strings, so the lookup below reads the reference's id with getString
                // to match.
                srcProtocolMap.put(dyn.getString("id"),dyn);
            }
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                if (null != dynamicObject.getDynamicObject("continueprobillno")){
                    DynamicObject srcPro = srcProtocolMap.get(dynamicObject.getDynamicObject("continueprobillno").getString("id"));
                    if (null != srcPro){
                       // Both dates are cut to the start of their day, so time of day is ignored.
                       // An effective date on the same day as the original's invalid date compares
                       // equal (0) and is rejected, which means the renewal must start on a later
                       // day.
                       Date effectdate = DateUtil.getDayStart(dynamicObject.getDate("effectdate"));
                       if (null != srcPro.getDate("invaliddate")){
                           Date invaliddate = DateUtil.getDayStart(srcPro.getDate("invaliddate"));
                           if (effectdate.compareTo(invaliddate) <= 0){
                               String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试", "PmmProtocolSaveValidator_0",
                                       "scm-pmm-opplugin");
                               this.addErrorMessage(extendedDataEntity, msg);
                           }
                       }else {
                           // An original without an invalid date has no end date to start after,
                           // so every renewal of it is rejected.
                           String msg = ResManager.loadKDString("续签协议生效日期必须在原协议之后，请修改后重试", "PmmProtocolSaveValidator_0",
                                   "scm-pmm-opplugin");
                           this.addErrorMessage(extendedDataEntity, msg);
                       }

                    }
                }
            }
        }
    }
}
