/*
 * First gathers the goods ids of all bills, so one query on pmm_prodmatmapping finds which goods
 * have a mapped material. Then it flags each row that has goods but neither its own material nor
 * such a mapping.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料校验：每行商品须有物料，取自分录或商品物料映射
 */
public class PmmMaterialValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> goodsIds = new HashSet<>();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            for (DynamicObject entry : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                goodsIds.add(entry.getLong("goods_id"));
            }
        }
        Set<Long> mappedGoodsIds = new HashSet<>();
        // Only mappings whose material is set count.
        QFilter filter = new QFilter("goods", "in", goodsIds).and("material", "is not null", null);
        QueryServiceHelper.query("pmm_prodmatmapping", "goods", filter.toArray()).forEach(row -> mappedGoodsIds.add(row.getLong("goods")));
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            for (DynamicObject entry : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // Rows without goods are skipped. A row whose goods has a mapping passes even
                // without its own material. A row with neither gets an error naming its seq and
                // the goods number.
                if (goods != null && entry.getDynamicObject("material") == null && !mappedGoodsIds.contains(goods.getLong("id"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行商品{1}未关联物料，请维护物料或商品物料映射。",
                            "PmmMaterialValidator_0", "scm-pmm-opplugin", entry.getInt("seq"), goods.getString("number")));
                }
            }
        }
    }
}
