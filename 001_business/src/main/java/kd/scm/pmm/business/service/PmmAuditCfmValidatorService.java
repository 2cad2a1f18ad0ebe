package kd.scm.pmm.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审核确认校验服务
 */
public interface PmmAuditCfmValidatorService {

    /**
     * 商品所在商品池（按当前数据）已关联协议时，返回这些商品的编码；否则为空
     */
    StringBuilder checkGoodsProtocol(DynamicObject[] bills);
}
