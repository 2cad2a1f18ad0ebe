/* Replacement of the maker's exception utility (kd.scm.common). */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {
    /** The messages of an operation, one a line. */
    public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
        StringBuilder details = new StringBuilder();
        for (OperateErrorInfo info : infos) {
            details.append(details.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return details.toString();
    }

    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
