package kd.scm.pmm.business.service;

import java.util.List;

/**
 * 商品池命令服务
 */
public interface ProdPoolCommandService {

    /**
     * 上架申请确认：将申请单的价格写入商品所在的商品池
     */
    void prodAuditCfm(List<Long> billIds);
}
