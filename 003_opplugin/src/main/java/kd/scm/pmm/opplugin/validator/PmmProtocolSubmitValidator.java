/*
 * Blocks submission of framework protocols whose validity period overlaps another stored protocol
 * of the same supplier. validate first rejects documents whose purmode is not "1" but have no
 * organisation entries, and collects the supplier ids of the rest. validateOrg then loads the
 * stored pmm_protocol records of those suppliers with protocolstatus A or B, and indexes their
 * periods, their organisation ids and which of them have purmode "1". doValidator compares each
 * submitted document against those three indexes, which are the only state passed between the
 * steps.
 */
package kd.scm.pmm.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 框架协议单提交校验器
 */
public class PmmProtocolSubmitValidator extends AbstractValidator {

    /**
     * Works in two passes over getDataEntities(): this one reports documents with purmode other
     * than "1" and an empty entryentity and takes no supplier id from them, while doValidator
     * still loops over every document.
     */
    @Override
    public void validate() {
        // 供应商id集合
        Set<Long> supIdSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A document with purmode "1" passes even with no organisation rows; any other purmode
            // needs at least one row.
            if (!"1".equals(dynamicObject.getString("purmode"))
                    && dynamicObject.getDynamicObjectCollection("entryentity").size() == 0) {
                String msg = ResManager.loadKDString("采购组织范围不能为空", "PmmProtocolSubmitValidator_1",
                        "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity, msg);
            } else {
                // 供应商id放入集合
                if (null != dynamicObject.getDynamicObject("partyb")) {
                    // Suppliers repeated across the submitted documents collapse in the set, so
                    // each supplier id appears once in the query filter.
                    supIdSet.add(dynamicObject.getDynamicObject("partyb").getLong("id"));
                }
            }
        }

        // 根据供应商在库中获取全部框架协议单，校验组织范内框架协议不能重复
        if (supIdSet.size() > 0) {
            // With no supplier id collected, no query is made and no overlap errors are raised.
            this.validateOrg(supIdSet);
        }
    }

    /**
     * 框架协议单该组织下是否校验重叠
     *
     * @param supIdSet 供应商id
     */
    private void validateOrg(Set<Long> supIdSet) {
        // 协议所属供应商下的所有协议信息
        Map<String, Object> orgMap = new HashMap<>(1024);

        // 协议所属供应商下的所有协议信息（协议类型为”全集团“的协议存储）
        Set<String> orgAllProtocol = new HashSet<>(1024);

        // 协议所属供应商下的所有非全集团协议信息（存储协议编码和包含的组织id）
        Map<String, Object> billno_allContainOrgMap = new HashMap<>(1024);

        // 查询供应商协议状态为A或B的框架协议
        QFilter qFilter = new QFilter("partyb", "in", supIdSet);
        // Combined below as partyb in (ids) AND (protocolstatus = A OR protocolstatus = B).
        QFilter protocolQFilter = new QFilter("protocolstatus", "=", "A");
        protocolQFilter.or(new QFilter("protocolstatus", "=", "B"));
        qFilter.and(protocolQFilter);

        // Selecting entry fields makes the query return one row per organisation entry, so a
        // protocol with three organisations arrives as three rows with the same billno and dates.
        String selector = "effectdate,billno,invaliddate,entryentity.orgname,entryentity.orgname.name,partyb.id,purmode";
        DynamicObjectCollection entryCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());

        Set<Long> containOrgIdSet = null;
        for (DynamicObject row : entryCol) {
            String billno = row.getString("billno");
            Date effectdate = row.getDate("effectdate");
            Date invaliddate = row.getDate("invaliddate");
            Long orgID = row.getLong("entryentity.orgname");
            String partyb = row.getString("partyb.id");
            String purmode = row.getString("purmode");
            // The new map is used only when the supplier has no map yet; otherwise the stored map
            // is updated in place and the put below re-stores the same object.
            Map<String, List<Date>> protocolMap = new HashMap<>(1024);
            // 存在框架协议
            if (orgMap.containsKey(partyb)) {
                // 该供应商已查到的框架协议
                protocolMap = (Map<String, List<Date>>) orgMap.get(partyb);
            }
            // 协议单起始日期与结束日期
            List<Date> dateList = new ArrayList<>(1024);
            // Index 0 holds the start date and index 1 the end date; doValidator reads them by
            // these positions and treats a null end as open-ended.
            dateList.add(effectdate);
            dateList.add(invaliddate );
            // 协议单号
            protocolMap.put(billno, dateList);
            orgMap.put(partyb, protocolMap);

            // Only protocols with purmode other than "1" get an organisation set; repeated rows of
            // one billno add to the same set, e.g. rows for orgs 10 and 20 give {10, 20}.
            if (!"1".equals(purmode)) {
                if (billno_allContainOrgMap.containsKey(billno)) {
                    containOrgIdSet = (Set<Long>) billno_allContainOrgMap.get(billno);
                } else {
                    containOrgIdSet = new HashSet<>(1024);
                }
                // 协议单包含的组织id
                containOrgIdSet.add(orgID);
                billno_allContainOrgMap.put(billno, containOrgIdSet);
            } else {
                // Protocols with purmode "1" are recorded by billno only and get no entry in
                // billno_allContainOrgMap, which doValidator uses to tell them apart.
                orgAllProtocol.add(billno);
            }
        }
        this.doValidator(orgMap, orgAllProtocol,billno_allContainOrgMap);
    }

    /**
     * 用来校验数据的方法
     *
     * @param orgMap key:供应商 value: map(key为协议编码，value为起始日期和结束日期)
     * @param orgAllProtocol 全集团协议的协议编码
     * @param billno_allContainOrgMap key:协议编码 value: 组织id
     */
    private void doValidator(Map<String, Object> orgMap, Set<String> orgAllProtocol,Map<String, Object> billno_allContainOrgMap) {
        // 循环当前创建的单据，分别与已有的单据进行校验
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            Date effectdate = dynamicObject.getDate("effectdate");
            Date invaliddate = dynamicObject.getDate("invaliddate");
            String billno = dynamicObject.getString("billno");
            // The id is read as a string to match the partyb.id keys of orgMap; a supplier with no
            // stored protocols gives a null protocolMap, which skips both comparison loops.
            String partyb = dynamicObject.getDynamicObject("partyb").getString("id");
            StringBuilder stringBuilder = new StringBuilder();
            // 提示所有按组织隔离的协议单号
            StringBuilder msgBuilder = new StringBuilder();
            // 协议所属供应商下的所有协议信息
            Map<String, List<Date>> protocolMap = (Map<String, List<Date>>) orgMap.get(partyb);
            // 全集团协议判断
            String orgBillno = "";
            // A document with purmode "1" is compared with every stored protocol of the supplier
            // regardless of organisation, and any conflict ends its checks through continue.
            if ("1".equals(dynamicObject.getString("purmode"))) {
                // 当前协议为全集团
                if (null != protocolMap && protocolMap.size() > 0) {
                    // 循环该供应商的所有协议
                    for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
                        String protocolNum = map.getKey();
                        // 获取的协议单号是当前单据的单号，跳过本次循环
                        if (protocolNum.equals(billno)) {
                            continue;
                        }
                        List<Date> dates = map.getValue();
                        stringBuilder.setLength(0);
                        // Formats the stored period as start-end, e.g. "2024/01/01-2024/12/31", or
                        // "2024/01/01-~" when the end is null.
                        stringBuilder.append(this.getDateString(dates.get(0))).append('-');
                        if (null == dates.get(1)) {
                            stringBuilder.append('~');
                        } else {
                            stringBuilder.append(this.getDateString(dates.get(1)));
                        }
                        // 期间存在交叉
                        if (null == dates.get(1) || !effectdate.after(dates.get(1))) {
                            // With the condition above this is an inclusive overlap test: periods
                            // overlap unless the new one starts after the stored end or ends
                            // before the stored start, and a null end counts as unbounded.
                            // Example: stored 2024/01/01-2024/06/30 and new 2024/06/30-2024/12/31
                            // overlap because the new start is not after the stored end.
                            if (null == invaliddate || !invaliddate.before(dates.get(0))) {
                                // Overlapping billnos are collected with a trailing semicolon; the
                                // loop stops at the first overlapping protocol with purmode "1",
                                // so the list may not hold every overlap in that case.
                                msgBuilder.append(protocolNum).append(';');
                                if (orgAllProtocol.contains(protocolNum)) {
                                    orgBillno = protocolNum;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A conflict with a purmode "1" protocol takes precedence over the list of other
                // overlapping protocols, and at most one error is added per document here.
                if (!StringUtils.isEmpty(orgBillno)) {
                    /*
                     * 该期间已存在全集团共享的协议({0})，不允许交叉
                     */
                    String msg = ResManager.loadKDString("该期间已存在全集团共享的协议({0})，不允许交叉",
                            "PmmProtocolSubmitValidator_3", "scm-pmm-opplugin", orgBillno);
                    this.addErrorMessage(extendedDataEntity, msg);
                    continue;
                } else if (msgBuilder.length() > 0) {
                    /*
                     * 该期间已存在按组织隔离的协议({0})，不允许交叉
                     */
                    String msg = ResManager.loadKDString("该期间已存在按组织隔离的协议({0})，不允许交叉",
                            "PmmProtocolSubmitValidator_2", "scm-pmm-opplugin",
                            msgBuilder.subSequence(0, msgBuilder.length() - 1));
                    // subSequence drops the final semicolon, e.g. "P001;P002;" becomes
                    // "P001;P002".
                    this.addErrorMessage(extendedDataEntity, msg);
                    continue;
                }
            }
            // Set once an overlap with a purmode "1" protocol has been reported for this document.
            boolean isHasAllOrg = false;
            // 采购组织
            if (entryCol.size() != 0) {
                // 循环单据每个分录(采购组织)
                for (DynamicObject row : entryCol) {
                    // Each organisation row of the document is checked against the supplier's
                    // stored protocols, with at most one error per row.
                    Long orgId = row.getDynamicObject("orgname").getLong("id");
                    // 判断该供应商是否存在协议
                    if (null != protocolMap && protocolMap.size() > 0) {
                        // 循环该供应商的所有协议
                        for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
                            String protocolNum = map.getKey();
                            // 获取的协议单号是当前单据的单号，跳过本次循环
                            if (protocolNum.equals(billno)) {
                                continue;
                            }
                            // 当前协议不为全集团
                            if (!("1".equals(dynamicObject.getString("purmode")))) {
                                // 获取非全集团当前协议的组织id
                                Set<Long> orgIds = (Set<Long>) billno_allContainOrgMap.get(protocolNum);
                                // A null set means the stored protocol has purmode "1", so it is
                                // compared for every row; a stored protocol with its own
                                // organisation set is compared only when that set holds this row's
                                // organisation. When the current document has purmode "1", this
                                // filter is not applied.
                                if (null != orgIds) {
                                    // 包含的组织id不存在此次循环的组织id则跳过本次循环
                                    if (!orgIds.contains(orgId)) {
                                        continue;
                                    }
                                }
                            }
                            List<Date> dates = map.getValue();
                            stringBuilder.setLength(0);
                            stringBuilder.append(this.getDateString(dates.get(0))).append('-');
                            if (null == dates.get(1)) {
                                stringBuilder.append('~');
                            } else {
                                stringBuilder.append(this.getDateString(dates.get(1)));
                            }
                            // 期间存在交叉
                            if (null == dates.get(1) || !effectdate.after(dates.get(1))) {
                                // Same inclusive overlap test as in the purmode "1" branch above.
                                if (null == invaliddate || !invaliddate.before(dates.get(0))) {
                                    if (orgAllProtocol.contains(protocolNum)) {
                                        orgBillno = protocolNum;
                                        /*
                                         * 该期间已存在全集团共享的协议({0})，不允许交叉
                                         */
                                        String msg = ResManager.loadKDString("该期间已存在全集团共享的协议({0})，不允许交叉",
                                                "PmmProtocolSubmitValidator_3", "scm-pmm-opplugin", orgBillno);
                                        // Reuses the purmode "1" conflict message, naming the
                                        // stored protocol's billno.
                                        this.addErrorMessage(extendedDataEntity, msg);
                                        isHasAllOrg = true;
                                        // This break leaves only the protocol loop; the remaining
                                        // organisation rows of the document are still checked.
                                        break;
                                    } else {
                                        /*
                                         * 校验出时间重叠协议单提示
                                         * {0}在{1}期间内存在交叉协议({2})
                                         */
                                        String msg = ResManager.loadKDString("{0}在{1}期间内存在交叉协议({2})",
                                                "PmmProtocolSubmitValidator_0", "scm-pmm-opplugin"
                                                , row.getDynamicObject("orgname").getString("name")
                                                , stringBuilder.toString(), protocolNum);
                                        // Fills the message with the organisation name, the stored
                                        // period formatted above and the stored billno, e.g. an
                                        // org name, "2024/01/01-~" and "P001".
                                        this.addErrorMessage(extendedDataEntity, msg);
                                    }
                                    // Only the first overlapping stored protocol is reported per
                                    // organisation row, and which one comes first follows HashMap
                                    // iteration order.
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isHasAllOrg) {
                    continue;
                }
            }
        }
    }

    /**
     * 获取日期，yyyy/MM/dd 格式
     *
     * @param date 需要转换的日期
     * @return 字符串格式日期
     */
    private String getDateString(Date date) {
        // Converts through the JVM's default time zone, so the printed day depends on the server's
        // zone setting; a null date throws here.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

}
