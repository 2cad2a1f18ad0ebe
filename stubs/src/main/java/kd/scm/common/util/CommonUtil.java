/* Replacement of the maker's common utility (kd.scm.common). */
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {
    /** Throws the operation's messages when it failed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }
}
