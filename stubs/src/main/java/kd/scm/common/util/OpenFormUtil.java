/* Replacement of the maker's form opening utility (kd.scm.common): the view opens the form. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {
    public static void openBasePage(IFormView view, String formId, Object pkId, BillOperationStatus status,
                                    ShowType showType, Map<String, Object> params, Object closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.setShowType(showType);
        params.forEach(parameter::setCustomParam);
        // This stub ignores closeCallBack and sets no close callback on the parameter.
        view.showForm(parameter);
    }
}
