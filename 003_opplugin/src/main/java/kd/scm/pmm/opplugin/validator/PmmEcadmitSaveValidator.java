/*
 * Walks the entryentity rows of every bill being saved. It adds one error per row whose account or
 * password is blank, and names the row by its seq.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商城入口保存校验：每行服务商信息需填写账号和密码
 */
public class PmmEcadmitSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                // isBlank also treats whitespace-only values as missing. A row missing both values
                // still gets only one message.
                if (StringUtils.isBlank(row.getString("mallaccount")) || StringUtils.isBlank(row.getString("mallpwd"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行账号和密码不能为空",
                            "PmmEcadmitSaveValidator_0", "scm-pmm-opplugin", row.getInt("seq")));
                }
            }
        }
    }
}
